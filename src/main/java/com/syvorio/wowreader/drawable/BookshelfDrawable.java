/*
 * Paints a bookshelf background by stacking copies of a layered tile down the bounds, then may
 * overlay two small bitmaps. Both bitmaps come from a shared bitmap pool in the constructor, and
 * draw fetches them again whenever one is null or recycled. The overlay appears only when the
 * shelf's adapter reports view mode 0 and the shelf's activity reports the network as available.
 * Intrinsic size is taken from the tile.
 */
package com.syvorio.wowreader.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.DensityHelper;
import com.syvorio.wowreader.view.MovableBookShelfView;

public class BookshelfDrawable extends Drawable {
  private static final String TAG = "wowReader.BookshelfDrawable";

  private Context mContext;
  // 底图
  LayerDrawable tileDrawable;
  // 网络图标
  private Bitmap webLeftBitmap = null;
  private Bitmap webRightBitmap = null;

  int tileHeight;
  MovableBookShelfView shelf;

  /**
   * Ten dp converted to pixels once, when the class loads; it insets both overlay bitmaps from the
   * side edges.
   */
  private static final int WEB_PADDING_WIDTH = DensityHelper.getInstance().dpToPx(10);
  private int webRightWidth = 0;

  public BookshelfDrawable(Context context, int tileHeight, MovableBookShelfView shelf) {
    mContext = context;
    this.tileHeight = tileHeight;

    Resources res = context.getResources();
    tileDrawable = (LayerDrawable) res.getDrawable(R.drawable.bookshelf_background_tile);

    this.shelf = shelf;

    // 网络图标
    String imageKey = String.format("%s&%d", TAG, R.drawable.web_left);
    webLeftBitmap = org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().getOrientedResourceBitmap(res, imageKey);
    imageKey = String.format("%s&%d", TAG, R.drawable.web_right);
    webRightBitmap = org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().getOrientedResourceBitmap(res, imageKey);
    // Read once here and reused by draw to right-align the right bitmap; a null bitmap from the
    // pool would throw at this line.
    webRightWidth = webRightBitmap.getWidth();
  }

  @Override
  public void draw(Canvas canvas) {
    // 底图
    Rect bounds = getBounds();
    int height = bounds.height();
    // One extra tile covers any remainder, e.g. height 250 and tileHeight 100 give 3 tiles
    // spanning 300, the last clipped at the bottom; tileHeight must not be zero.
    int tiles = (height / tileHeight) + 1;

    int y = bounds.top;
    for (int z = 0; z < tiles; z++) {
      tileDrawable.setBounds(bounds.left, y, bounds.right, y + tileHeight);
      tileDrawable.draw(canvas);
      y += tileHeight;
    }

    // 网络连接等提示：图片被回收后重新加载
    if (webLeftBitmap == null || (webLeftBitmap != null && webLeftBitmap.isRecycled())) {
      Resources res = mContext.getResources();
      String imageKey = String.format("%s&%d", TAG, R.drawable.web_left);
      webLeftBitmap = org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().getOrientedResourceBitmap(res, imageKey);
    }
    if (webRightBitmap == null || (webRightBitmap != null && webRightBitmap.isRecycled())) {
      Resources res = mContext.getResources();
      String imageKey = String.format("%s&%d", TAG, R.drawable.web_right);
      webRightBitmap = org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().getOrientedResourceBitmap(res, imageKey);
    }
    if (webLeftBitmap != null && !webLeftBitmap.isRecycled() && webRightBitmap != null
        && !webRightBitmap.isRecycled()) {
      if ((null != shelf.getBookAdapter() && (shelf.getBookAdapter().getViewModeValue() == 0))
          && ((null != shelf.getActivity())) && shelf.getActivity().isNetworkAvailable()) {
        canvas.drawBitmap(webLeftBitmap, WEB_PADDING_WIDTH, bounds.top, null);
        // Sits one tile lower, right-aligned: with right 720, width 40 and 30 px padding, x = 650.
        canvas.drawBitmap(webRightBitmap, bounds.right - webRightWidth - WEB_PADDING_WIDTH, bounds.top + tileHeight,
            null);
      }
    }
  }

  @Override
  public int getIntrinsicHeight() {
    return tileDrawable.getIntrinsicHeight();
  }

  @Override
  public int getIntrinsicWidth() {
    return tileDrawable.getIntrinsicWidth();
  }

  @Override
  public int getOpacity() {
    // Opaque because the stacked tiles fill the whole bounds.
    return PixelFormat.OPAQUE;
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }
}
