/*
 * Provides a process-wide cache of bitmaps keyed by strings. Each getter returns the cached bitmap
 * for its key, or decodes or creates one and stores it under that key. Keys are made of
 * '&'-separated tokens. The methods read resource ids, sizes and pixel configs from fixed token
 * positions. The recycle methods use the first token as a group prefix and the second as an
 * orientation tag. Recycled bitmaps are removed from the map, so callers must not keep using
 * bitmaps from a group after recycling it.
 */
package org.geometerplus.zlibrary.ui.android.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BitmapPool {
	/**
	 * Set both by the constructor and by getInstance.
	 */
	private static BitmapPool instance=null;
	private final String TAG="wowReader.BitmapPool";
	private final boolean recycleEnabled = false;
	/**
	 * Maps String keys to Bitmap values and is shared by every getter.
	 */
	private Map cache;
	
	private BitmapPool() {
		instance=this;
		this.cache=new HashMap();
	}

	public static BitmapPool getInstance(){
		if (instance == null)
			instance=new BitmapPool();
		return instance;
	}
	
	/**
	 * The id is a decimal resource id and also serves as the cache key.
	 */
	public Bitmap getResourceBitmap(Resources resources, String id){
		Bitmap result=null;
		if(resources==null||id==null) return null;
		result = (Bitmap)cache.get(id);
		if(result==null){
			// Integer.parseInt throws NumberFormatException for a non-numeric id.
			result =  BitmapFactory.decodeResource(resources, Integer.parseInt(id));
			cache.put(id, result);
		}
		return result;
	}
	
	/**
	 * Takes the region from (0,0) of size width x height, which must lie inside the source, and
	 * stretches only the x axis. For example, width 100 and scale 1.5 give a bitmap about 150 wide
	 * with the height unchanged. A later call with the same key returns the cached result whatever
	 * its other arguments are.
	 */
	public Bitmap getScaledBitmap(Bitmap bitmap, String key, int width, int height, float scale){
		Bitmap result=null;
		if (bitmap == null || key == null || width <= 0 || height <= 0 || scale <=0.0f)
			return null;
		
		result = (Bitmap)cache.get(key);
		if (result == null) {
			Matrix matrix = new Matrix();
			matrix.setScale(scale, 1.0f);
			result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
			cache.put(key, result);
		}
		return result;
	}
	
	public Bitmap getOrientedResourceBitmap(Resources resources, String id){
		Bitmap result=null;
		if(resources==null||id==null) return null;
		result =(Bitmap)cache.get(id);	
		if(result==null){
			// Token 1 is the resource id. For example, key "page&42" decodes resource 42.
			String[] tokens = id.split("&");
			result =BitmapFactory.decodeResource(resources, Integer.parseInt(tokens[1]));
			cache.put(id, result);
		}
		return result;
	}
	/**
	 * Works the same way as getScaledBitmap and shares its cache, so the two clash on equal keys.
	 */
	public Bitmap getScaledBitmapCopy(Bitmap bitmap, String key, int width, int height, float scale){
		Bitmap result=null;
		if (bitmap == null || key == null || width <= 0 || height <= 0 || scale <=0.0f)
			return null;
		
		result = (Bitmap)cache.get(key);
		if (result == null) {
			Matrix matrix = new Matrix();
			matrix.setScale(scale, 1.0f);
			result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
			cache.put(key, result);
		}
		return result;
	}
	public Bitmap createBlankBitmap(String key){
		Bitmap blankBitmap = null;

		if (key == null)
			return null;
		blankBitmap = (Bitmap)cache.get(key);
		if (blankBitmap == null) {
			// Tokens 2 and 3 are width and height, and token 4 is the config name. For example,
			// "page&Port&480&800&RGB_565" gives a 480x800 RGB_565 bitmap. An unknown config name
			// returns null and caches nothing.
			String[] token = key.split("&");
			int width = Integer.parseInt(token[2]);
			int height = Integer.parseInt(token[3]);
			if(token[4].compareTo("RGB_565") == 0)
				blankBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.RGB_565);
			else if(token[4].compareTo("ARGB_8888") == 0)
				blankBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.ARGB_8888);
			else if(token[4].compareTo("ARGB_4444") == 0)
				blankBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.ARGB_4444);
			else if(token[4].compareTo("ALPHA_8") == 0)
				blankBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.ALPHA_8);
			if(blankBitmap != null)
				cache.put(key, blankBitmap);
		}
		
		return blankBitmap;
	}
	public Bitmap createBlankBitmapWithOffset(String key){
		Bitmap blankBitmap = null;

		if (key == null)
			return null;
		blankBitmap = (Bitmap)cache.get(key);
		if (blankBitmap == null) {
			// Uses the same layout as createBlankBitmap with every token shifted by one: width,
			// height and config are tokens 3, 4 and 5.
			String[] token = key.split("&");
			int width = Integer.parseInt(token[3]);
			int height = Integer.parseInt(token[4]);
			if(token[5].compareTo("RGB_565") == 0)
				blankBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.RGB_565);
			else if(token[5].compareTo("ARGB_8888") == 0)
				blankBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.ARGB_8888);
			else if(token[5].compareTo("ARGB_4444") == 0)
				blankBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.ARGB_4444);
			else if(token[5].compareTo("ALPHA_8") == 0)
				blankBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.ALPHA_8);
			if(blankBitmap != null)
				cache.put(key, blankBitmap);
		}
		
		return blankBitmap;
	}
	public void recycleByKeyPrefix(String prefix) {
		
		if (cache == null)
			return;
		
		// Keys are collected and removed after the loop, because removing from the map during
		// entrySet iteration would throw ConcurrentModificationException.
		List<String> keyToRemoved = new ArrayList<String>();
		
		Set<Map.Entry<String, Bitmap>> bitmapSet = cache.entrySet();
		
		Iterator it = bitmapSet.iterator();
			    	
		while(it.hasNext())	{
			Map.Entry<String, Bitmap> entry = (Map.Entry<String, Bitmap>)it.next();
			String key = entry.getKey();
			String prefix_token[] = key.split("&");
			// Keys without an '&' are never matched, even if the whole key equals the prefix.
			if (prefix_token.length <= 1)
				continue;
			if (prefix_token[0].compareTo(prefix) == 0)
			{
				Bitmap value = entry.getValue();
				if (value != null)
					value.recycle();
				keyToRemoved.add(key);
			}
			
		}
		
		for (int i=0; i<keyToRemoved.size(); i++) {
			cache.remove(keyToRemoved.get(i));
		}
		
	}
	
	public Bitmap getSizedResourceBitmap(Resources resources, String id){
		Bitmap result=null;
		if(resources==null||id==null) return null;
		result =(Bitmap)cache.get(id);	
		if(result==null){
			String[] tokens = id.split("&");
			// Token 2 is the resource id.
			result =BitmapFactory.decodeResource(resources, Integer.parseInt(tokens[2]));
			cache.put(id, result);
		}
		return result;
	}
	
	public void clearAll(){
		if(cache!=null){
			// Recycles every cached bitmap and then empties the map.
			Set<Map.Entry<String, Bitmap>> bitmapSet = cache.entrySet();
			Iterator it = bitmapSet.iterator();
			while(it.hasNext())	{
				Map.Entry<String, Bitmap> entry = (Map.Entry<String, Bitmap>)it.next();
				Bitmap value = entry.getValue();
				if (value != null)
					value.recycle();				
			}
			cache.clear();
			System.gc();
			System.gc();
			System.gc();
		}
	}
	
	/**
	 * Matches keys with at least three tokens whose first token equals prefix and whose second is
	 * "Land" when bLandScape is true or "Port" when it is false. For example, prefix "page" with
	 * true removes "page&Land&..." and keeps "page&Port&...".
	 */
	public void recycleByOrientation(String prefix, boolean bLandScape) {
		
		if (cache == null)
			return;
		
		List<String> keyToRemoved = new ArrayList<String>();
		
		Set<Map.Entry<String, Bitmap>> bitmapSet = cache.entrySet();
		
		Iterator it = bitmapSet.iterator();
			    	
		while(it.hasNext())	{
			Map.Entry<String, Bitmap> entry = (Map.Entry<String, Bitmap>)it.next();
			String key = entry.getKey();
			String prefix_token[] = key.split("&");
			if (prefix_token.length <= 2)
				continue;
			if (prefix_token[0].compareTo(prefix) == 0)
			{
				if ( (bLandScape && prefix_token[1].compareTo("Land")==0)
						||(!bLandScape && prefix_token[1].compareTo("Port")==0)) {
					Bitmap value = entry.getValue();
					if (value != null)
						value.recycle();
					keyToRemoved.add(key);
				}
			}
			
		}
		
		for (int i=0; i<keyToRemoved.size(); i++) {
			cache.remove(keyToRemoved.get(i));
		}
		
	}

	protected void finalize(){
		cache.clear();
	}

	
	public void logCachedKeys() {
		Set<Map.Entry<String, Bitmap>> bitmapSet = cache.entrySet();
		
		Iterator it = bitmapSet.iterator();
			    	
		while(it.hasNext())	{
			Map.Entry<String, Bitmap> entry = (Map.Entry<String, Bitmap>)it.next();
			String key = entry.getKey();
			// Writes each key at verbose level under TAG.
			Log.v(TAG, "bitmap: "+key);
		}
		
	}
	
}
