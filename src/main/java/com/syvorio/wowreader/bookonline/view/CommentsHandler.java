/*
 * Applies a fetched comment result to the book detail page on the handler's thread. Message code 1
 * with arg1 0 fills two grids: one lists the comment tags with how many users chose each, and the
 * other lists checkable tags, marked where the user's own codes match. It then sets the star
 * displays and the submit button text. The update is applied only when msg.obj equals
 * page.currentBookId, so a result for a book no longer shown is dropped. An arg1 of -1 disables
 * the submit button instead.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.adapter.CheckableItem;
import com.syvorio.wowreader.bookonline.adapter.KeyValueItem;
import com.syvorio.wowreader.bookonline.adapter.ListLoader;
import com.syvorio.wowreader.bookonline.adapter.MyCommentAdapter;
import com.syvorio.wowreader.bookonline.online.DataItemBase;

import java.util.Iterator;
import java.util.Map;

class CommentsHandler extends Handler {
	final DetailPageViewBase page;
	
	CommentsHandler(DetailPageViewBase page){
		this.page = page;
	}

@Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          // Any other arg1 value, or a success for a different book, leaves the page unchanged.
          if ((msg.arg1 == 0) && (page.currentBookId.equals(msg.obj))) {
            // Both grids get fresh loaders; the comment tags fill them only when extras is set.
            page.commentLoader = new MyCommentAdapter(page.activity);
            page.listLoader = new ListLoader(page.activity);
            if (page.extras != null) {
              Map commentHashMap = page.userComments.getCounts();// 获取的是人们发表的现有评论与数量。
              int[] myComments = page.myComments.getCodes();

              Object value;
              // Each extras key must parse as an integer, because it is looked up in the counts
              // map through Integer.valueOf; a non-numeric key throws NumberFormatException.
              Iterator<Map.Entry<String,String>> it = page.extras.entrySet().iterator();
              int intValue = 0;
              String label;
              while (it.hasNext()) {// 遍历comment标签
                Map.Entry entry = (Map.Entry) it.next();
                label = entry.getKey().toString();
                value = entry.getValue();
                // Tags nobody has chosen get a count of 0; for example, counts {3=12} give label
                // "3" a count of 12 and label "4" a count of 0.
                intValue = (commentHashMap.get(Integer.valueOf(label)) == null) ? 0
                    : ((Integer) commentHashMap.get(Integer.valueOf(label)))
                        .intValue();
                KeyValueItem keyValueItem = new KeyValueItem(label, value.toString());
                keyValueItem.setCount(intValue);
                page.listLoader.add(keyValueItem);
                CheckableItem checkableItem = new CheckableItem(label, value.toString());
                page.commentLoader.add(checkableItem);
                // A tag is checked when one of the user's codes, turned into a string, equals the
                // label; codes {3, 7} check labels "3" and "7", but not a label written "03".
                if (myComments != null) {
                  for (int j = 0; j < myComments.length; j++) {
                    if (label.equals(String.valueOf(myComments[j]))) {
                      checkableItem.setChecked(true);
                    }
                  }
                }
              }
            }
            page.userStarText.setText(String.format(page.activity
                .getString(R.string.user_star_count), page.commentCount));
            page.userCommentsGrid.setAdapter(page.listLoader);
            // Grid heights scale with userLevel in pixels: 35 per level for the users' grid and 50
            // per level for the user's own grid, so level 3 gives 105 and 150.
            LinearLayout.LayoutParams lpRecorder = new LinearLayout.LayoutParams(
            	ViewGroup.LayoutParams.FILL_PARENT, 35 * page.userLevel);
            page.userCommentsGrid.setLayoutParams(lpRecorder);
            page.userCommentsGrid.setVerticalScrollBarEnabled(false);
            page.userCommentsGrid.setHorizontalScrollBarEnabled(false);

            page.myCommentsGrid.setAdapter(page.commentLoader);
            LinearLayout.LayoutParams myRecorder = new LinearLayout.LayoutParams(
            	ViewGroup.LayoutParams.FILL_PARENT, 50 * page.userLevel);
            page.myCommentsGrid.setLayoutParams(myRecorder);
            page.myCommentsGrid.setVerticalScrollBarEnabled(false);
            page.myCommentsGrid.setHorizontalScrollBarEnabled(false);

            page.userStarView.setValue(page.userComments.getStar());

            page.myStarBar.setProgress(page.myComments.getStar());
            
            ((DataItemBase)page.detailItem.getBook()).setStar(page.userComments.getStar());
              
            // The user counts as having commented if there is either a star or any codes; only
            // when both are empty does the button offer a first submission.
            if ((page.myComments.getStar() == 0) && (page.myComments.getCodes() == null)) {
              page.submitCommentButton.setText(page.activity
                  .getString(R.string.submit_comment));
            } else {
              page.submitCommentButton.setText(page.activity
                  .getString(R.string.submit_comments_again));
            }
            page.submitCommentButton.setEnabled(true);
            Log.d(DetailPageViewBase.class.getSimpleName(),
                page.currentBookId + " : get comment ok ------------- update comments");
          } else if (msg.arg1 == -1) {
            Log.d(DetailPageViewBase.class.getSimpleName(),
                "get comment error ------------- no update comments");
            page.submitCommentButton.setEnabled(false);
          }
          break;
      }
    }
}
