/*
 * Builds a grid menu: setupGrid creates a GridView with the given column count, padding,
 * background and click listener and adds it to this layout, then setGridAdapter attaches a
 * GridMenuAdapter that renders one icon and label per entry of labels. The adapter draws icons
 * either from plain resource ids (mode 0) or from three-image state lists (mode 1). setupGrid must
 * run before setGridAdapter, which otherwise meets a null gridView.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowreader.R;

public class GridMenuView extends LinearLayout {
    private GridView gridView;

    public GridMenuView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        setFocusable(true);
    }

    public GridMenuView(Context context) {
        super(context);
        setFocusable(true);
    }

    /**
     * The third argument is ignored; each call adds another GridView, and setGridAdapter then
     * targets only the latest one.
     */
    public void setupGrid(Context context,
            android.widget.AdapterView.OnItemClickListener onclicklistener,
            int unused, int numColumns, int backgroundResId, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom) {
        gridView = new GridView(context);
        gridView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                -1, -1));
        gridView.setNumColumns(numColumns);
        gridView.setStretchMode(2);
        gridView.setVerticalSpacing(5);
        gridView.setHorizontalSpacing(5);
        gridView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        gridView.setGravity(17);
        gridView.setOnItemClickListener(onclicklistener);
        // The background resource is decoded into a bitmap and wrapped, so it must be an image
        // BitmapFactory can decode.
        gridView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
                .decodeResource(context.getResources(), backgroundResId)));
        addView(gridView);
    }

    public void setGridAdapter(GridMenuAdapter gridmenuadapter) {
        gridView.setAdapter(gridmenuadapter);
    }

    public static class GridMenuAdapter extends BaseAdapter {

        private class ViewHolder {
            TextView text;
            ImageView icon;
        }

        private Context mContext;
        private String labels[];
        private int iconIds[];
        private LayoutInflater inflater;
        private int textColor;
        private int textSize;
        private int stateIcons[][];
        /**
         * 1 makes buildItemView use stateIcons; 0 or any other value makes it use iconIds.
         */
        private int mode;

        /**
         * Plain-icon constructor: iconIds must hold at least labels.length resource ids,
         * stateIcons stays null, and mode stays 0.
         */
        public GridMenuAdapter(Context context, String labels[], int iconIds[], int textSize,
                int textColor) {
            mode = 0;
            mContext = context;
            this.textColor = textColor;
            this.labels = labels;
            this.textSize = textSize;
            this.iconIds = iconIds;
            inflater = (LayoutInflater) mContext
                    .getSystemService("layout_inflater");
        }

        /**
         * State-icon constructor: pass mode 1, since any other mode reads iconIds, which this
         * constructor never sets; each stateIcons row needs three ids in the order normal,
         * focused, pressed, as createStateDrawable reads them.
         */
        public GridMenuAdapter(Context context, String labels[], int stateIcons[][], int textSize,
                int textColor, int mode) {
            this.mode = 0;
            mContext = context;
            this.textColor = textColor;
            this.labels = labels;
            this.textSize = textSize;
            this.stateIcons = stateIcons;
            this.mode = mode;
            inflater = (LayoutInflater) mContext
                    .getSystemService("layout_inflater");
        }

        /**
         * Reuses a recycled row through its ViewHolder tag and resets icon, label, size, colour,
         * gravity and padding on every call, so a recycled row never keeps the previous position's
         * content.
         */
        private LinearLayout buildItemView(int i, View view) {
            ViewHolder viewholder;
            if (view == null) {
                view = inflater.inflate(
                        R.layout.tabmenu_popwindow_contect_list_item, null);
                viewholder = new ViewHolder();
                LinearLayout linearlayout = (LinearLayout) view;
                linearlayout.setOrientation(1);
                linearlayout.setGravity(17);
                viewholder.text = (TextView) view
                        .findViewById(R.id.more_pop_item_text);
                viewholder.icon = (ImageView) view
                        .findViewById(R.id.more_pop_item_image);
                view.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) view.getTag();
            }
            if (mode == 1) {
                viewholder.icon
                        .setBackgroundDrawable(createStateDrawable(stateIcons[i]));
            } else {
                viewholder.icon
                        .setBackgroundResource(iconIds[i]);
            }
            viewholder.text.setText(labels[i]);
            viewholder.text.setTextSize(textSize);
            viewholder.text.setTextColor(textColor);
            viewholder.text.setGravity(17);
            viewholder.text.setPadding(5, 5, 5, 5);
            return (LinearLayout) view;
        }

        /**
         * StateListDrawable picks the first matching entry, so order decides: an enabled pressed
         * view gets ai[2], an enabled focused one ai[1], a plain enabled one ai[0], a focused
         * disabled one ai[1], and anything else, such as a disabled unfocused view, ai[0].
         */
        public StateListDrawable createStateDrawable(int ai[]) {
            StateListDrawable statelistdrawable = new StateListDrawable();
            Drawable drawable = mContext.getResources().getDrawable(ai[0]);
            Drawable drawable1 = mContext.getResources().getDrawable(ai[1]);
            Drawable drawable2 = mContext.getResources().getDrawable(ai[2]);
            statelistdrawable.addState(
                    android.view.View.PRESSED_ENABLED_STATE_SET, drawable2);
            statelistdrawable.addState(
                    android.view.View.ENABLED_FOCUSED_STATE_SET, drawable1);
            statelistdrawable.addState(
                    android.view.View.ENABLED_STATE_SET, drawable);
            statelistdrawable.addState(
                    android.view.View.FOCUSED_STATE_SET, drawable1);
            statelistdrawable.addState(
                    android.view.View.EMPTY_STATE_SET, drawable);
            return statelistdrawable;
        }

        /**
         * The count comes from labels alone, so the icon arrays must be at least as long.
         */
        public int getCount() {
            return labels.length;
        }

        /**
         * Items carry no data; the position itself is returned, boxed.
         */
        public Object getItem(int i) {
            return Integer.valueOf(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            return buildItemView(i, view);
        }
    }

}
