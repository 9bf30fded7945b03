/*
 * Runs refreshRecentBooks() on a background thread, then sends index as a string in message 14 to
 * the animation handler, so the widget is redrawn on that handler's thread.
 */
package com.syvorio.wowreader.widget;

import android.os.Message;
import android.util.Log;

/**
 * 更新widget的线程，更新widget界面对外不可见，更新完成后向通知handler
 * 更新完成
 * 
 */
final class WidgetRefreshThread extends Thread {

	final int index;
	
	WidgetRefreshThread(int indexarg) {
		index = indexarg;
	}
	
	@Override
	public void run() {
		// A failed refresh is only logged, so message 14 is still sent afterwards.
		try {
			WowReaderWidgetProvider.refreshRecentBooks();//重新拿书			
		}catch(Exception e){
			e.printStackTrace();
			Log.e("wowReader.WowReaderWidgetProvider","Exception happens:"+e);
		}
		
		//这个是子线程执行的，传输过来应该是专门给UI用的handler，这样底下的view只要工作
		//在UI线程上就行了，不用进行同步等处理
		WowReaderWidgetProvider.UpdateWigetService.animationHandler.removeMessages(14);
		Message msg = WowReaderWidgetProvider.UpdateWigetService.animationHandler.obtainMessage(14,String.valueOf(index));
		WowReaderWidgetProvider.UpdateWigetService.animationHandler.sendMessage(msg);//通知UI线程更新
	}
}
