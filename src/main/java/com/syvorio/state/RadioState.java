/*
 * Holds a single int constant for the radio-unavailable state.
 */
package com.syvorio.state;

public class RadioState {
    public static final int STATE_RADIO_UNAVAILABLE = 4;
}
