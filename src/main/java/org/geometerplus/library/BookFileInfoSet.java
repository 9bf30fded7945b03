/*
 * Keeps a map from file path to long[] {id, size}, loaded once from BooksDatabase, and tells
 * whether a scanned file changed since it was recorded. check records unknown files at once
 * through getId, which inserts a database row. Size changes wait in changedSizes until save writes
 * them. save also drops the records whose disk file no longer exists, so it belongs at the end of
 * a scan.
 */
package org.geometerplus.library;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.DiskFile;

/**
 * Ids and sizes of the files that earlier scans saw, so that a scan reads again only the files
 * that changed.
 */
public final class BookFileInfoSet {
	private final BooksDatabase db = BooksDatabase.getInstance();
	private final Map infos;
	private final Map changedSizes = new HashMap();

	public BookFileInfoSet() {
		infos = db.loadFileInfos();
	}

	public BaseFile getFile(Long id) {
		for (Iterator it = infos.entrySet().iterator(); it.hasNext();) {
			final Map.Entry e = (Map.Entry) it.next();
			// Linear search over every record; returns null when no record has this id.
			if (((long[]) e.getValue())[0] == id.longValue()) {
				return BaseFile.byPath((String) e.getKey());
			}
		}
		return null;
	}

	/** The file's id, a new one for a file not seen before. */
	public synchronized Long getId(BaseFile file) {
		long[] info = (long[]) infos.get(file.getPath());
		if (info == null) {
			final long size = file.size();
			// The row is inserted right away, and the id the database returns becomes info[0].
			info = new long[] { db.insertFileInfo(file.getPath(), size), size };
			infos.put(file.getPath(), info);
		}
		return Long.valueOf(info[0]);
	}

	/**
	 * True when the file was seen before with the same size. The new size is kept for save();
	 * with processEntries, the entries of an archive are checked too.
	 */
	public synchronized boolean check(DiskFile file, boolean processEntries) {
		final long[] info = (long[]) infos.get(file.getPath());
		final long size = file.size();
		// A file with no record counts as changed and gets its record through getId.
		boolean unchanged = info != null && info[1] == size;
		if (info == null) {
			getId(file);
		} else if (!unchanged) {
			// The size is updated in memory, so a later check in the same scan reports the file
			// unchanged; the database is written only in save.
			info[1] = size;
			changedSizes.put(Long.valueOf(info[0]), Long.valueOf(size));
		}
		if (processEntries && file.isArchive()) {
			for (Object entry : file.children()) {
				// Any archive entry without a record gets one and marks the archive changed, even
				// when the archive's size matched.
				if (!infos.containsKey(((BaseFile) entry).getPath())) {
					getId((BaseFile) entry);
					unchanged = false;
				}
			}
		}
		return unchanged;
	}

	public List archiveEntries(BaseFile file) {
		return file.children();
	}

	/** Writes the changed sizes and drops the records of files that are gone. */
	public synchronized void save() throws Exception {
		for (Iterator it = changedSizes.entrySet().iterator(); it.hasNext();) {
			final Map.Entry e = (Map.Entry) it.next();
			db.updateFileSize(((Long) e.getKey()).longValue(), ((Long) e.getValue()).longValue());
		}
		// Cleared once written, so the next save does not repeat these updates.
		changedSizes.clear();
		for (Iterator it = infos.entrySet().iterator(); it.hasNext();) {
			final Map.Entry e = (Map.Entry) it.next();
			final BaseFile file = BaseFile.byPath((String) e.getKey());
			// Records for files with no physical disk file are kept; only a missing disk file
			// drops a record. it.remove avoids a ConcurrentModificationException during the loop.
			if (file.getPhysicalFile() != null && !file.getPhysicalFile().exists()) {
				db.deleteFileInfo(((long[]) e.getValue())[0]);
				it.remove();
			}
		}
	}
}
