/*
 * Resolves resources of the given context's own package. It takes that package's name and
 * Resources, and loads its R class through the context's class loader. If R is missing, the error
 * is printed and rClass stays null.
 */
package com.syvorio.resource;

import android.content.Context;

public class ContextResourceFinder extends ResourceFinder {
    public ContextResourceFinder(Context context) {
        super(context);

        Context packageContext = context;

        mPackageName = packageContext.getPackageName();
        this.packageContext = packageContext;
        ClassLoader mCl = packageContext.getClassLoader();
        try {
            resources = packageContext.getResources();
            rClass = mCl.loadClass(mPackageName + ".R");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
