/*
 * Runnable that calls refresh on its ListBase owner when run.
 */
package com.syvorio.paging;

class RefreshTask implements Runnable {
	final ListBase owner;
	
	RefreshTask(ListBase owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.refresh();
	}
}
