/*
 * Go-to-page button handler: presets the page picker to the view's current page, then shows the
 * dialog.
 */
package com.googlecode.ixmedor;

import android.view.View;

class GoPageClickListener implements View.OnClickListener {
    final PdfPageToolControls controls                   ;
    final PDFView             pdfView                    ;

    GoPageClickListener(PdfPageToolControls controls, PDFView view) {this.controls = controls; pdfView = view;}

    public void onClick(View view) {
        // setCurrent throws IllegalArgumentException if the page is below 1 or above the picker's
        // max.
        controls.pagePicker.setCurrent(pdfView.getPageNumber());
        controls.pagePicker.show();

    }
}
