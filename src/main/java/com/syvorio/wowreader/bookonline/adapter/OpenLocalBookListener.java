package com.syvorio.wowreader.bookonline.adapter;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;

import org.geometerplus.android.fbreader.FBReader;

import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.util.AppConfig;

class OpenLocalBookListener implements View.OnClickListener {

	final LocalBookAdapter adapter;
	final BookListItem item;
	
	OpenLocalBookListener(LocalBookAdapter adapter, BookListItem item) {
		this.adapter = adapter;
		this.item = item;
	}
	
	public void onClick(View v) {
		Intent intent = new Intent(adapter.getContext(), FBReader.class);
		DownloadRecord downloadBook = LocalDataManager.getInstance().getRecord("book", item.book.getId());
		// A missing record only logs and returns, so the click does nothing visible.
		if(downloadBook == null) {
			Log.d("wowSearch:LocalBookViewAdapter", "open novel error ============ file not exist!");
			return;
		} else {
			String path = AppConfig.getResourceFilePath("book", downloadBook.getFileName());
			Uri fileUri = Uri.fromFile(new File(path));
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(fileUri, "text/*");
			// Open mode 2 is set on the library before launching, matching BookmarkAdapter.
			org.geometerplus.library.Library.getInstance().setOpenMode(2);
			// Any exception from the start, such as no matching activity, is caught and dropped.
			try {
				adapter.getContext().startActivity(intent);
			} catch(Exception e) {
			
			}
		}
	}

}
