/*
 * Dispatches widget messages for UpdateWigetService. Message 1 passes its string index to the
 * service's animation update. Message 14 either redraws the layout directly or, for a book tap,
 * starts the animation and schedules an OpenBookTask 1300 ms later.
 */
package com.syvorio.wowreader.widget;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;

/**
 * 预加载了一部分书，handler更新widget
 * 
 */
class WidgetUpdateHandler extends Handler {

	final WowReaderWidgetProvider.UpdateWigetService service;
	
	WidgetUpdateHandler(WowReaderWidgetProvider.UpdateWigetService servicearg){
		service = servicearg;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:// 动画
			Log.i("wowReader.WowReaderWidgetProvider","HANDLER_MSG_SHOW_ANIMATION");
			
			String result = (String) msg.obj;
			service.handleAction("UpdateWigetService.ANIMATION_WIDGET_UPDATE", Integer
					.parseInt(result));
			break;
			
		case 14:
			Log.i("wowReader.WowReaderWidgetProvider","MSG_UPDATE_WIDGET_BOOKS_UI");
			String strWhatBook = (String) msg.obj;
			//刷新其他不需要动画的view
			if(Integer.parseInt(strWhatBook)==-1 || Integer.parseInt(strWhatBook)==100){
				WowReaderWidgetProvider.UpdateWigetService.updateWidgetLayout(Integer.parseInt(strWhatBook));
				break;
			}
			// 没有正在动画时才处理
			if (WowReaderWidgetProvider.widgetAnimating == false) {
				Log.i("wowReader.WowReaderWidgetProvider","click widget book [" + Integer.parseInt(strWhatBook) + "]");
				// 执行动画
				WowReaderWidgetProvider.widgetAnimating = true;
				WowReaderWidgetProvider.UpdateWigetService.updateWidgetLayout(Integer.parseInt(strWhatBook));
				
				// 预备执行打开书
				Timer timer = new Timer();

				//延时进入
				timer.schedule(new OpenBookTask(this, Integer.parseInt(strWhatBook)), 1300);
			}
			break;
		}
	}

}
