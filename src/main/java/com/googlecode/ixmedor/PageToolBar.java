/*
 * Common contract for the reader's toolbars: a show/hide toggle and attaching the PDF view.
 */
package com.googlecode.ixmedor;

public interface PageToolBar {

    void toggleVisibility();

    public void setPdfView(PDFView pdfView);

}
