/*
 * Reads the owner panel's keyword field and starts a search with its text, doing nothing when the
 * field is missing or empty.
 */
package org.geometerplus.android.fbreader;

class SearchTextApplier implements Runnable {
	final SearchMessageHandler owner;	
	SearchTextApplier(SearchMessageHandler owner) {
		this.owner = owner;
	}
	public void run() {
		if (owner.panel.searchKeyword != null && !owner.panel.searchKeyword.getText().toString().equals("")) {
			String keywords = owner.panel.searchKeyword.getText().toString();
			owner.panel.search(keywords);
		}
	}
};
