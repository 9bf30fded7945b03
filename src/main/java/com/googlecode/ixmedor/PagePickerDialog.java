package com.googlecode.ixmedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvorio.wowreader.R;

/**
 * Page chooser with a slider and plus and minus buttons. Valid pages run from 1 to max, and OK
 * reports the slider value.
 */
public class PagePickerDialog extends AlertDialog {
    private final String TAG = "PagePickerDialog";

    public interface OnPageSelectedListener {

        /**
         * This method will be invoked when a page in the dialog is selected.
         * 
         * @param dialog The dialog where the selection was made.
         * @param page The page that was selected.
         */
        void onPageSelected(DialogInterface dialog, int page);
    }

    private TextView pageText;

    SeekBar pageSeekBar;


    OnPageSelectedListener pageSelectedListener;

    public PagePickerDialog(Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.page_picker_dialog, null);

        setView(layout);
        setIcon(R.drawable.go);
        setTitle(R.string.page_picker_title);

        pageText = (TextView)layout.findViewById(R.id.page_picker_message);

        pageSeekBar = (SeekBar)layout.findViewById(R.id.page_picker_seeker);

        pageSeekBar.setOnSeekBarChangeListener(new PickerSeekListener(this));

        ImageButton minusButton = (ImageButton)layout
                .findViewById(R.id.page_picker_minus);
        minusButton.setOnClickListener(new PickerMinusListener(this));

        ImageButton plusButton = (ImageButton)layout
                .findViewById(R.id.page_picker_plus);
        plusButton.setOnClickListener(new PickerPlusListener(this));

        setButton(context.getText(android.R.string.ok),
                new PickerOkListener(this));

        // Cancel has no listener, so it only closes the dialog.
        setButton2(context.getText(android.R.string.cancel), (OnClickListener)null);
    }

    /**
     * Updates the TextView containing current selected page.
     */
    final void updatePageText() {
        // For example, page 5 of 120 shows "5/120".
        String textToShow = pageSeekBar.getProgress() + "/"
                + pageSeekBar.getMax();
        pageText.setText(textToShow);
    }

    /**
     * Sets the listener to be invoked when the user selects a page.
     * 
     * @param listener
     *            The listener to be notified.
     */
    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        pageSelectedListener = listener;
    }

    /**
     * Sets the currently showing page.
     * 
     * @param page
     *            The page to be shown.
     */
    public void setCurrent(int page) {
        if (page < 1 || page > pageSeekBar.getMax()) {
            throw new IllegalArgumentException();
        }

        pageSeekBar.setProgress(page);
    }

    /**
     * Max must be at least 1; a document with no pages throws here.
     */
    public void setMax(int max) {
        if (max < 1) {
            throw new IllegalArgumentException();
        }

        pageSeekBar.setMax(max);
    }
}
