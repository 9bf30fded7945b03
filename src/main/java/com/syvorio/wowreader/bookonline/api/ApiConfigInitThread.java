/*
 * Builds the shared ApiConfig on a background thread while holding ApiConfig.instanceLock. It does
 * so when no instance exists or the language has changed, then posts message 0 to
 * ApiConfig.handler. On any exception the instance is left null.
 */
package com.syvorio.wowreader.bookonline.api;

import android.util.Log;

import com.syvorio.wowreader.bookonline.util.ResourceHelper;

final class ApiConfigInitThread extends Thread {
    
    ApiConfigInitThread(String tag){
        super(tag);
    }
    
    public void run() {
        synchronized(ApiConfig.instanceLock){
            try {
                if (ApiConfig.instance == null || ResourceHelper.isLanguageChanged()){
                    ResourceHelper.refreshLanguage();
                    ApiConfig.instance = new ApiConfig();
                    ApiConfig.observerLocked = true;

                    ApiConfig.handler.sendEmptyMessage(0);
                    Log.d("wowReader.ApiConfig", "========ApiConfig init ok=========");
                }else{
                    Log.d("wowReader.ApiConfig", "========ApiConfig already init =========");
                }
            } catch (Exception e) {
                ApiConfig.instance = null;
                e.printStackTrace();
                Log.d("wowReader.ApiConfig", "========ApiConfig init failed========="+ApiConfig.instance);
            }
        }
        // Reset outside the synchronized block and on every path, whether the build succeeded, was
        // skipped or threw.
        ApiConfig.initRunning=false;
    }
}
