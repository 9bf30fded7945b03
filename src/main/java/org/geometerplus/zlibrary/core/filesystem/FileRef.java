/*
 * Wraps a path string; getFile resolves it through BaseFile.byPath on every call, making a new
 * object each time without checking that the file exists.
 */
package org.geometerplus.zlibrary.core.filesystem;

/** A book path handed to the reader; it may be null or name a file that is gone. */
public final class FileRef {
	private final String path;

	public static FileRef fromPath(String path) {
		return new FileRef(path);
	}

	private FileRef(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The file, or null when no path was given. */
	public BaseFile getFile() {
		return BaseFile.byPath(path);
	}
}
