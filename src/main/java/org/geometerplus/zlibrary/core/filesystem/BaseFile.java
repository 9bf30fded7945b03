/*
 * Lets plugins read books through getInputStream alone, whatever kind of file holds them. Identity
 * is the path: equals and hashCode use getPath, so two objects for the same path are
 * interchangeable in maps and lists. byPath turns a stored path back into the matching subclass,
 * and the name helpers derive the short name, base name and extension from the path.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * A file the reader can open: a file on disk (DiskFile), an entry of a zip archive
 * (ArchiveEntryFile) or an application asset (ResourceFile). An archive entry's path is
 * "<archive path>:<entry name>".
 */
public abstract class BaseFile {
	private boolean cached;

	/**
	 * A path that starts with "/" is on disk (an archive entry when it holds ":" after an
	 * archive's name); any other path names an asset.
	 */
	public static BaseFile byPath(String path) {
		if (path == null) {
			return null;
		}
		if (!path.startsWith("/")) {
			return ResourceFile.createResourceFile(path);
		}
		// "/books/a.zip:dir/b.txt" splits into "/books/a.zip" and "dir/b.txt"; when the part
		// before the colon is not a zip, the whole path is a disk file.
		final int index = path.lastIndexOf(':');
		if (index > 1) {
			final BaseFile archive = byPath(path.substring(0, index));
			if (archive != null && archive.isArchive()) {
				return new ArchiveEntryFile(archive, path.substring(index + 1));
			}
		}
		return new DiskFile(new File(path));
	}

	public abstract String getPath();

	public abstract boolean exists();

	public abstract InputStream getInputStream() throws IOException;

	public abstract BaseFile getParent();

	/** The file on disk that holds this one: itself, its archive, or null for an asset. */
	public abstract DiskFile getPhysicalFile();

	public boolean isDirectory() {
		return false;
	}

	public long size() {
		return 0;
	}

	/** Name with extension, without the folder. */
	public String getShortName() {
		final String path = getPath();
		// Cuts after the last '/' or ':', so an entry path keeps only the entry's own name.
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
	}

	public String getNameWithoutExtension() {
		final String name = getShortName();
		final int index = name.lastIndexOf('.');
		// index > 0 means a name with a leading dot, such as ".hidden", keeps its whole name and
		// has no extension.
		return index > 0 ? name.substring(0, index) : name;
	}

	/** Lower-case extension, "" when there is none. */
	public String getExtension() {
		final String name = getShortName();
		final int index = name.lastIndexOf('.');
		return index > 0 ? name.substring(index + 1).toLowerCase() : "";
	}

	public boolean isArchive() {
		return "zip".equals(getExtension());
	}

	public final List children() {
		// Only existing folders and archives list children; everything else gets an empty list.
		if (exists() && (isDirectory() || isArchive())) {
			return getChildren();
		}
		return Collections.emptyList();
	}

	protected List getChildren() {
		return Collections.emptyList();
	}

	/** Marks a file while a library scan holds it. */
	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public boolean isCached() {
		return cached;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BaseFile && getPath().equals(((BaseFile) o).getPath());
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
