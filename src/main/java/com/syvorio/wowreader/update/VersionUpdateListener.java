/*
 * Supplies the app's version code, edition name and package name to the update check, then
 * interprets the library's result in setController. Depending on the result flag and the version
 * comparison, it posts a message to the activity's handler, resets the activity's checkingUpdate
 * flag, and stores the controller as the manager's downloader.
 */
package com.syvorio.wowreader.update;

import android.os.Message;
import android.util.Log;

import com.syvorio.update.UpdateContext;
import com.syvorio.update.UpdateManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class VersionUpdateListener implements UpdateContext{

    final VersionUpdateManager manager;

    VersionUpdateListener(VersionUpdateManager manager){
        this.manager = manager;
    }

    @Override
    public int getVersionCode(){
        // If SystemInfo's lookup failed and returned "", parseInt throws NumberFormatException.
        return Integer.parseInt(SystemInfo.getVersionCode(manager.mContext));
    }

    @Override
    public String getVersionName(){
        return "phone_dev";
    }

    @Override
    public String getPackageName(){
        return manager.mContext.getPackageName();
    }

    @Override
    public void setController(UpdateManager controller){
        // flags 2 and 1 report that an update is available
        if(controller.getFlag() == 2 || controller.getFlag() == 1){
            Log.d("wowReader.VersionUpadteManager", "Update needed!");
            // Formatting with the US locale keeps "." as the decimal separator, so parseFloat can
            // read the text back on any device locale. For example, 5.26 becomes "5.3", then 5.3.
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            float size = Float.parseFloat(df.format(controller.getSize() / 1024 / 1024.0f));
            Log.d("wowReader.VersionUpadteManager", "VCode: " + controller.getVersionCode() + " VName: " + controller.getVersionName() + " Update package size:" + size + "MB");
            
            manager.updateCode = controller.getFlag();
            Message msg = Message.obtain();
            msg.what = 510;
            msg.obj = manager.new UpdateInfo(controller.getUrl(), controller.getVersionName(), manager.updateCode, size, controller.getReleaseNote());
            // Message 510 goes out only when the server's version code is positive and above the
            // installed one. Otherwise a pending checkingUpdate is cleared and 508 is posted.
            if(controller.getVersionCode() > 0 && Integer.parseInt(SystemInfo.getVersionCode(manager.mContext)) < controller.getVersionCode()){
                    manager.activity.getHandler().sendMessage(msg);
            }else {
            	if (manager.activity.checkingUpdate) {
					manager.activity.checkingUpdate = false;
					manager.activity.getHandler().sendEmptyMessage(508);
				}
            }
            // The controller is kept even when no message was sent, so attachDownload can start it
            // later.
            manager.downloader = controller;
        }else{
            Log.d("wowReader.VersionUpadteManager", "Can't establish connection to update server");
        	// Any other flag clears checkingUpdate. Flag 15 posts 508 and flag -1 posts 512; any
        	// other value posts nothing.
        	if (manager.activity.checkingUpdate) {
				manager.activity.checkingUpdate = false;
				if (controller.getFlag() == 15) {
					manager.activity.getHandler().sendEmptyMessage(508);
				} else if (controller.getFlag() == -1) {
					manager.activity.getHandler().sendEmptyMessage(512);
				}
			}
        }
    }
}
