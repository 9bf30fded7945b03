/*
 * Every message is dropped while no reader screen exists, since all the work goes through
 * FBReader.instance.
 */
package org.geometerplus.android.fbreader;

import android.os.Handler;
import android.os.Message;

import com.syvorio.wowreader.R;

/**
 * Chapter downloads seen from the reader: a finished chapter or task list makes the reader look
 * at the serial book's chapters again; a full disk is reported.
 */
class DownloadMessageHandler extends Handler {
	final ChapterDownloadHandler owner;

	DownloadMessageHandler(ChapterDownloadHandler owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		// Without this check, each case below would call into a reader that is gone.
		if (FBReader.instance == null) {
			return;
		}
		switch (msg.what) {
			case 2: // a chapter was downloaded: the one the reader waits for opens
				if (FBReader.instance.openDownloadedChapter()) {
					break;
				}
			case 5: // download tasks finished
				FBReader.instance.reloadBook();
				break;
			case 3: // disk full
				FBReader.instance.showToast(R.string.book_loading_failed_no_availabe_space);
				break;
			default:
				break;
		}
	}
}
