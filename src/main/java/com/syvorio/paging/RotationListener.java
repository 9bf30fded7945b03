/*
 * Receives rotation changes, logs them, and posts the owner's rotationTask to the owner's handler,
 * so that work runs on the handler's thread.
 */
package com.syvorio.paging;

import android.util.Log;

import com.syvorio.rotation.RotationManager;

class RotationListener implements RotationManager.OnRotationListener {
	final RotationAwareView owner;
	
	RotationListener(RotationAwareView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onRotationChanged(int rotation) {
		Log.i("XXX", "onRotationChanged rotation : " + rotation);
		owner.getHandler().post(owner.rotationTask);
	}
}
