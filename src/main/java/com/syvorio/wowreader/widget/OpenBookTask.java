package com.syvorio.wowreader.widget;

import android.content.Intent;
import android.net.Uri;

import com.googlecode.ixmedor.PDFViewerActivity;

import java.util.TimerTask;

/**
 * 当点击scatterview上的某本书时，所进行的书籍打开的处理类
 *
 */
class OpenBookTask extends TimerTask {

	final WidgetUpdateHandler handler;
	final int position;
	
	OpenBookTask(WidgetUpdateHandler handlerarg, int positionarg){
		handler = handlerarg;
		position = positionarg;
	}
	
	@Override
	public void run() {
		//延时进入
		Intent intent = new Intent("com.syvorio.action.OPEN_BOOK");
		// NEW_TASK is required because the activity is started from a service context, which has
		// no task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// With no book in the tapped cell nothing is opened, but widgetAnimating is still cleared
		// at the end.
		if(WowReaderWidgetProvider.bookCells!=null && WowReaderWidgetProvider.bookCells.size()>position
				&& ((WidgetBookItem) WowReaderWidgetProvider.bookCells.get(position)).getBook() != null) {
			// 检查bookCell是不是PDF格式 is PDF?
			if (((WidgetBookItem) WowReaderWidgetProvider.bookCells.get(position))
					.getBook().file.getPhysicalFile().getExtension().equalsIgnoreCase("pdf")) {
				// position indexes bookCells directly, so it must still be within the
				// list's size when the task runs.
				org.geometerplus.library.Library.getInstance().setOpenMode(
						3);
				
				Intent intentPdf = new Intent();
				org.geometerplus.library.Library.getInstance().setCurrentBook(
						((WidgetBookItem) WowReaderWidgetProvider.bookCells.get(position))
								.getBook());
				org.geometerplus.library.Library.getInstance().addToRecentList(
						((WidgetBookItem) WowReaderWidgetProvider.bookCells.get(position))
								.getBook());

				intentPdf.setAction(Intent.ACTION_VIEW);
				intentPdf.setData(Uri.fromFile(((WidgetBookItem) WowReaderWidgetProvider.bookCells
						.get(position)).getBook().file.getPhysicalFile().javaFile()));
				// The PDF intent takes its component from the widget service's static context,
				// while the launch itself goes through handler.service.
				intentPdf.setClass(WowReaderWidgetProvider.UpdateWigetService.mContext, PDFViewerActivity.class);
				intentPdf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				handler.service.startActivity(intentPdf);
			} else {
				org.geometerplus.library.Library.getInstance().setOpenMode(
						3);
				intent.setData(Uri.parse("file://"
						+ ((WidgetBookItem) WowReaderWidgetProvider.bookCells.get(position))
								.getBook().file.getPhysicalFile().getPath()));
				
				handler.service.startActivity(intent);
			}

		}
		WowReaderWidgetProvider.widgetAnimating = false;
	}
	
}
