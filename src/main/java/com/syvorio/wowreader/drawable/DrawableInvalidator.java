/*
 * Runnable that calls invalidateSelf on its cross-fade cover drawable, so a redraw can be posted
 * for later.
 */
package com.syvorio.wowreader.drawable;

class DrawableInvalidator implements Runnable {
  final CrossFadeCoverDrawable drawable;

  DrawableInvalidator(CrossFadeCoverDrawable drawable) {
    this.drawable = drawable;
  }

  @Override
  public void run() {
    drawable.invalidateSelf();
  }
}
