/*
 * Calls the view's prepareNextPage when run, so handing it to another thread prepares the next
 * page there.
 */
package com.googlecode.ixmedor;

/**
 * Prepares the next page's bitmap off the UI thread.
 */
class PageRenderTask implements Runnable {
	final PDFView pdfView;

	PageRenderTask(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	@Override
	public void run() {
		pdfView.prepareNextPage();
	}
}
