/*
 * Implementations choose what params must hold and how its values form the URL.
 */
package com.syvorio.wowreader.bookonline.api;

/**
 * Builds a request URL from a parameter object.
 */
public interface Synthesizer {
    String synthesize(Object params);
}
