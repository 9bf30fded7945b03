/*
 * Application subclass that records itself as a static singleton when constructed and runs the
 * app's startup sequence in onCreate. Startup initialises the reader bootstrap, copies three
 * product-config flags into a shared key-value map, registers a resource finder, initialises app
 * and online configuration, pushes the screen resolution into ApiConfig, reloads it and finally
 * initialises the UI manager. Other code reaches the map through getInstance() and
 * getValue/putValue/removeValue.
 */
package com.syvorio.wowreader;

import android.app.Application;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.syvorio.resource.ContextResourceFinder;
import com.syvorio.resource.ResourceManager;
import com.syvorio.wowreader.bookonline.api.ApiConfig;
import com.syvorio.wowreader.bookonline.setup.OnlineSetup;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.config.ProductConfig;
import com.syvorio.wowreader.ui.UiManager;

import java.util.HashMap;

import org.geometerplus.zlibrary.ui.android.app.ReaderBootstrap;

public class WowReaderApplication extends Application {
	private final static String TAG = "wowReader.WowReaderApplication";
	/**
	 * Raw, unsynchronised map shared app-wide; onCreate fills the keys "page_flipping",
	 * "page_formatting" and "debug_info".
	 */
	private final HashMap valueMap;
	private static WowReaderApplication instance;
	
	public WowReaderApplication(){
		valueMap = new HashMap();
		// The instance is assigned in the constructor, so getInstance() returns null only before
		// the framework has built the application object.
		instance = this;
		new ReaderBootstrap(); 
	}
	
	private void initResolution(){
		//initialize resolution
        WindowManager wManager = (WindowManager)this.getSystemService(this.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        
        String initResolutionStr;
        // The longer side always comes first, so the string does not depend on orientation: a
        // 800x1280 portrait display gives "1280x800", as does 1280x800 landscape.
        if(height > width)
         initResolutionStr = height+"x"+width;
        else
         initResolutionStr = width+"x"+height;
        
        ApiConfig.setResolution(initResolutionStr);
        
        Log.e(TAG, "initResolutionStr["
			 +initResolutionStr+"]");
	}
	
	public static WowReaderApplication getInstance(){
		return instance;
	}
	
	public void putValue(Object key, Object value){
		valueMap.put(key, value);
	}
	
	public void onCreate() {
		Log.v(TAG, "onCreate");
		super.onCreate();
		ReaderBootstrap e = ReaderBootstrap.getInstance();
		e.init(this);
		
		final ProductConfig config = ProductConfig.getInstance(this.getApplicationContext());
		putValue("page_flipping", config.getPageFlipping());
		putValue("page_formatting", config.getPageFormatting());
		putValue("debug_info", config.getDebugInfo());
				
		ResourceManager.addFinder(new ContextResourceFinder(this));
		
		AppConfig.init(this);
		
        OnlineSetup.init(this);

        // The resolution is set before ApiConfig.reload and UiManager init run; keep this order
        // when moving these steps.
        initResolution();
        
        ApiConfig.reload();
        
        UiManager.getInstance().init(this);
	}

	public void removeValue(Object key){
		valueMap.remove(key);
	}
	
	/**
	 * Returns null both for a missing key and for a key stored with a null value.
	 */
	public Object getValue(Object key){
		return valueMap.get(key);
	}
}
