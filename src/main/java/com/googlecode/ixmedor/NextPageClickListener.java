/*
 * Advances the PDF view by one page each time the next-page button is clicked.
 */
package com.googlecode.ixmedor;

import android.view.View;

class NextPageClickListener implements View.OnClickListener {
    final PdfPageToolControls controls;
    final PDFView pdfView;

    NextPageClickListener(PdfPageToolControls controls, PDFView view) {
        this.controls = controls;
        pdfView = view;
    }

    public void onClick(View view) {
        pdfView.nextPage();
    }
}
