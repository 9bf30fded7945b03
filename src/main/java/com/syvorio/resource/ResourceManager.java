/*
 * Static registry of ResourceFinders, queried in the order they were added. For each request, the
 * first finder that yields a result supplies it. getInstance lazily registers a
 * SystemResourceFinder and keeps it as the default. Every method is synchronized on the class, so
 * lookups and registration are serialized.
 */
package com.syvorio.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ResourceManager {
    static ArrayList finders = new ArrayList();
    static ResourceFinder defaultFinder = null;

    public synchronized static void addFinder(ResourceFinder finder) {
        // ResourceFinder does not override equals, so only the same instance counts as a
        // duplicate. Each new SystemResourceFinder that is added becomes the default.
        if (!finders.contains(finder)) {
            finders.add(finder);
            if (finder instanceof SystemResourceFinder) {
                defaultFinder = finder;
            }
        }
    }

    public synchronized static int[] getStyleableArray(String name) {
        for (Object o : finders) {
            ResourceFinder finder = (ResourceFinder) o;
            int[] array = finder.getStyleableArray(name);
            if (array != null) {
                return array;
            }
        }
        // An empty array rather than null is returned when no finder knows the name.
        return (new int[0]);
    }
    
    public synchronized static int getDimensionPixelSizeByName(String name) {
        for (Object o : finders) {
            ResourceFinder finder = (ResourceFinder) o;
            int id = finder.getDimenId(name);
            // getResourceId returns -1 on a miss, so any id >= 0 counts as found.
            if (id >= 0) {
                return finder.getDimensionPixelSize(id);
            }
        }
        return 0;
    }
    
    public synchronized static int getStyleId(String name) {
        for (Object o : finders) {
            ResourceFinder finder = (ResourceFinder) o;
            int id = finder.getStyleId(name);
            if (id >= 0) {
                return id;
            }
        }
        return -1;
    }

    public synchronized static Drawable getDrawableOrThrow(String name) {
        Drawable d = getDrawable(name);
        if (d == null) {
            throw new ResourceNotFoundError("Cannot found '" + name + "'");
        }

        return d;
    }
    
    public synchronized static int getStyleIdOrThrow(String name) {
        int id = getStyleId(name);
        if (id < 0) {
            throw new ResourceNotFoundError("Cannot found '" + name + "'");
        }

        return id;
    }

    public synchronized static Drawable getDrawable(String name) {
        for (Object o : finders) {
            ResourceFinder finder = (ResourceFinder) o;
            int id = finder.getDrawableId(name);
            if (id >= 0) {
                return finder.getDrawable(id);
            }
        }

        return null;
    }

    public synchronized static ResourceFinder getInstance(Context context) {
        if (ResourceManager.defaultFinder == null) {
            ResourceManager.addFinder(new SystemResourceFinder(context));
        }
        return ResourceManager.defaultFinder;
    }
    
    /**
     * defaultFinder is kept, so getInstance after a clear returns the old finder without adding it
     * back to the list.
     */
    public synchronized static void clearFinders() {
        ResourceManager.finders.clear();
    }
}
