/*
 * Moves the PDF view to the page chosen in the picker dialog, passing the 1-based number unchanged
 * to setPageNumber.
 */
package com.googlecode.ixmedor;

import android.content.DialogInterface;

class PickerPageSelectListener implements
        PagePickerDialog.OnPageSelectedListener {
    final PdfPageToolControls controls;
    final PDFView pdfView;

    PickerPageSelectListener(PdfPageToolControls controls, PDFView view) {
        this.controls = controls;
        pdfView = view;
    }

    @Override
    public void onPageSelected(DialogInterface dialog, int page) {
        pdfView.setPageNumber(page);
    }
}
