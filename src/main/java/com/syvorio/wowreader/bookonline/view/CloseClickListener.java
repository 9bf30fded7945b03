/*
 * Click handler that finishes the detail page's whole activity instead of navigating back within
 * it.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
  final DetailPageViewBase page;
  
  CloseClickListener(DetailPageViewBase page) {
    this.page = page;
  }

  @Override
  public void onClick(View v) {
    page.activity.finish();
  }
}
