/*
 * Represents one entry of a zip archive, which is itself a BaseFile. Listing, existence checks and
 * reading all open the archive afresh and scan its entries in order; only the archive and the
 * entry name are kept between calls.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** One file inside a zip archive. */
public final class ArchiveEntryFile extends BaseFile {
	private final BaseFile archive;
	private final String name;

	ArchiveEntryFile(BaseFile archive, String name) {
		this.archive = archive;
		this.name = name;
	}

	static List entries(BaseFile archive) {
		final ArrayList list = new ArrayList();
		// Directory entries are skipped; an IO error gives an empty list and discards entries
		// already found.
		try (ZipInputStream zip = new ZipInputStream(archive.getInputStream())) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (!e.isDirectory()) {
					list.add(new ArchiveEntryFile(archive, e.getName()));
				}
			}
		} catch (IOException e) {
			return Collections.emptyList();
		}
		return list;
	}

	@Override
	public String getPath() {
		// BaseFile.byPath splits this form at the last colon to rebuild the same object.
		return archive.getPath() + ":" + name;
	}

	@Override
	public String getShortName() {
		return name.substring(name.lastIndexOf('/') + 1);
	}

	@Override
	public boolean exists() {
		// Works because equals compares paths, but it rescans the whole archive on every call.
		return archive.exists() && entries(archive).contains(this);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		try (ZipInputStream zip = new ZipInputStream(archive.getInputStream())) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (name.equals(e.getName())) {
					// The entry is copied into memory so the zip can be closed before the stream
					// is returned.
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					for (int n; (n = zip.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
					return new ByteArrayInputStream(out.toByteArray());
				}
			}
		}
		// Reached only when no entry has this name.
		throw new IOException("no entry " + getPath());
	}

	@Override
	public BaseFile getParent() {
		return archive;
	}

	@Override
	public DiskFile getPhysicalFile() {
		return archive.getPhysicalFile();
	}
}
