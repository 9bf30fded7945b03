/*
 * Wraps a java.io.File. A zip on disk lists its entries as ArchiveEntryFile children, and other
 * folders list their files.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A file or folder on disk. */
public final class DiskFile extends BaseFile {
	private final File file;

	public DiskFile(File file) {
		this.file = file;
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public long size() {
		return file.length();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public BaseFile getParent() {
		final File parent = file.getParentFile();
		// A root has no parent, so null.
		return parent == null ? null : new DiskFile(parent);
	}

	@Override
	public DiskFile getPhysicalFile() {
		return this;
	}

	public File javaFile() {
		return file;
	}

	public boolean delete() {
		return file.delete();
	}

	/** The path as one flat name, usable as the name of a cache file. */
	public String getCacheKey() {
		// Slashes become underscores, so "/sdcard/a.txt" gives "_sdcard_a.txt".
		return getPath().replace('/', '_');
	}

	@Override
	protected List getChildren() {
		if (isArchive()) {
			return ArchiveEntryFile.entries(this);
		}
		final File[] files = file.listFiles();
		// listFiles gives null for a non-folder or on an IO error.
		if (files == null) {
			return Collections.emptyList();
		}
		final ArrayList list = new ArrayList(files.length);
		for (File f : files) {
			// Dot-prefixed names are left out of listings.
			if (!f.getName().startsWith(".")) {
				list.add(new DiskFile(f));
			}
		}
		return list;
	}
}
