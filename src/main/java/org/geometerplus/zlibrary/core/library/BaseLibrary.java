/*
 * Holds the one platform object that core code asks for the version, the current time, resource
 * files, colour, level and display facts; getInstance returns whichever subclass was constructed
 * last, and null before any.
 */
package org.geometerplus.zlibrary.core.library;

import java.util.Collection;

import org.geometerplus.zlibrary.core.filesystem.ResourceFile;

/**
 * The platform side of the reader: version, clock, resource files and display facts. The one
 * instance is the platform's subclass (AndroidLibrary), registered when it is created.
 */
public abstract class BaseLibrary {
	private static BaseLibrary ourImplementation;

	public static BaseLibrary getInstance() {
		return ourImplementation;
	}

	/**
	 * Constructing the object registers it, so the subclass must exist before the first
	 * getInstance call; a second construction replaces the first.
	 */
	protected BaseLibrary() {
		ourImplementation = this;
	}

	public abstract String getVersionName();
	public abstract String getCurrentTimeString();
	public abstract ResourceFile createResourceFile(String path);
	public abstract ResourceFile createChildResourceFile(ResourceFile parent, String child);
	public abstract void setColor(int color);
	public abstract int getLevel();
	public abstract int getDisplayDPI();
	public abstract Collection getDefaultLanguageCodes();
}
