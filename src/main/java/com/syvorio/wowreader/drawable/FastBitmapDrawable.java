package com.syvorio.wowreader.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.syvorio.wowreader.ui.DensityHelper;

/**
 * A simple drawable that draws a {@literal Bitmap} based on the current view
 * configuration.
 */
/**
 * 
 * Cover的构成: mBitmap：封面本身 backgroundBitmap:背景的阴影 spareBitmap:暂时没用到 frameBitmap:封面边框
 * badgeBitmap:logo overlayBitmap：封面本身的渐变阴影（仿glossy效果）
 */
public class FastBitmapDrawable extends Drawable {
  private final String TAG = "wowReader.FastBitmapDrawable";
  private final Bitmap mBitmap;

  private final Bitmap frameBitmap;
  private final Bitmap backgroundBitmap;
  private final Bitmap spareBitmap;
  private Bitmap badgeBitmap;
  private Bitmap overlayBitmap;
  private Matrix coverMatrix;
  private Matrix frameMatrix;
  private Matrix badgeMatrix;
  private Matrix overlayMatrix;

  /**
   * Initialize the drawable with the specified {@literal Bitmap}s.
   * 
   * @param bitmap
   *          the cover bitmap
   * @param frameBitmap
   *          the frame bitmap
   * @param backgroundBitmap
   *          the drop shadow bitmap
   */
  public FastBitmapDrawable(Bitmap bitmap, Bitmap backgroundBitmap, Bitmap spareBitmap, Bitmap frameBitmap) {
    mBitmap = bitmap;
    this.backgroundBitmap = backgroundBitmap;
    this.spareBitmap = spareBitmap;
    this.frameBitmap = frameBitmap;
    initMatrices();
  }

  public FastBitmapDrawable(Bitmap bitmap, Bitmap backgroundBitmap, Bitmap spareBitmap, Bitmap frameBitmap,
      Bitmap badgeBitmap, Bitmap overlayBitmap) {
    mBitmap = bitmap;
    this.backgroundBitmap = backgroundBitmap;
    this.spareBitmap = spareBitmap;
    this.frameBitmap = frameBitmap;
    this.badgeBitmap = badgeBitmap;
    this.overlayBitmap = overlayBitmap;
    initMatrices();
  }

  /**
   * Offsets are in dp, converted to pixels, and measured from the background's top-left corner,
   * which draw() paints at (0, 0).
   */
  private void initMatrices() {
    final DensityHelper densityHelper = DensityHelper.getInstance();

    // 封面
    if (mBitmap != null) {
      coverMatrix = new Matrix();
      float coverWidth = 86.666664f;
      float coverHeight = 109.333336f;
      // 宽高缩放比例
      final float sScaleX = densityHelper.getScaledDensity() * coverWidth / mBitmap.getWidth();
      final float sScaleY = densityHelper.getScaledDensity() * coverHeight / mBitmap.getHeight();
      // 设置缩放比例
      coverMatrix.setScale(sScaleX, sScaleY);
      // The translate comes after the scale, so this offset is in screen pixels and is not itself
      // scaled.
      coverMatrix.postTranslate(densityHelper.dpToPixels(6), densityHelper.dpToPixels(8f / 3));
    }

    // layer_overlay
    overlayMatrix = new Matrix();
    final int overlayTranslateWidth = 10;
    final int overlayTranslateHeight = 2;
    overlayMatrix.setTranslate(densityHelper.dpToPixels(overlayTranslateWidth),
        densityHelper.dpToPixels(overlayTranslateHeight));

    // logo
    badgeMatrix = new Matrix();
    final int badgeTranslateWidth = 4;
    final int badgeTranslateHeight = 4;
    badgeMatrix.postTranslate(densityHelper.dpToPixels(badgeTranslateWidth),
        densityHelper.dpToPixels(badgeTranslateHeight));

    // frameBitmap
    frameMatrix = new Matrix();
    final int translateWidth = 1;
    final int translateHeight = 2;
    frameMatrix.postTranslate(densityHelper.dpToPixels(translateWidth), densityHelper.dpToPixels(translateHeight));
  }

  @Override
  public void draw(Canvas canvas) {
    if (backgroundBitmap != null) {
      canvas.drawBitmap(backgroundBitmap, 0, 0, null);
    }

    if (mBitmap != null) {
      canvas.drawBitmap(mBitmap, coverMatrix, null);
    }

    if (overlayBitmap != null) {
      canvas.drawBitmap(overlayBitmap, overlayMatrix, null);
    }

    if (badgeBitmap != null) {
      canvas.drawBitmap(badgeBitmap, badgeMatrix, null);
    }

    if (frameBitmap != null) {
      canvas.drawBitmap(frameBitmap, frameMatrix, null);
    }
  }

  /**
   * Return the bitmap data for the cover image.
   * 
   * @return the bitmap data for the cover image
   */
  public Bitmap getBitmap() {
    return mBitmap;
  }

  /**
   * Returns the intrinsic height of the drawable.
   * 
   * @see android.graphics.drawable.Drawable#getIntrinsicHeight()
   */
  @Override
  public int getIntrinsicHeight() {
    return backgroundBitmap != null ? backgroundBitmap.getHeight() : -1;
  }

  /**
   * Returns the intrinsic width of the drawable.
   * 
   * @see android.graphics.drawable.Drawable#getIntrinsicWidth()
   */
  @Override
  public int getIntrinsicWidth() {
    return backgroundBitmap != null ? backgroundBitmap.getWidth() : -1;
  }

  /**
   * Returns the minimum height of the drawable; we equate this with the
   * background height.
   * 
   * @see android.graphics.drawable.Drawable#getMinimumHeight()
   */
  @Override
  public int getMinimumHeight() {
    return backgroundBitmap != null ? backgroundBitmap.getHeight() : 0;
  }

  /**
   * Returns the minimum width of the drawable; we equate this with the
   * background width.
   * 
   * @see android.graphics.drawable.Drawable#getMinimumWidth()
   */
  @Override
  public int getMinimumWidth() {
    return backgroundBitmap != null ? backgroundBitmap.getWidth() : 0;
  }

  /**
   * Returns the drawable's opacity.
   * 
   * @see android.graphics.drawable.Drawable#getOpacity()
   */
  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * @see android.graphics.drawable.Drawable#setAlpha(int)
   */
  @Override
  public void setAlpha(int alpha) {
  }

  /**
   * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
   */
  @Override
  public void setColorFilter(ColorFilter cf) {
  }
}
