/*
 * FileFilter that accepts files whose lower-cased name ends with the suffix; the suffix itself is
 * not lower-cased, so it must be passed in lower case.
 */
package com.syvorio.wowreader.update;

import java.io.File;
import java.io.FileFilter;

final class ExtensionFilter implements FileFilter
{
	final String suffix;		
	ExtensionFilter(String suffix)
	{
		this.suffix = suffix;
	}
	@Override
	public boolean accept(File pathname)
	{
		return pathname.getName().toLowerCase().endsWith(suffix);
	}	
}
