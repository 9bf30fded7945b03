/*
 * Submits the user's star rating and checked comment tags for the detail page's book. It needs
 * network access, reads CheckableItem entries from myCommentsGrid's adapter, and submits only when
 * a rating or at least one tag is set, marking DataManager data stale first.
 */
package com.syvorio.wowreader.bookonline.view;

import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.adapter.CheckableItem;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.api.HttpUtil;

import java.util.ArrayList;
import java.util.List;

class CommentSubmitClickListener implements View.OnClickListener {

    final DetailPageViewBase detailPage;

    CommentSubmitClickListener(DetailPageViewBase detailPage) {
        this.detailPage = detailPage;
    }

    @Override
    public void onClick(View v) {
        // Returns at once when there is no network.
        if (!HttpUtil.checkNetworkOrPrompt(detailPage.activity)) {
            return;
        }
        List<Integer> selectedItems = new ArrayList<Integer>();
        ListAdapter adapter = detailPage.myCommentsGrid.getAdapter();
        if (adapter != null) {
            for (int i=0; i<adapter.getCount(); i++) {
                CheckableItem item = ((CheckableItem) adapter.getItem(i));
                if (item.isChecked()) {
                    // Each checked item's key becomes an Integer tag.
                    selectedItems.add(Integer.valueOf(item.getKey()));
                }
            }
            // For example, rating 0 with two tags checked still submits, with rate 0 and a
            // two-element tag array; rating 0 with no tags checked shows the failure message
            // instead.
            if (detailPage.myStarBar.getProgress() != 0 || selectedItems.size() > 0) {
                // The success message and the submit-again button text are set before the
                // submission task runs.
                Toast.makeText(detailPage.activity, detailPage.activity.getString(R.string.submit_comments_ok_msg), 4000).show();
                detailPage.submitCommentButton.setText(detailPage.activity.getString(R.string.submit_comments_again));
                // The boxed tag list is copied into the int array the submit task takes.
                int[] tags = new int[selectedItems.size()];
                for (int i=0; i<selectedItems.size(); i++) {
                    tags[i] = selectedItems.get(i);
                }
                if (detailPage.detailItem != null && detailPage.detailItem.getBook() != null) {
                    String id = detailPage.detailItem.getBook().getId();
                    int rate = detailPage.myStarBar.getProgress();
                    String type = detailPage.detailItem.getBook().getType();
                    DataManager.getInstance().setStale(true);
                    detailPage.new SubmitStarTask().submit(type, id, rate, tags);
                } else {
                    Log.d("DetailPageViewBase", "detail item is null, should not run here");
                }
            } else {
                Toast.makeText(detailPage.activity, detailPage.activity.getString(R.string.submit_comments_failed_msg), 4000).show();
            }
        } else {
            Log.d("DetailPageViewBase", "my comments adapter is null, should not run here");
        }
    }

}
