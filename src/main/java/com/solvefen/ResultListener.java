package com.solvefen;

/**
 * Callback interface delivering one integer result code to its implementer.
 */
public interface ResultListener {
	public void onResult(int res);
}
