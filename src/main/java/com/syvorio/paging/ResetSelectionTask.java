/*
 * Runnable that clears the owner's pending-selection flag, then reports the selection change.
 */
package com.syvorio.paging;

class ResetSelectionTask implements Runnable {
	final ListBase owner;

	ResetSelectionTask(ListBase owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.selectionPending = false;

		owner.selectionChanged();
	}
}
