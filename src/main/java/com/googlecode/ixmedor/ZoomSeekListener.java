/*
 * Applies zoom slider changes to the PDF view, then pulls the scroll offset back inside the page.
 */
package com.googlecode.ixmedor;

import android.graphics.PointF;
import android.widget.SeekBar;

class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PdfPageToolControls controls;
    final PDFView pdfView;

    ZoomSeekListener(PdfPageToolControls controls, PDFView view) {
        this.controls = controls;
        pdfView = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        int max = seekBar.getMax();

        float zoom = pdfView.getZoom();

        float minZoom = pdfView.getSuitableZoom();

        // Linear map from progress to zoom, e.g. progress 25 of 100 with min 1 and max 5 gives 2.
        float newZoom = (minZoom)
                + ((float)progress / max)
                * (pdfView.maxZoomFactor - minZoom);
        // Zooms around the centre of the view.
        pdfView
                .setPivot(pdfView.mWidth / 2, pdfView.mHeight / 2);
        pdfView.setZoom(newZoom);

        PointF offset = pdfView.getOffset();

        float offsetRight = offset.x;
        // If the view would extend past the page's right edge, the offset is pulled back so the
        // two edges line up.
        if (offset.x + pdfView.mWidth > pdfView.getPageWidthPx()) {
            offsetRight = (float)(pdfView.getPageWidthPx() - pdfView.mWidth);
        }

        // Floored at 0 for pages narrower than the view, e.g. page 800 and view 1000 give -200,
        // then 0.
        float offsetLeft = 0 < offsetRight ? offsetRight : 0;

        float offsetDown = offset.y;
        // Same clamp vertically, against the page height.
        if (offset.y + pdfView.mHeight > pdfView.getPageHeightPx()) {
            offsetDown = (float)(pdfView.getPageHeightPx() - pdfView.mHeight);
        }

        float offsetUp = 0 < offsetDown ? offsetDown : 0;
        pdfView.setOffset(offsetLeft, offsetUp);
        pdfView.invalidateCache();

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
