/*
 * Runnable that asks its RotationAwareView owner for a new layout.
 */
package com.syvorio.paging;

class RequestLayoutTask implements Runnable {
	final RotationAwareView owner;
	
	RequestLayoutTask(RotationAwareView owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.requestLayout();
	}
}
