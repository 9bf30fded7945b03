/*
 * Handler that DownloadTask posts to from its background thread; message code 1 carries a String
 * shown as a toast in the owner's activity, and other codes are ignored.
 */
package com.syvorio.wowreader.bookonline.local;

import android.os.Handler;
import android.os.Message;

import com.syvorio.wowreader.bookonline.util.ResourceHelper;

class ResourceHandler extends Handler {
	final ResourceOperation owner;
	
	ResourceHandler(ResourceOperation owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				ResourceHelper.showToastText(owner.activity, (String)msg.obj);
				break;
		}
	}
}
