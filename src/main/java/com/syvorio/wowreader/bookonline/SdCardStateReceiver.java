/*
 * Reacts to storage broadcasts by choosing the root path in AppConfig from StorageUtils'
 * colon-separated volume list. With an empty first volume it clears the root path, resets download
 * tasks and asks the page to refresh. On mount it adopts the first volume only when no root path
 * is set. On unmount or bad removal it switches to the first volume only when the current root is
 * no longer listed. Every broadcast ends by refreshing each menu listener.
 */
package com.syvorio.wowreader.bookonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.List;

class SdCardStateReceiver extends BroadcastReceiver{

    final BookOnlineActivity activity;
    
    SdCardStateReceiver(BookOnlineActivity activity){
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String volumeList = StorageUtils.getVolumeList();
           
        // For "A:B" this gives {"A","B"}, and an empty list gives one empty entry.
        String[] volumeListArray = volumeList.split(":");
        
        if(volumeListArray[0].equals("")){//if null->No SdCard can use, set mountPath = ""
            AppConfig.setRootPath("");
            // The refresh is queued on the page's handler, so it runs later and re-navigates only
            // if the current route is a local one.
            activity.pageView.handler.sendEmptyMessage(MainViewBase.MSG_REFRESH_DYNAMIC_VIEW);//need to refresh book list
            activity.downloadService.resetTasks();
        }
        else{
            if(intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_MOUNTED)){
                // A second mount while a card is already in use changes nothing beyond the
                // listener refresh below.
                if ("".equals(AppConfig.getRootPath())) {
                    String toastMsg=activity.getString(R.string.card_mounted,StorageUtils.getPathOf(volumeListArray[0]));
                    ResourceHelper.showToastText(activity, toastMsg);
                    AppConfig.setRootPath(StorageUtils.getPathOf(volumeListArray[0]));
                    activity.navigator.setBackAllowed(true);
                    activity.downloadService.reloadTasks();
                    activity.pageView.handler.sendEmptyMessage(MainViewBase.MSG_REFRESH_DYNAMIC_VIEW);//need to refresh book list
                }
            }
            else if(intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_UNMOUNTED) 
                    || intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_BAD_REMOVAL)){
                boolean isCurrentExist = false;
                // The root stays if any remaining volume's path equals it: with root
                // getPathOf("B"), list "A:B" keeps it, while list "A" switches to getPathOf("A").
                for(String path: volumeListArray){
                    if(AppConfig.getRootPath().equals(StorageUtils.getPathOf(path))){
                        isCurrentExist = true;
                        break;
                    }
                }
                
                //If current storage card is removed.
                if(!isCurrentExist){
                    String toastMsg=activity.getString(R.string.card_switch,AppConfig.getRootPath(),StorageUtils.getPathOf(volumeListArray[0]));
                    ResourceHelper.showToastText(activity, toastMsg);
                    AppConfig.setRootPath(StorageUtils.getPathOf(volumeListArray[0]));//switch to the first available card
                    activity.navigator.setBackAllowed(true);
                    activity.downloadService.resetTasks();
                    activity.downloadService.reloadTasks();
                    activity.pageView.handler.sendEmptyMessage(MainViewBase.MSG_REFRESH_DYNAMIC_VIEW);//need to refresh book list
                }
            }
        }
        
        //update information.
        if (activity.menuListeners != null){
            for(Refreshable menuListener: (List<Refreshable>) activity.menuListeners){
                menuListener.refresh();
            }
        }
    }
}
