/*
 * Bottom toolbar for the PDF reader with previous, next and go-to-page buttons and a zoom slider.
 * Both constructors only inflate the layout; the buttons, the PagePickerDialog and the zoom
 * listener are wired in setPdfView, which must run before the controls are used. The zoom slider
 * and syncZoomProgress share one linear mapping between slider progress and the range from the
 * view's suitable zoom to its maxZoomFactor.
 */
package com.googlecode.ixmedor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.StateDrawableView;

public class PdfPageToolControls extends LinearLayout implements PageToolBar {

    private final String TAG = "PdfPageToolControls";

    /**
     * Set by casting the constructor's Context, which must therefore be a PDFViewerActivity.
     */
    private PDFViewerActivity pdfActivity;

    private Context mContext;

    private StateDrawableView drawableFactory;

    private SeekBar zoomSeekBar;

    private ImageButton goPageButton;

    private ImageButton nextPageButton;

    private ImageButton prevPageButton;

    /**
     * Package-visible so GoPageClickListener can preset and show it.
     */
    PagePickerDialog pagePicker;

    private PDFView pdfView;

    public PdfPageToolControls(Context context) {
        super(context);
        this.pdfActivity = (PDFViewerActivity)context;
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pdf_page_tool_controls, this, true);

    }

    public PdfPageToolControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pdfActivity = (PDFViewerActivity)context;
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pdf_page_tool_controls, this, true);
    }

    /**
     * Starts the slide and switches visibility immediately; the translation runs over 500 ms.
     */
    private void animateVisibility(int to, float fromYDelta, float toYDelta) {
        Animation anim = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
        anim.setDuration(500);
        startAnimation(anim);
        setVisibility(to);
    }

    private void hide() {
        // Slides down by the bar's own height while going GONE.
        animateVisibility(View.GONE, 0, getHeight());
    }

    /**
     * Only called from setPdfView, so zoomSeekBar stays null until a view is attached.
     */
    private void setupZoomSeek(PDFView pdfView) {
        zoomSeekBar = (SeekBar)findViewById(R.id.pdf_zoom_slide);
        zoomSeekBar.setOnSeekBarChangeListener(new ZoomSeekListener(this,
                pdfView));
    }

    private void show() {
        // Aligns the slider with the current zoom before the bar slides up into place.
        syncZoomProgress();
        animateVisibility(View.VISIBLE, getHeight(), 0);

    }

    @Override
    public void toggleVisibility() {
        if (getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }

    }

    public void syncZoomProgress() {
        // Before setPdfView both are null and the method does nothing.
        if (pdfView == null || zoomSeekBar == null) {
            return;
        }
        float zoom = pdfView.getZoom();
        float minZoom = pdfView.getSuitableZoom();
        // Linear position of zoom between minZoom and maxZoomFactor, scaled to the slider; e.g.
        // min 1, max 3, zoom 2 and slider max 100 give 50.
        int zoomProgress = (int)(((zoom - minZoom) / (pdfView.maxZoomFactor - minZoom)) * zoomSeekBar
                .getMax());

        // A changed progress fires ZoomSeekListener, which sets the zoom back from this truncated
        // value.
        zoomSeekBar.setProgress(zoomProgress);
    }

    @Override
    public void setPdfView(PDFView pdfView) {
        this.pdfView = pdfView;

        drawableFactory = new StateDrawableView(mContext);
        // One three-state background shared by all three page buttons.
        Integer[] pageButtonDrawables = {
                R.drawable.pdf_btn_bg,
                R.drawable.pdf_btn_bg_selected,
                R.drawable.pdf_btn_bg_selected
        };

        this.goPageButton = (ImageButton)findViewById(R.id.go_page);
        this.goPageButton.setBackgroundDrawable(drawableFactory
                .createStateDrawable(pageButtonDrawables));
        this.goPageButton.setOnClickListener(new GoPageClickListener(this,
                pdfView));

        this.nextPageButton = (ImageButton)findViewById(R.id.next_page);
        this.nextPageButton.setBackgroundDrawable(drawableFactory
                .createStateDrawable(pageButtonDrawables));
        this.nextPageButton.setOnClickListener(new NextPageClickListener(this,
                pdfView));

        this.prevPageButton = (ImageButton)findViewById(R.id.prev_page);
        this.prevPageButton.setBackgroundDrawable(drawableFactory
                .createStateDrawable(pageButtonDrawables));
        this.prevPageButton.setOnClickListener(new PrevPageClickListener(this,
                pdfView));

        // Built anew on each call; its max is the page count, so a document with no pages makes
        // setMax throw IllegalArgumentException.
        this.pagePicker = new PagePickerDialog(mContext);
        pagePicker.setMax(pdfView.getPageCount());
        pagePicker
                .setOnPageSelectedListener(new PickerPageSelectListener(this,
                        pdfView));

        // Done last, after pdfView is stored, so syncZoomProgress can act from then on.
        setupZoomSeek(pdfView);

    }

}
