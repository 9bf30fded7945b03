/*
 * Assets are created only through the platform library's factory; the path is kept as given, and
 * with no file on disk getPhysicalFile is null.
 */
package org.geometerplus.zlibrary.core.filesystem;

import org.geometerplus.zlibrary.core.library.BaseLibrary;

/** A file among the application's assets, served by the platform library. */
public abstract class ResourceFile extends BaseFile {
	private final String path;

	public static ResourceFile createResourceFile(String path) {
		return BaseLibrary.getInstance().createResourceFile(path);
	}

	protected ResourceFile(String path) {
		this.path = path;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public DiskFile getPhysicalFile() {
		return null;
	}
}
