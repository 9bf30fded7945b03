/*
 * Refills a drawer's background bitmap from the shared image cache when the cache reports an
 * update and the current bitmap is unusable.
 */
package com.syvorio.wowreader.ui;

class BitmapRefreshCallback implements ImageCache.ImageCacheCallback {

	final PageBackgroundDrawer holder;
	
	BitmapRefreshCallback(PageBackgroundDrawer drawer)
	{
		holder = drawer;
	}
	
	@Override
	public void onUpdate() {
		// A still-valid bitmap is kept. Only a missing or recycled one is replaced, because
		// drawing a recycled bitmap throws.
		if (holder.background == null || holder.background.isRecycled() == true)
		{
			holder.background = ImageCache.getInstance().getBitmap();
		}
	}
}
