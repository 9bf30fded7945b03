/*
 * Keeps the TopChannelPageView passed in at construction and, on each click, ends the Activity
 * held in its activity field.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

/**
 * Finishes the owner's whole activity, not just the page.
 */
class TopChannelCloseClickListener implements View.OnClickListener {
    final TopChannelPageView owner;

    TopChannelCloseClickListener(TopChannelPageView pageView) {
        this.owner = pageView;
    }

    @Override
    public void onClick(View view) {
        this.owner.activity.finish();
    }
}
