/*
 * Lazily holds one shared color profile option, stored in group Options under key ColorProfile
 * with defaultLight as its default.
 */
package com.syvorio.wowreader.config;

import org.geometerplus.zlibrary.core.options.StringOption;

public class ColorProfileConfig {
	
	private static ColorProfileConfig instance = null;

	private StringOption colorProfileOption; /* Color profile */
	
	private ColorProfileConfig() {
		// The constructor registers itself as the instance, so getInstance does not need the
		// result of its new expression.
		instance = this;
	}
	
	public static ColorProfileConfig getInstance() {
		if (instance == null)
			 new ColorProfileConfig();
		
		return instance;
	}
	
	public StringOption getColorProfile() {
		if (colorProfileOption == null) {
			colorProfileOption = new StringOption("Options", "ColorProfile", "defaultLight");
		}
		
		return colorProfileOption;
	}
}
