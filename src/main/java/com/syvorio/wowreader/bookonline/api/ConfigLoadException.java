/*
 * Unchecked exception that ApiConfig throws when its configuration can't be loaded from the
 * network or cache, or can't be parsed.
 */
package com.syvorio.wowreader.bookonline.api;

public class ConfigLoadException extends RuntimeException {
	private static final long serialVersionUID = 1L;

}
