/*
 * Image-cache callback bound to one BookShelvesFrame; each cache update makes the frame reload its
 * bitmaps so fetched covers appear.
 */
package com.syvorio.wowreader.view;

import com.syvorio.wowreader.ui.ImageCache;

/**
 * bookshelves帧从缓存获取图片的监听器，当获取到图片后刷新帧
 *
 */
class ShelvesRefreshListener implements ImageCache.ImageCacheCallback {

	final BookShelvesFrame frame;
	
	
	ShelvesRefreshListener(BookShelvesFrame framearg){
		frame = framearg;
	}
	
	@Override
	public void onUpdate() {
		//UI刷新接口，不刷新这个ui，抓取的图片不能刷新到ui上
		frame.updateBitmaps();
	}
}
