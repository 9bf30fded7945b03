/*
 * Maps resource names to integer ids by reading static fields of an R class's nested type classes,
 * such as drawable or layout, through reflection. Lookups that succeed are cached. Subclass
 * constructors fill in resources, rClass, mPackageName and packageContext, and every name-based
 * getter routes through getResourceId before calling Resources.
 */
package com.syvorio.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceFinder {
    protected static final int CACHE_SIZE = 101;
    protected Map cache = null;
    protected Context mContext;
    protected Resources resources = null;
    protected Class rClass = null;
    protected String mPackageName;
    protected Context packageContext;
    
    /**
     * Built with access order set, so each get refreshes an entry's recency. removeEldestEntry
     * drops the least recently used entry once the map holds more than 101 entries; for example,
     * the 102nd distinct key evicts one.
     */
    public class CacheMap extends LinkedHashMap {

        public CacheMap() {
            super(CACHE_SIZE, 1.1f, true);
        }
        
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > CACHE_SIZE;
        }
    }
    public ResourceFinder(Context context) {
        mContext = context;
        // The wrapper makes each single map call lock the map.
        cache = Collections.synchronizedMap(new CacheMap());
    }

    /**
     * Matches simple names such as "drawable" against the public member classes of rClass, and
     * returns null when none match. A null rClass throws here, which the callers' catch blocks
     * absorb.
     */
    private Class findInnerClass(String name) {
        Class[] classList = rClass.getClasses();

        for (Class cl : classList) {
            if (name.equals(cl.getSimpleName())) {
                return cl;
            }
        }

        return null;
    }

    public int getStyleableId(String name) {
        return getResourceId(name, "styleable");
    }

    /**
     * Returns a copy of a styleable int[] field. A missing class, a missing field, a non-array
     * value or any exception all give null.
     */
    public int[] getStyleableArray(String name) {
        try {
            Class cl = findInnerClass("styleable");
            if (cl == null)
                return null;

            Field field = cl.getDeclaredField(name);
            if (field == null) 
                return null;
            
            // The field is static, so the argument passed to get is ignored.
            Object object = field.get(cl);
            if ((object == null) || !(object instanceof int[]))
                return null;
            
            int[] array = new int[Array.getLength(object)];
            for(int i = 0; i < Array.getLength(object); i++) {
                array[i] =  Array.getInt(object,i);
            }
            return array;
        } catch (Throwable e) {
        }
        
        return null;
    }
    
    public int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }
    
    public int getViewId(String name) {
        return getResourceId(name, "id");
    }

    public int getMenuId(String name) {
        return getResourceId(name, "menu");
    }
    
    public int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }
    
    public int getDimenId(String name) {
        return getResourceId(name, "dimen");
    }    

    
    /**
     * A name that does not resolve passes -1 to Resources, which then throws
     * Resources.NotFoundException.
     */
    public int getDimensionPixelSizeByName(String name) {
        int id = getDimenId(name);
        return resources.getDimensionPixelSize(id);
    }
    
    public int getDimensionPixelSize(int id) {
        return resources.getDimensionPixelSize(id);
    }
    
    public int getStyleId(String name) {
        return getResourceId(name, "style");
    }
    
    public int getAttrId(String name) {
        return getResourceId(name, "attr");
    }

    /**
     * The inflater is cloned into packageContext so the layout resolves against that package's
     * resources. A null root means the view is returned without being attached to a parent.
     */
    public View inflateView(int resource) {
        Context context = mContext;
    
        LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return factory.cloneInContext(packageContext).inflate(resource, null);
    }
    public View inflateViewByName(String name) {
        return inflateView(getLayoutId(name));
    }

    /**
     * Returns -1 when the type class is missing, or when neither the R field nor the resource table
     * knows the name. Only hits are cached, so a name that misses repeats the search on every call.
     */
    public int getResourceId(String name, String defType) {
        // cache key is "name|type"
        StringBuilder sb = new StringBuilder(name);
        sb.append('|').append(defType);
        int id = -1;
        Integer result = (Integer) cache.get(sb.toString());
        if (result!=null) {
            id = result.intValue();
        } else {
            try {
                Class cl = findInnerClass(defType);
                if (cl == null)
                    return id;
    
                // getDeclaredField throws NoSuchFieldException rather than returning null, so a
                // missing name takes the catch path below.
                Field field = cl.getDeclaredField(name);
                if (field == null)
                    return id;
                
                id = field.getInt(cl);
                cache.put(sb.toString(), id);
            } catch (Throwable e) {
                // A name the R class lacks (the libraries' default art) is looked up in the
                // package's resource table.
                int found = (resources == null) ? 0 : resources.getIdentifier(name, defType, mPackageName);
                // getIdentifier returns 0 when the name is unknown, so only real ids are stored.
                if (found != 0) {
                    id = found;
                    cache.put(sb.toString(), id);
                }
            }
        }
        return id;
    }

    /**
     * Forms keys such as "Foo_bar" from "Foo" and "bar", following the way R.styleable names its
     * attribute index fields.
     */
    public int getNamedStyleableId(String name, String attrName) {
        return getResourceId(name + "_" + attrName,"styleable");
    }
    
    public Context getContext() {
       return mContext;
    }
    
    public Drawable getDrawable(int id) {
        return resources.getDrawable(id);
    }

    public Drawable getDrawable(String name) {
        int id = getDrawableId(name);
        return getDrawable(id);
    }

    public Resources getResources() {
        return resources;
    }

    public String getString(int id) {
        return resources.getString(id);
    }

    public String getString(String name) {
        int id = getResourceId(name, "string");
        return resources.getString(id);
    }
}
