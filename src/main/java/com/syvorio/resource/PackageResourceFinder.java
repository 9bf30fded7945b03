/*
 * Resolves resources of another installed package named by the caller. It builds a package context
 * for that package's Resources and loads the package's R class from its APK with a DexClassLoader.
 * An unknown package name is rethrown as Resources.NotFoundException. Any other failure is printed
 * and leaves rClass null, so id lookups then rely only on the resource table.
 */
package com.syvorio.resource;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

public class PackageResourceFinder extends ResourceFinder {
    public PackageResourceFinder(Context context, String packageName) {
        super(context);

        mPackageName = packageName;
        try {
            this.packageContext = context.createPackageContext(mPackageName, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            throw new Resources.NotFoundException(e1.getMessage());
        }
        try {
            PackageResourceFinder bc = this;

            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);

            String packageResPath = appInfo.sourceDir;
            // The directory for optimized dex output is the app's files directory, or
            // "/data/system" when getFilesDir returns null.
            String sourceDir = (context.getFilesDir() == null) ? "/data/system" : context.getFilesDir()
                    .getAbsolutePath();
            // loads the other package's code to reach its R class
            ClassLoader cl = new DexClassLoader(packageResPath, sourceDir, null, ClassLoader.getSystemClassLoader());
            Context packageContext = this.packageContext;
            bc.resources = packageContext.getResources();
            bc.rClass = cl.loadClass(packageContext.getPackageName() + ".R");
        } catch (PackageManager.NameNotFoundException e) {
            throw new Resources.NotFoundException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
