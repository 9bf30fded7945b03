/*
 * Finder for the platform's own resources. It uses package name "android", Resources.getSystem()
 * and android.R loaded through the system class loader. Failures are printed and leave
 * packageContext or rClass null. ResourceManager makes an instance of this class its default
 * finder.
 */
package com.syvorio.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class SystemResourceFinder extends ResourceFinder {

    public SystemResourceFinder(Context context) {
        super(context);
        mPackageName = "android";
        try {
            packageContext = context.createPackageContext(mPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        ClassLoader mCl = ClassLoader.getSystemClassLoader();
        try {                
            resources = Resources.getSystem();
            rClass = mCl.loadClass("android.R");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
           
    }

}
