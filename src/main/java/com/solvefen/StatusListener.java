package com.solvefen;

/**
 * Callback interface delivering one integer status value to its implementer.
 */
public interface StatusListener {
    public void onStatus(int stat);
}
