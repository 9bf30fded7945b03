package com.syvorio.wowreader.bookonline.view;

import android.view.View;

/**
 * Finishes the owner's whole activity, not just the page.
 */
class CloseClickListener3 implements View.OnClickListener {
    final TopChannelPageView owner;

    CloseClickListener3(TopChannelPageView pageView) {
        this.owner = pageView;
    }

    @Override
    public void onClick(View view) {
        this.owner.activity.finish();
    }
}
