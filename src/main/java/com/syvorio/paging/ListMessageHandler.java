/*
 * Handles numbered messages for a TileView on the handler's thread, reading and setting its fields
 * directly.
 */
package com.syvorio.paging;

import android.os.Handler;
import android.os.Message;

class ListMessageHandler extends Handler {
	final TileView owner;

	ListMessageHandler(TileView owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2: {
			owner.ready = false;

			if (owner.prepareTiles()) {
				owner.updateVertices();
				owner.tileView.postInvalidate();

				owner.startAnimation();
			}
			break;
		}

		case 3:
			owner.tileView.postInvalidate();
			break;
		case 4:
			// Acts once per dirty mark. Removing a pending message 5 first means several marks
			// within 300 ms yield one delayed click callback.
			if (owner.dirty) {
				owner.dirty = false;

				owner.mHandler.removeMessages(5);
				owner.mHandler.sendEmptyMessageDelayed(5, 300);
			}
			break;
		case 5:
			if (owner.mOnItemClickListener != null) {
				owner.mOnItemClickListener.onItemClick(null, null,
						owner.selectedIndex, 0);
			}
			break;
		}
	}
}
