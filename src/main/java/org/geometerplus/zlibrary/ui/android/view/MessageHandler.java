/*
 * Runs panel work on the handler's thread for the codes the panel posts: zero and one fade it in,
 * two and three fade it out, and 1000 and 1001 show the bookmark-saved or already-exists toast.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.syvorio.wowreader.R;

class MessageHandler extends Handler {
		final TopToolMenuControlPanel panel;
		MessageHandler(TopToolMenuControlPanel panel){
			this.panel = panel;
		}
		@Override
		public void handleMessage(Message msg){
    		// Unknown codes are ignored.
    		switch (msg.what){
    		case 0:
    			panel.fade(View.VISIBLE, 0,1.0f);
    			break;
    		case 1:
    			panel.fade(View.VISIBLE, 0,1.0f);
    			break;
    		case 2:
    			panel.fade(View.GONE, 1.0f, 0f);
    			break;
    		case 3:
    			panel.fade(View.GONE, 1.0f, 0f);
    			break;
    		case 1000:
    			panel.showToast(R.string.ok_bookmark_msg);
    			break;
    		case 1001:
    			panel.showToast(R.string.exist_bookmark_msg);
    			break;
    		}
    	}
	}
