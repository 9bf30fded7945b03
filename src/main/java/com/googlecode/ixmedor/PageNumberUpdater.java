/*
 * Keeps the page counter text in sync with the PDF view; of its listener callbacks only
 * onPageChanged does anything.
 */
package com.googlecode.ixmedor;

import android.widget.TextView;

import com.syvorio.wowreader.R;

class PageNumberUpdater implements PDFView.PageListener {
    final PDFViewerActivity activity;
    
    PageNumberUpdater(PDFViewerActivity activity) { this.activity=activity; }

  @Override
  public void onViewReady(PDFView pdfView) {
  }

  @Override
  public void onDocumentNameSet(PDFView pdfView, String name) {
  }

  @Override
  public void onViewClicked(PDFView pdfView) {
  }

  /**
   * Writes the page over the total, e.g. "3/120"; the TextView is looked up in the activity on
   * each change.
   */
  @Override
  public void onPageChanged(PDFView pdfView, int page) {
      ((TextView)activity.findViewById(R.id.page_number_view)).setText(page + "/" + pdfView.getPageCount());
  }

  @Override
  public void onPageRendered(PDFView pdfView) {
    
  }

  @Override
  public void onZoomChanged(PDFView pdfView) {
    
  }
}
