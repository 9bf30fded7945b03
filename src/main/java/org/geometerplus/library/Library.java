/*
 * Keeps one lazily built catalog of the books under the library path and routes per-book page and
 * cache data to BookPageCache and the cache directory. synchronize() runs build() whenever
 * needsRebuild is set. build() walks the library folder, matches each file against the records
 * loaded from BooksDatabase through a BookFileInfoSet, restores Book objects into allBooks, then
 * reloads recentBooks from the stored recent ids. getAllBooks and getRecentBooks then order
 * allBooks (by name, then by the saved drag order) and move the recent books to the front.
 * getAllBooks also groups allBooks by the pinyin initial of each title into letterTitles,
 * sectionBooks and letterIndex. initState and initFailed let other threads block in waitForState
 * until a build has finished or failed.
 */
package org.geometerplus.library;

import android.app.Activity;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.geometerplus.app.AppPaths;
import org.geometerplus.reader.formats.FormatPlugin;
import org.geometerplus.reader.formats.PluginCollection;
import org.geometerplus.zlibrary.core.filesystem.ArchiveEntryFile;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.DiskFile;
import org.geometerplus.zlibrary.core.filesystem.ResourceFile;
import org.geometerplus.zlibrary.core.options.StringOption;

/**
 * One shared instance is reached through getInstance; its book lists are filled by build() and
 * changed in place by removeBook, insertOneBook and updateBooks.
 */
public final class Library {
	/**
	 * Every Book found by the last build plus those inserted since; sortAllBooks and updateBooks
	 * reorder it in place, and getAllBooks returns this same list object.
	 */
	final LinkedList allBooks = new LinkedList();

	/**
	 * Holds the books for the stored recent ids, kept only when their physical file still exists;
	 * reloaded by build, updateBooks(true) and refreshRecentBooks.
	 */
	private final BookList recentBooks = new BookListImpl();

	private final BookList searchResults = new BookListImpl();

	private boolean initialized = false;

	public static final int STATE_NOT_INITIALIZED = 0;
	public static final int STATE_FULLY_INITIALIZED = 1;
	/**
	 * Volatile because isStateReached and the outer loop of waitForState read it without holding
	 * the lock; build sets it to STATE_FULLY_INITIALIZED only as its last step.
	 */
	private volatile int initState = STATE_NOT_INITIALIZED;
	/**
	 * Set by synchronize when a build ends below STATE_FULLY_INITIALIZED, so that waiters return
	 * instead of blocking until a later build succeeds.
	 */
	private volatile boolean initFailed = false;

	/**
	 * Section headers from buildIndex: the letters that occur, sorted, followed by the
	 * other-section header when any book falls outside a to z.
	 */
	private final LinkedList letterTitles = new LinkedList();
	/**
	 * Flat list mixing header Strings and Book objects: each header is followed by the books of
	 * its section, in the order buildIndex added them.
	 */
	private final LinkedList sectionBooks = new LinkedList();
	/**
	 * Maps each header in letterTitles to its position in sectionBooks, so a caller can jump to
	 * that section.
	 */
	private final Map letterIndex = new HashMap();

	/**
	 * Starts true, so the first synchronize() builds the catalog.
	 */
	private boolean needsRebuild = true;

	private static Library instance;

	/**
	 * Header for the section that collects books whose initial is not a to z; buildIndex appends
	 * it after the sorted letters.
	 */
	public static final String BOOK_SETION_UNIFIED_OTHER = "";

	private boolean showBooks = true;

	private String bookDir;
	private String otherDir;
	/**
	 * getBooksMatching only tries pinyin matching when the whole pattern consists of ASCII
	 * letters.
	 */
	private static final String LETTER_REGEX = "^[a-zA-Z]+$";

	private final ArrayList bookSlots = new ArrayList(
			1);

	private static Book currentBook;
	private Activity currentActivity;

	private final int MAX_LETTER_NUM = 26;

	/**
	 * Twenty-six lists, one per letter; bucket i holds the books whose initial is the letter 'a' +
	 * i, filled by buildIndex.
	 */
	private final ArrayList letterBuckets = new ArrayList(MAX_LETTER_NUM);

	private Library() {
		bookSlots.add(null);
		setNeedsRebuild(true);
	}

	/**
	 * Adds the saved records that the file scan did not claim, because restoreBook removes every
	 * record it uses from savedLongPathBooks. A record is skipped when it has no file, its
	 * physical file is gone, lies outside the library path or has the "lts" extension. Only books
	 * with an id other than -1 that BooksDatabase still reports are added, and they go into
	 * localBooks as well as allBooks.
	 */
	private void addSavedBooks(BookFileInfoSet fileInfos,
			Map savedLongPathBooks) {
		final HashSet badFiles = new HashSet();
		// Iterates over a copy of the keys because restoreBook removes entries from
		// savedLongPathBooks during the loop; iterating the live key set would fail with a
		// ConcurrentModificationException.
		final HashSet difFiles = new HashSet(
				savedLongPathBooks.keySet());
		for (Iterator iterator = difFiles.iterator(); iterator.hasNext();) {
			final Long bookId = (Long) iterator.next();
			final BaseFile bookFile = fileInfos
					.getFile(bookId);
			if (bookFile == null) {
				continue;
			}
			final DiskFile physicalFile = bookFile
					.getPhysicalFile();
			if (physicalFile == null || !physicalFile.exists()) {
				continue;
			}
			if (!physicalFile.getPath().startsWith(
					AppPaths.getLibraryPath())) {
				continue;
			}

			if (physicalFile.getExtension().equalsIgnoreCase("lts")) {
				continue;
			}

			// flag tells restoreBook to re-read the book info. badFiles remembers physical files
			// that already failed the check, so further entries from the same file are re-read
			// without checking again.
			final boolean flag;
			if (badFiles.contains(physicalFile)) {
				flag = true;
			} else if (fileInfos
					.check(physicalFile, physicalFile != bookFile)) {
				flag = false;
			} else {
				badFiles.add(physicalFile);
				flag = true;
			}
			final Book book = restoreBook(bookFile, fileInfos,
					savedLongPathBooks, flag);
			if (book != null) {
				long id = book.getId();
				if (id != -1) {
					BooksDatabase booksDatabase = BooksDatabase.getInstance();
					boolean isExist = booksDatabase.hasBook(id);
					if (isExist) {
						allBooks.add(book);
						localBooks.add(book);
					}
				}
			}
		}
	}

	/**
	 * Tries the file as one book first. A saved record found this way is taken out of
	 * savedLongPathBooks, so addSavedBooks later sees only records that the scan did not reach.
	 * Books added here do not go into localBooks.
	 */
	private int scanBookFile(BaseFile file,
			BookFileInfoSet infos, Map savedLongPathBooks,
			boolean flag) {
		final Book book = restoreBook(file, infos,
				savedLongPathBooks, flag);
		if (book != null) {
			allBooks.add(book);
			return 0;
		}
		// When no book comes from the file and isArchive() holds, each entry from archiveEntries is
		// scanned with the same flag. The return value is always 0.
		if (file.isArchive()) {
			for ( BaseFile entry : (List<BaseFile>) infos
					.archiveEntries(file)) {
				scanBookFile(entry, infos, savedLongPathBooks, flag);
			}
		}
		return 0;
	}

	/**
	 * Builds a search and sort key: each character that PinyinHelper can read is replaced by the
	 * first letter of its first reading, and any other character is kept, then the whole key is
	 * lowercased. For example "三国Abc" gives s, g, A, b, c, lowercased to "sgabc".
	 */
	private static String getPinyinKey(final String title) {
		String ret = "";
		for (int i = 0; i < title.length(); ++i) {
			char c = title.charAt(i);
			String[] array = PinyinHelper.toHanyuPinyinStringArray(c);
			if (array != null) {
				ret += array[0].charAt(0);
			} else {
				ret += c;
			}
		}
		return ret.toLowerCase();
	}

	/**
	 * Applies the same mapping as getPinyinKey to the first character only, so "国学" gives "g",
	 * "Zen" gives "z" and "1984" gives "1". A zero-length title yields no letter, and buildIndex
	 * skips such books.
	 */
	private String getInitialLetter(final String bookTile) {
		final int firstCharIndex = 0;

		String initialstring = "";
		if (firstCharIndex < bookTile.length()) {
			final char firstChar = bookTile.charAt(firstCharIndex);
			String[] array = PinyinHelper.toHanyuPinyinStringArray(firstChar);
			if (array != null) {
				initialstring += array[0].charAt(0);
			} else {
				initialstring += firstChar;
			}
		}
		return initialstring.toLowerCase();
	}

	/**
	 * If collectBooks reports a failure, build returns before initState is raised, so synchronize
	 * marks the build as failed. Recent books are loaded only after allBooks is filled, and the
	 * state is raised at the very end so waiters never see a half-built catalog.
	 */
	private void build() {
		Log.v("wowReader.Library", "begin build!");

		Log.v("wowReader.Library", "begin collectBooks!");
		int ret = collectBooks();
		if (ret < 0) {
			Log.v("wowReader.Library", "end collectBooks!card removed?[" + ret
					+ "]");
			return;
		}
		Log.v("wowReader.Library", "end collectBooks![" + ret + "]");

		Log.v("wowReader.Library", "begin init recent books!");
		recentBooks.clear();
		final BooksDatabase db = BooksDatabase.getInstance();
		final List ids = db.loadRecentBookIds();
		// Keeps only ids whose record loads, has a file, and whose physical file still exists on
		// disk.
		for (long id : (List<Long>) ids) {
			final Book b = BooksDatabase.getInstance().loadBook(id);
			if (b == null || b.file == null) {
				continue;
			}
			final DiskFile file = b.file.getPhysicalFile();
			if (file != null && file.exists()) {
				recentBooks.addBook(b, true);
			}
		}
		Log.v("wowReader.Library", "end init recent books!");

		db.addListener(new BooksDatabaseListener(this));

		initState = STATE_FULLY_INITIALIZED;
		Log.v("wowReader.Library", "end build!");
	}

	/**
	 * Groups books by the initial of their short name. For books "apple", "安", "b1" and "1x" the
	 * initials are a, a, b and 1. This gives letterTitles [a, b, other header] and sectionBooks
	 * [a, apple, 安, b, b1, other header, 1x], with letterIndex a→0, b→3 and other→5. Within a
	 * bucket, books keep the order of the list passed in.
	 */
	private void buildIndex(LinkedList books) {
		// Buckets are recreated on each call, so a list handed out earlier by getBooksForLetter is
		// no longer updated.
		letterBuckets.clear();
		initLetterBuckets();
		letterTitles.clear();
		sectionBooks.clear();
		letterIndex.clear();

		LinkedList unifiedOtherBooks = new LinkedList();
		for (int i = 0; i < books.size(); i++) {
			Book book = (Book) books.get(i);
			String initial = getInitialLetter(book.file.getShortName());
			// A title starting with whitespace gives an initial that trims to nothing, so such
			// books appear in no section at all.
			if (initial == null || initial.trim().equalsIgnoreCase("")) {
				continue;
			}
			char initChar = initial.charAt(0);
			int initIndex = initChar - 'a';
			if (initIndex >= 0 && initIndex < 26) {
				if (letterTitles.indexOf(String.valueOf(initChar)) == -1) {
					letterTitles.add(String.valueOf(initChar));
				}
				LinkedList entry = (LinkedList) letterBuckets.get(initIndex);
				entry.add(book);
			} else {
				unifiedOtherBooks.add(book);
			}
		}

		Collections.sort(letterTitles);
		// The other-section header is added after sorting, so it always comes after the letters.
		if (unifiedOtherBooks.size() != 0) {
			letterTitles.add(BOOK_SETION_UNIFIED_OTHER);
		}
		for (String letter : (LinkedList<String>) letterTitles) {
			sectionBooks.add(letter);
			// Each header occurs once in sectionBooks, so indexOf finds the header just appended,
			// which is the start of its section.
			letterIndex.put(letter, sectionBooks.indexOf(letter));
			if (BOOK_SETION_UNIFIED_OTHER.equals(letter)) {
				sectionBooks.addAll(unifiedOtherBooks);
				continue;
			}
			List entry = getBooksForLetter(letter);
			sectionBooks.addAll(entry);
		}
	}

	/**
	 * A null file gives null.
	 */
	private Book getBookForFile(
			final BaseFile bookFile) {
		if (bookFile == null) {
			return null;
		}
		// Books that are found are saved before being returned. When bookFile itself gives none
		// and isArchive() holds, the first entry from children() that yields a book is used.
		final Book book = Book.getByFile(bookFile);
		if (book != null) {
			book.save();
			return book;
		}
		if (bookFile.isArchive()) {
			for ( BaseFile entry : (List<BaseFile>) bookFile
					.children()) {
				final Book b = Book.getByFile(entry);
				if (b != null) {
					b.save();
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Looks up the saved record by the file's id in infos and removes it, so each saved record is
	 * used at most once. With no record, a new Book is made and flag is forced on so its info is
	 * read from the file. A book whose required readInfo() fails is dropped; any other book gets
	 * its pinyin key from its short name.
	 */
	private static Book restoreBook(BaseFile bookFile,
			BookFileInfoSet infos, Map savedLongPathBooks,
			boolean flag) {
		Book book = (Book) savedLongPathBooks.remove(infos
				.getId(bookFile));
		if (book == null) {
			flag = true;
			book = new Book(bookFile);
		}
		if (flag && !book.readInfo()) {
			book = null;
		} else if (book != null && book.file != null) {
			book.setPinyinKey(getPinyinKey(book.file.getShortName()));
		}
		return book;
	}

	/**
	 * Keeps a most-recent-first id list of at most 12 entries. An id already present moves to the
	 * front; with 12 ids stored, a new one is put in front and the thirteenth is dropped. Only the
	 * stored ids change here; recentBooks is not reloaded.
	 */
	public static void addToRecentList(Book book) {
		Log.v("wowReader.Library", "addBookToRecentList");
		final BooksDatabase booksDatabase = BooksDatabase.getInstance();
		final List ids = booksDatabase.loadRecentBookIds();
		final Long bookId = book.getId();
		// bookId is a Long, so remove(Object) is called and the matching id is removed, not the
		// element at that index.
		ids.remove(bookId);
		ids.add(0, bookId);
		if (ids.size() > 12) {
			ids.remove(12);
		}
		booksDatabase.saveRecentBookIds(ids);
	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static Library getInstance() {
		if (instance == null) {
			instance = new Library();
		}
		return instance;
	}

	/**
	 * Walks the library folder breadth first and returns every non-folder entry except "lts"
	 * files. Each returned file is marked cached; collectBooks clears the mark once the file has
	 * been scanned.
	 */
	private List collectPhysicalFiles() {
		final DiskFile root = new DiskFile(
				new File(AppPaths.getLibraryPath()));
		// bfs: breadth first search
		final Queue folders = new LinkedList();
		final HashSet addedFolders = new HashSet();
		final List physicalFilesList = new LinkedList();

		folders.offer(root);
		while (!folders.isEmpty()) {
			final BaseFile folder = (BaseFile) folders
					.poll();
			for ( BaseFile entry : (List<BaseFile>) folder.children()) {
				if (entry.isDirectory()) {
					// addedFolders keeps a folder from being queued twice. Files whose getExtension() is
					// "lts" are left out of the result.
					if (!addedFolders.contains(entry)) {
						folders.add(entry);
						addedFolders.add(entry);
					}
				} else {
					if (  ! ( entry.getExtension()
							.equalsIgnoreCase( "lts" ) ) )
					{
						entry.setCached( true );
						physicalFilesList.add( (DiskFile) entry );
					}
				}
			}
		}
		return physicalFilesList;
	}

	/**
	 * Returns -1 only when saving the file infos throws, and 0 otherwise. Scanning the physical
	 * files first and calling addSavedBooks afterwards matters, because the scan removes the
	 * records it claims from savedLongPathBooks.
	 */
	private int collectBooks() {
		Log.v("wowReader.Library", "collectBooks:collectPhysicalFiles");
		final List physicalFilesList = collectPhysicalFiles();
		Log.v("wowReader.Library", "files["
				+ physicalFilesList.size() + "]");
		Log.v("wowReader.Library", "collectBooks:FileInfoSet");
		final BookFileInfoSet fileInfos = new BookFileInfoSet();

		Log.v("wowReader.Library", "collectBooks:savedBooks");
		final Map savedLongPathBooks = BooksDatabase
				.getInstance().loadBooks(fileInfos);

		Log.v("wowReader.Library", "collectBooks:physicalFilesList");
		for ( DiskFile physicalFile : (List<DiskFile>) physicalFilesList) {
			scanBookFile(
					physicalFile,
					fileInfos,
					savedLongPathBooks,
					!fileInfos.check(physicalFile,
							!"epub".equals(physicalFile.getExtension())));
			// Undoes the setCached(true) from collectPhysicalFiles once this file has been
			// scanned.
			physicalFile.setCached(false);
		}
		addSavedBooks(fileInfos, savedLongPathBooks);
		Log.v("wowReader.Library", "collectBooks:fileInfos.save");

		try {
			fileInfos.save();
		} catch (Exception e) {
			Log.e("wowReader.Library",
					"exception happens in fileInfos.save():[" + e + "]");
			return -1;
		}
		System.gc();
		return 0;
	}

	/**
	 * addToRecentList stores the newest id at index 0, so that entry is the last book opened;
	 * getSecondLastBook reads index 1 in the same way.
	 */
	public static Book getLastOpenedBook() {
		List ids = BooksDatabase.getInstance().loadRecentBookIds();
		if (ids.size() <= 0)
			return null;
		return Book.getById(((Long) ids.get(0)).longValue());
	}

	public static Book getSecondLastBook() {
		final List ids = BooksDatabase.getInstance().loadRecentBookIds();
		if (ids.size() <= 1)
			return null;
		return Book.getById(((Long) ids.get(1)).longValue());
	}

	private void initLetterBuckets() {
		for (int i = 0; i < MAX_LETTER_NUM; i++) {
			LinkedList entry = new LinkedList();
			letterBuckets.add(entry);
		}
	}

	/**
	 * A book whose file is not an archive entry counts as having its own folder. For an archive
	 * entry the loop climbs to the parent while that parent holds exactly one child. book.zip
	 * holding only book.fb2 reaches the archive itself and gives true, while an archive with two
	 * entries gives false. A book with no physical file gives false.
	 */
	private boolean hasOwnFolder(Book book) {
		BaseFile srcFolder = book.file;
		if (srcFolder.getPhysicalFile() != null) {
			// climb out of archive entries while the parent holds a single child
			do {
				if (!(srcFolder instanceof ArchiveEntryFile)) {
					return true;
				}
				srcFolder = srcFolder.getParent();
			} while (srcFolder.children().size() == 1);
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns null when no format plugin handles the file.
	 */
	public static String getPluginBookInfo(
			BaseFile file) {
		FormatPlugin plugin = PluginCollection
				.instance().getPlugin(file);
		return (plugin == null) ? null : plugin.readBookInfo(file);
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * synchronize() runs first so the lists exist before the book is taken out of them. Page
	 * caches for modes 0 and 1, both normal and temp, the cache files and the cover image are
	 * always deleted. Only the disk deletion depends on mode, so REMOVE_FROM_LIBRARY (1) keeps the
	 * book file while REMOVE_FROM_DISK (2) and REMOVE_FROM_LIBRARY_AND_DISK (3) delete it.
	 */
	public void removeBook(final Book book, int mode) {
		synchronize();

		deleteBookPageCacheFile(book, 1);
		deleteBookPageCacheFile(book, 0);
		deleteTempBookPageCacheFile(book, 1);
		deleteTempBookPageCacheFile(book, 0);

		if (book.file != null
				&& book.file.getExtension().equalsIgnoreCase("ltb")) {
			deleteBookCacheFiles(book);
		} else {
			deleteBookCacheFile(book);
		}

		// The cover image is named after the book's short name with ".jpg" appended, for example
		// "<image dir>/novel.txt.jpg".
		final String imagePath = AppPaths
				.getImageDirectory()
				+ "/" + book.file.getShortName() + ".jpg";
		File imageFile = new File(imagePath);
		imageFile.delete();

		allBooks.remove(book);
		fileBooks.removeBook(book);
		pathBooks.removeBook(book);

		if (recentBooks.removeBook(book)) {
			final BooksDatabase db = BooksDatabase
					.getInstance();
			final List recents = db.loadRecentBookIds();
			// Long.valueOf makes this remove(Object), which removes the id rather than an element
			// at that index.
			recents.remove(Long.valueOf(book.getId()));
			db.saveRecentBookIds(recents);
		}
		searchResults.removeBook(book);

		// REMOVE_* values are bit flags; only the REMOVE_FROM_DISK bit deletes the files.
		if ((mode & REMOVE_FROM_DISK) != 0) {
			if (book.file != null
					&& book.file.getExtension().equalsIgnoreCase("ltb")) {
				deleteLtbFiles(book);
			} else {
				book.file.getPhysicalFile().delete();
			}
		}
		favoriteBooks.removeBook(book);
		BooksDatabase.getInstance().deleteBook(book.getId());
	}

	/**
	 * Acts only when the parent folder's name contains the book name cut before ".ltb"; for
	 * example "Novel.ltb" inside folder "Novel_set" gives "Novel", which matches. It deletes every
	 * "lts" file in that folder, then the ltb file, and then the folder itself if folder.size()
	 * reports 0.
	 */
	private void deleteLtbFiles(final Book book) {
		BaseFile folder = book.file.getPhysicalFile()
				.getParent();
		String fileName = book.file.getShortName();
		String realName = fileName.substring(0, fileName.indexOf(".ltb"));
		Log.v("wowReader.Library", "realName[" + realName + "]");
		if (folder != null && folder.isDirectory()
				&& folder.getShortName().contains(realName)) {
			List listFiles = folder.children();
			for (int i = 0; i < listFiles.size(); i++) {
				BaseFile b = (BaseFile) listFiles
						.get(i);
				if (b == null){
					continue;
				}
				DiskFile f = b.getPhysicalFile();
				if (f != null && !f.isDirectory()
						&& f.getExtension().equalsIgnoreCase("lts")) {
					f.delete();
				}
			}
			book.file.getPhysicalFile().delete();
			if (folder.size() == 0) {
				folder.getPhysicalFile().delete();
			}
		}
	}

	/**
	 * Does nothing for a book that is not an "ltb" file, and logs and returns when the book has no
	 * file or its physical file is missing or a directory. For folder "Set" holding "ch1.lts", the
	 * cache name is "Set_ch1.cache", so "Set_ch1.cache.header" and then "0.Set_ch1.cache",
	 * "1.Set_ch1.cache" and so on are deleted.
	 */
	private void deleteBookCacheFiles(final Book book) {

		if (book == null) {
			return;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"deleteBookCacheFiles: file == null");
			return;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"deleteBookCacheFiles: bookFile == null || bookFile.isDirectory()");
			return;
		}

		if (bookFile.getExtension().equalsIgnoreCase("ltb")) {
			BaseFile folder = bookFile.getParent();
			String fileName = bookFile.getNameWithoutExtension();
			// Nothing is touched unless the parent folder's name contains the book file's getNameWithoutExtension().
			if (folder != null && folder.isDirectory()
					&& folder.getShortName().contains(fileName)) {
				List listFiles = folder.children();
				for (int i = 0; i < listFiles.size(); i++) {
					BaseFile b = (BaseFile) listFiles
							.get(i);
					if (b == null)
						continue;
					DiskFile f = b.getPhysicalFile();
					if (f != null && !f.isDirectory()
							&& f.getExtension().equalsIgnoreCase("lts")) {
						String bookFilePattern = b.getNameWithoutExtension();
						// For each "lts" child of the folder, the cache name joins the folder name
						// and the child's getNameWithoutExtension() with "_". Its header and gap-free numbered blocks
						// are deleted in the same way as in deleteBookCacheFile.
						String cachePatternName = folder.getShortName() + "_"
								+ bookFilePattern + ".cache";
						Log.v("wowReader.Library", "cachePatternName["
								+ cachePatternName + "]");
						File headerFile = new File(AppPaths
								.getCacheDirectory()
								+ "/" + cachePatternName + ".header");
						if (headerFile.exists() && !headerFile.isDirectory()) {
							headerFile.delete();
						}

						for (int j = 0; j < MAX_NUM_BLOCKS; j++) {
							File cacheFile = new File(
									AppPaths.getCacheDirectory()
											+ "/"
											+ j
											+ "."
											+ cachePatternName);
							if (cacheFile.exists() && !cacheFile.isDirectory()) {
								cacheFile.delete();
							} else {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Caches one reader per file path under the readerCache lock, so the lookup and creation
	 * happen atomically across threads. A path with no plugin, or whose reader could not be
	 * created, is marked with emptyRef and is not tried again. A reader that has been garbage
	 * collected is created anew.
	 */
	public static org.geometerplus.zlibrary.core.image.ImageData getBookReader(
			final BaseFile bookFile) {

		if (bookFile == null) {
			return null;
		}

		org.geometerplus.zlibrary.core.image.ImageData bookReader = null;

		synchronized (readerCache) {
			final String key = bookFile.getPath();
			WeakReference ref = null;

			ref = (WeakReference) readerCache.get(key);

			// Compared by identity: emptyRef's get() always returns null, so only identity tells a
			// known failure apart from a reader that has been collected.
			if (ref == emptyRef) {
				return null;
			}
			if (ref != null) {
				bookReader = (org.geometerplus.zlibrary.core.image.ImageData) ref.get();
				if (bookReader != null) {
					return bookReader;
				}
			}

			final FormatPlugin plugin = PluginCollection
					.instance().getPlugin(bookFile);
			if (plugin == null) {
				bookReader = null;
			} else {
				bookReader = plugin.createBookReader(bookFile);
			}
			if (bookReader == null) {
				readerCache.put(key, emptyRef);
			} else {
				readerCache.put(key, new WeakReference(bookReader));
			}
		}
		return bookReader;
	}

	/**
	 * Maps a file path to a WeakReference to its reader, so caching does not keep readers alive.
	 */
	private static final HashMap readerCache = new HashMap();
	private static final WeakReference emptyRef = new WeakReference(null);

	/**
	 * Returns false for a null book, a mode other than 0 or 1, a negative newState, a refState
	 * other than 0 or 1, or a book without a regular physical file; otherwise it returns what
	 * BookPageCache.hasPageInfo reports. The book id is narrowed to int, as it is in every
	 * page-info call.
	 */
	public boolean updateBookPageInfoState(Book book, long mode,
			int newState, int refState) {
		if (book == null || (mode != 1 && mode != 0) || newState < 0
				|| (refState != 0 && refState != 1)) {
			Log
					.e(
							"wowReader.Library",
							"updateBookPageInfoState: book == null || ( mode != 1 && mode != 0 )...");
			return false;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"updateBookPageInfoState: file == null");
			return false;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"updateBookPageInfoState: bookFile == null || bookFile.isDirectory()");
			return false;
		}

		BookPageCache bookPageCache = BookPageCache.getInstance();
		// "lts" files are keyed in BookPageCache by book.getFileName() and all others by getCacheKey(). The
		// same split is used by the other page-info methods that test for "lts", while the delete
		// methods branch on "ltb".
		if (!bookFile.getExtension().equalsIgnoreCase("lts")) {
			return bookPageCache.hasPageInfo(bookFile.getCacheKey(), bookFile
					.size(), (int) book.getId(), (int) mode, newState,
					refState);
		}

		return bookPageCache.hasPageInfo(book.getFileName(), bookFile.size(), (int) book
				.getId(), (int) mode, newState, refState);
	}

	/**
	 * The list must hold at least two entries and appVersion must be non-null; otherwise nothing
	 * is saved and false is returned.
	 */
	public boolean exportBookPageInfoList(Book book, long mode,
			ArrayList bookPageInfoList, int version, String appVersion) {
		if (book == null || (mode != 1 && mode != 0)
				|| bookPageInfoList == null || bookPageInfoList.size() <= 1
				|| appVersion == null) {
			Log
					.e(
							"wowReader.Library",
							"exportBookPageInfoList: book == null || ( mode != 1 && mode != 0 ) || bookPageInfoList == null || bookPageInfoList.size() <= 1");
			return false;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"exportBookPageInfoList: file == null");
			return false;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"exportBookPageInfoList: bookFile == null || bookFile.isDirectory()");
			return false;
		}

		BookPageCache bookPageCache = BookPageCache.getInstance();
		if (!bookFile.getExtension().equalsIgnoreCase("lts")) {
			return bookPageCache
					.savePageInfoList(bookFile.getCacheKey(), bookFile.size(),
							(int) book.getId(), (int) mode, bookPageInfoList,
							version, appVersion);
		}

		return bookPageCache.savePageInfoList(book.getFileName(),
				bookFile.size(), (int) book.getId(), (int) mode, bookPageInfoList,
				version, appVersion);
	}

	public void setShowBooks(boolean showTitles) {
		this.showBooks = showTitles;
	}

	/**
	 * Bit flags: REMOVE_FROM_LIBRARY_AND_DISK (3) is REMOVE_FROM_LIBRARY (1) combined with
	 * REMOVE_FROM_DISK (2).
	 */
	public static final int REMOVE_DONT_REMOVE = 0;
	public static final int REMOVE_FROM_LIBRARY = 1;
	public static final int REMOVE_FROM_DISK = 2;
	public static final int REMOVE_FROM_LIBRARY_AND_DISK = 3;

	private static final String TAG = "wowReader.Library";

	public static final int OPEN_BOOK_MODE_FROM_UNKNOWN = 0;
	public static final int OPEN_BOOK_MODE_FROM_BOOKSHELF = 1;
	public static final int OPEN_BOOK_MODE_FROM_INTERNAL_WOWSEARCH = 2;
	public static final int OPEN_BOOK_MODE_FROM_EXTERNAL_APP = 3;
	public static final int OPEN_BOOK_MODE_FROM_INTERNAL_READ = 4;
	public static final int OPEN_BOOK_MODE_FROM_RAI = 5;

	/**
	 * Returns the shared recentBooks list after making sure allBooks has been built and reordered.
	 */
	public synchronized BookList getRecentBooks(boolean rebuild) {

		if (rebuild) {
			setNeedsRebuild(true);
		}
		Log.v(TAG, "recentBooks:rebuild?[" + isNeedsRebuild() + "]");
		// Read before synchronize() because synchronize() clears the flag. After a fresh build,
		// recentBooks was just loaded by build, so it is not reloaded; otherwise it is reloaded
		// from the database.
		boolean recentBooksRebuild = isNeedsRebuild();
		synchronize();
		if (!recentBooksRebuild) {
			updateBooks(true);
		} else {
			Log.v(TAG, "Sort allBooks!");
			sortAllBooks();
			updateBooks(false);
		}
		Log.v(TAG, "end recentBooks");
		return recentBooks;
	}

	/**
	 * Always reloads the recent books, moves them to the front and rebuilds the letter index from
	 * the resulting order; the list returned is allBooks itself.
	 */
	public synchronized LinkedList getAllBooks(boolean rebuild) {

		if (rebuild) {
			setNeedsRebuild(true);
		}
		Log.v(TAG, "allBooks![" + isNeedsRebuild() + "]");
		boolean needsRebuild = isNeedsRebuild();
		synchronize();
		if (needsRebuild) {
			Log.v(TAG, "allBooks! sort it!");
			sortAllBooks();
		}
		updateBooks(true);
		Log.v(TAG, "end get all books!");
		buildIndex(allBooks);
		return allBooks;
	}

	/**
	 * Holds the saved shelf order as book paths separated by newlines.
	 */
	private final StringOption bookOrderOption = new StringOption("Library", "BookOrder", "");

	/** Keeps the shelf's order after a drag: the books' paths, read back by sortAllBooks. */
	public void saveBookOrder(List books) {
		final StringBuilder paths = new StringBuilder();
		for (Object book : books) {
			// Each path ends in a newline; String.split drops trailing empty strings, so
			// sortAllBooks does not see an extra entry.
			paths.append(((Book) book).file.getPath()).append('\n');
		}
		bookOrderOption.setValue(paths.toString());
	}

	/** Name order, then the kept drag order; books it does not name (new ones) stay in front. */
	private void sortAllBooks() {
		Collections.sort(allBooks, new SortComparator(1));
		final List order = Arrays.asList(bookOrderOption.getValue().split("\n"));
		// Sorts by each book's position in the saved order; unlisted paths give -1 and so come
		// first. Collections.sort is stable, so books with equal positions keep the name order of
		// the first sort. With order [B, A] and books A, B and new C the result is C, B, A.
		Collections.sort(allBooks, new Comparator() {
			public int compare(Object lhs, Object rhs) {
				return order.indexOf(((Book) lhs).file.getPath()) - order.indexOf(((Book) rhs).file.getPath());
			}
		});
	}

	/**
	 * With rebuild set, reloads recentBooks from the stored ids first. Recent books are then
	 * removed from allBooks and re-added at the front in reverse, which keeps the recent order:
	 * recents [R1, R2] and allBooks [X, R2, Y, R1] become [X, Y], then [R2, X, Y], then [R1, R2,
	 * X, Y]. A recent book that was not in allBooks is still added.
	 */
	public synchronized void updateBooks(boolean rebuild) {
		Log.v(TAG, "UpdateBooks[" + rebuild + "]");
		if (rebuild) {
			recentBooks.clear();
			final List ids = BooksDatabase.getInstance()
					.loadRecentBookIds();
			for (long id : (List<Long>) ids) {
				final Book b = BooksDatabase.getInstance().loadBook(id);
				if (b == null || b.file == null) {
					continue;
				}
				final DiskFile file = b.file.getPhysicalFile();
				if (file != null && file.exists()) {
					recentBooks.addBook(b, true);
				}
			}
		}
		if (recentBooks != null && recentBooks.hasChildren()) {
			final List recentItems = recentBooks.items();
			for (int n = 0; n < recentItems.size(); ++n) {
				final Book book = ((BookListItem) recentItems.get(n)).book;
				try {
					allBooks.remove(book);
				} catch (Exception e) {
					Log.e(TAG, "remove failed[" + e.getMessage() + "]");
				}
			}
			for (int n = recentItems.size() - 1; n >= 0; --n) {
				final Book book = ((BookListItem) recentItems.get(n)).book;
				// Books loaded straight from the database did not pass through restoreBook, so
				// their pinyin key may still be unset.
				if (book.getPinyinKey() == null) {
					book.setPinyinKey(getPinyinKey(book.file.getShortName()));
				}
				allBooks.addFirst(book);
			}
		}
	}

	/**
	 * Mode 1 orders short names with a Chinese-locale Collator. Mode 2 puts larger files first and
	 * orders two directories by name. Any other mode, and a size tie in mode 2, falls through to a
	 * case-insensitive name comparison. Books without a file sort before books with one.
	 */
	public static class SortComparator implements Comparator {

		public SortComparator(final int mode) {
			sortMode = mode;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			final BaseFile f0 = ((Book) lhs).file;
			final BaseFile f1 = ((Book) rhs).file;

			if (f0 == null && f1 == null) {
				return 0;
			}
			if (f0 != null && f1 == null) {
				return 1;
			}
			if (f0 == null && f1 != null) {
				return -1;
			}

			final String path0 = f0.getShortName();
			final String path1 = f1.getShortName();

			switch (sortMode) {
			case 1: {
				String[] orderStrs = { path0, path1 };
				// Sorting the pair with the collator shows which name comes first: for "b.txt"
				// against "a.txt" the sorted array is [a.txt, b.txt], so path0 is second and 1 is
				// returned.
				Arrays.sort(orderStrs, Collator.getInstance(Locale.CHINA));
				if (path0.equals(path1)) {
					return 0;
				} else if (orderStrs[0].equals(f0.getShortName())) {
					return -1;
				} else if (orderStrs[1].equals(f0.getShortName())) {
					return 1;
				} else {
					return 0;
				}
			}
			case 2: {
				if (f0.isDirectory() && f1.isDirectory()) {
					return path0.compareToIgnoreCase(path1);
				}
				// Sizes are boxed as Long; the comparisons below unbox them, so they compare
				// values.
				final Long e0 = f0.size();
				final Long e1 = f1.size();
				if (e0 > e1) {
					return -1;
				} else if (e0 < e1) {
					return 1;
				}
			}
			}

			return path0.compareToIgnoreCase(path1);
		}

		int sortMode = 0;
	}

	/**
	 * The next synchronize(), including the one inside getAllBooks or getRecentBooks, will clear
	 * and rebuild every list.
	 */
	public void setNeedsRebuild(boolean rebuild) {
		needsRebuild = rebuild;
	}

	public void setSyncing(boolean value) {
		this.syncing = value;
	}

	public void setForceQuit(boolean value) {
		Log.v(TAG, "setForceQuitFlag[" + value + "]");
		this.forceQuit = value;
	}

	public void setOpenPdf(boolean value) {
		Log.v(TAG, "setOpenPdfFlag[" + value + "]");
		this.openPdf = value;
	}

	public void setFileInfoLoaded(boolean value) {
		this.fileInfoLoaded = value;
	}

	public void setInitialized(boolean value) {
		this.initialized = value;
	}

	public void setBookState(final Book book, int state) {
		final BooksDatabase db = BooksDatabase.getInstance();
		db.setBookState(book.getId(), state);
	}

	/**
	 * Same checks and key choice as exportBookPageInfoList, but the list goes to the temp
	 * page-info store.
	 */
	public boolean exportTempBookPageInfoList(Book book, long mode,
			ArrayList bookPageInfoList, int version, String appVersion) {
		if (book == null || (mode != 1 && mode != 0)
				|| bookPageInfoList == null || bookPageInfoList.size() <= 1
				|| appVersion == null) {
			Log
					.e(
							"wowReader.Library",
							"exportTempBookPageInfoList: book == null || ( mode != 1 && mode != 0 ) || bookPageInfoList == null || bookPageInfoList.size() <= 1");
			return false;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"exportTempBookPageInfoList: file == null");
			return false;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"exportTempBookPageInfoList: bookFile == null || bookFile.isDirectory()");
			return false;
		}

		BookPageCache bookPageCache = BookPageCache.getInstance();
		if (!bookFile.getExtension().equalsIgnoreCase("lts")) {
			return bookPageCache.saveTempPageInfoList(bookFile.getCacheKey(), bookFile
					.size(), (int) book.getId(), (int) mode, bookPageInfoList,
					version, appVersion);
		}

		return bookPageCache.saveTempPageInfoList(book.getFileName(),
				bookFile.size(), (int) book.getId(), (int) mode, bookPageInfoList,
				version, appVersion);
	}

	public void setBookDir(final String bookDir) {
		this.bookDir = bookDir;
	}

	public void setOtherDir(final String otherDir) {
		this.otherDir = otherDir;
	}

	/**
	 * Lowercases the pattern and collects every book that Book.matches accepts, then sorts the
	 * results. A null pattern leaves them empty. The same searchResults object is cleared and
	 * returned on every call.
	 */
	public BookList searchBooks(String pattern) {
		synchronize();
		searchResults.clear();
		if (pattern != null) {
			pattern = pattern.toLowerCase();
			for (Book book : (LinkedList<Book>) allBooks) {
				if (book.matches(pattern)) {
					searchResults.addBook(book, true);
				}
			}
			searchResults.sort();
		}
		return searchResults;
	}

	/**
	 * Multiplies available blocks by block size as longs, so 1000 blocks of 4096 bytes give
	 * 4,096,000 bytes. Any exception, such as for a path StatFs cannot read, gives 0.
	 */
	public long getAvailableDiskSpace(String path) {
		try {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} catch (Exception e) {
			Log.w(TAG, "Encouterred exception when checking available disk space!");
			return 0;
		}
	}

	/**
	 * Maps the first character to a bucket index, so "c" gives 2, and returns the live bucket.
	 * Uppercase and other characters fall outside the range and get a new empty list, as does any
	 * letter before buildIndex has created the buckets.
	 */
	public synchronized LinkedList getBooksForLetter(String letter) {

		if (letter == null || letter.trim().equalsIgnoreCase("")) {
			return new LinkedList();
		}
		int letterInt = letter.charAt(0) - 'a';
		if ((letterInt > MAX_LETTER_NUM) || (letterInt < 0)
				|| letterInt >= letterBuckets.size()) {
			return new LinkedList();
		}

		return (LinkedList) letterBuckets.get(letterInt);
	}

	/**
	 * Also true once a build has failed, so callers polling this method do not wait forever.
	 */
	public boolean isStateReached(int state) {
		return initState >= state || initFailed;
	}

	/**
	 * The state is checked again under the lock so a notifyAll from synchronize between the check
	 * and wait() is not missed. An interrupt only makes the loop check again. This method never
	 * starts a build itself.
	 */
	public void waitForState(int state) {
		while (initState < state && !initFailed) {
			synchronized (this) {
				if (initState < state && !initFailed) {
					try {
						wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}

	public void setOpenMode(int openMode) {
		this.openMode = openMode;
	}

	/**
	 * Non-"ltb" books have their page info deleted under their cache key. For an "ltb" book whose
	 * folder name contains its name, page info is deleted for each "lts" file in the folder under
	 * the key "<folder name>_<lts name>", for example "Set_ch1".
	 */
	public void deleteBookPageCacheFile(final Book book, long mode) {
		if (book == null || (mode != 1 && mode != 0)) {
			Log
					.e(
							"wowReader.Library",
							"deleteBookPageCacheFile: book == null || ( mode != 1 && mode != 0");
			return;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"deleteBookPageCacheFile: file == null");
			return;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"deleteBookPageCacheFile: bookFile == null || bookFile.isDirectory()");
			return;
		}

		BookPageCache bookPageCache = BookPageCache.getInstance();
		if (!bookFile.getExtension().equalsIgnoreCase("ltb")) {
			bookPageCache.deletePageInfo(bookFile.getCacheKey(), (int) mode);
		} else {
			BaseFile folder = bookFile.getParent();
			String fileName = bookFile.getNameWithoutExtension();
			if (folder != null && folder.isDirectory()
					&& folder.getShortName().contains(fileName)) {
				List listFiles = folder.children();
				for (int i = 0; i < listFiles.size(); i++) {
					BaseFile b = (BaseFile) listFiles
							.get(i);
					if (b == null)
						continue;
					DiskFile f = b.getPhysicalFile();
					if (f != null && !f.isDirectory()
							&& f.getExtension().equalsIgnoreCase("lts")) {
						String bookFilePattern = f.getNameWithoutExtension();
						Log.v("wowReader.Library", folder.getShortName() + "_"
								+ bookFilePattern);
						bookPageCache.deletePageInfo(folder.getShortName() + "_"
								+ bookFilePattern, (int) mode);
					}
				}
			}
		}
	}

	/**
	 * Returns the shared prefixMatches list, which is cleared on the next call. Titles are matched
	 * case-sensitively: first those starting with the pattern, then those only containing it.
	 */
	public synchronized LinkedList getBooksMatching(final String pattern) {

		prefixMatches.clear();

		for (int n = 0; n < allBooks.size(); ++n) {
			final Book book = (Book) allBooks.get(n);
			final String title = book.file.getShortName();
			if (title != null && title.startsWith(pattern)) {
				prefixMatches.add(book);
			}
		}

		for (int n = 0; n < allBooks.size(); ++n) {
			final Book book = (Book) allBooks.get(n);
			final String title = book.file.getShortName();
			if (title != null && !title.startsWith(pattern)
					&& title.contains(pattern)) {
				prefixMatches.addLast(book);
			}
		}

		if (!pattern.matches(LETTER_REGEX)) {
			Log.v(TAG, " not match[" + pattern + "]");
			return prefixMatches;
		} else {
			Log.v(TAG, "match[" + pattern + "]");

			// For an all-letter pattern getPinyinKey just lowercases it, so "SG" becomes "sg" and
			// matches the key "sgyy" of "三国演义".
			final String ppattern = getPinyinKey(pattern.toString());

			titleMatches.clear();
			containsMatches.clear();

			for (int n = 0; n < allBooks.size(); ++n) {
				final Book book = (Book) allBooks.get(n);
				final String title = book.file.getShortName();
				// Books already matched on the title are skipped here, so no book appears twice in
				// the result.
				if (title != null && !title.startsWith(pattern)
						&& !title.contains(pattern)) {
					final String bookKey = book.getPinyinKey();
					if (bookKey == null || bookKey.trim().equalsIgnoreCase("")) {
						continue;
					}
					// Books whose key does not start with a letter from a to z never take part in
					// pinyin matching.
					final int keyChar = bookKey.charAt(0) - 'a';
					if ((keyChar >= MAX_LETTER_NUM) || (keyChar < 0)) {
						continue;
					}

					if (bookKey.startsWith(ppattern)) {
						titleMatches.add(book);
					} else {
						if (bookKey.contains(ppattern)) {
							containsMatches.add(book);
						}
					}
				}
			}
			// Keys starting with the pinyin pattern come before keys merely containing it; both
			// come after the direct title matches.
			prefixMatches.addAll(titleMatches);
			prefixMatches.addAll(containsMatches);

			titleMatches.clear();
			containsMatches.clear();
			return prefixMatches;
		}
	}

	/**
	 * Reused across getBooksMatching calls; titleMatches and containsMatches are emptied again
	 * before each return.
	 */
	private final LinkedList prefixMatches = new LinkedList();
	private final LinkedList titleMatches = new LinkedList();
	private final LinkedList containsMatches = new LinkedList();

	private boolean syncing = false;
	private int openMode = OPEN_BOOK_MODE_FROM_UNKNOWN;

	/**
	 * Pending paths form a plain list: duplicates are kept, and removePendingPath removes one
	 * occurrence.
	 */
	public void addPendingPath(String path) {
		this.pendingPaths.add(path);
	}

	public void removePendingPath(String path) {
		this.pendingPaths.remove(path);
	}

	private List pendingPaths = new ArrayList();

	/** Ids of the books added one by one (imported or downloaded) since the library started. */
	private final HashSet newBookIds = new HashSet();

	/**
	 * Returns the live set, so callers see later insertions and can change it.
	 */
	public Set getNewBookIds() {
		return newBookIds;
	}

	/** Serial books are checked for new chapters at the next shelf start, not after 12 hours. */
	private boolean checkUpdatesNow = false;

	public boolean isCheckUpdatesNow() {
		return checkUpdatesNow;
	}

	public void setCheckUpdatesNow(boolean value) {
		checkUpdatesNow = value;
	}

	/** Cleared to stop a running download of the update. */
	private volatile boolean downloadAllowed = true;

	public boolean isDownloadAllowed() {
		return downloadAllowed;
	}

	public void setDownloadAllowed(boolean value) {
		downloadAllowed = value;
	}

	private boolean forceQuit = false;
	private boolean openPdf = false;

	/**
	 * Empties the book lists but leaves the letter index, letterBuckets, newBookIds and
	 * latestBooks untouched; synchronize calls it before each build.
	 */
	public void clear() {
		Log.v(TAG, "begin clear!!");
		allBooks.clear();
		fileBooks.clear();
		pathBooks.clear();
		recentBooks.clear();
		searchResults.clear();
		localBooks.clear();
		titleBooks.clear();
		favoriteBooks.clear();
		Log.v(TAG, "end clear");
	}

	/**
	 * Same folder and key rules as deleteBookPageCacheFile, applied to the temp page-info store.
	 */
	public void deleteTempBookPageCacheFile(final Book book, long mode) {
		if (book == null || (mode != 1 && mode != 0)) {
			Log
					.e(
							"wowReader.Library",
							"deleteTempBookPageCacheFile: book == null || ( mode != 1 && mode != 0");
			return;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"deleteTempBookPageCacheFile: file == null");
			return;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"deleteTempBookPageCacheFile: bookFile == null || bookFile.isDirectory()");
			return;
		}

		BookPageCache bookPageCache = BookPageCache.getInstance();
		if (!bookFile.getExtension().equalsIgnoreCase("ltb")) {
			bookPageCache.deleteTempPageInfo(bookFile.getCacheKey(), (int) mode);
		} else {
			BaseFile folder = bookFile
					.getParent();
			String fileName = bookFile.getNameWithoutExtension();
			if (folder != null && folder.isDirectory()
					&& folder.getShortName().contains(fileName)) {
				List listFiles = folder.children();
				for (int i = 0; i < listFiles.size(); i++) {
					BaseFile b = (BaseFile) listFiles
							.get(i);
					if (b == null)
						continue;
					DiskFile f = b.getPhysicalFile();
					if (f != null && !f.isDirectory()
							&& f.getExtension().equalsIgnoreCase("lts")) {
						String bookFilePattern = f.getNameWithoutExtension();
						bookPageCache.deleteTempPageInfo(folder.getShortName() + "_"
								+ bookFilePattern, (int) mode);
					}
				}
			}
		}
	}

	/**
	 * Returns null for invalid input or when the book has no regular physical file. "lts" files
	 * are looked up by book.getFileName() and all others by their cache key.
	 */
	public ArrayList importBookPageInfoList(final Book book, long mode) {
		if (book == null || (mode != 1 && mode != 0)) {
			Log
					.e(
							"wowReader.Library",
							"importBookPageInfoList: book == null || ( mode != 1 && mode != 0");
			return null;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"importBookPageInfoList: file == null");
			return null;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"importBookPageInfoList: bookFile == null || bookFile.isDirectory()");
			return null;
		}

		BookPageCache bookPageCache = BookPageCache.getInstance();
		if (!bookFile.getExtension().equalsIgnoreCase("lts")) {
			return bookPageCache.loadPageInfoList(bookFile.getCacheKey(), bookFile.size(),
					(int) book.getId(), (int) mode);
		}

		return bookPageCache.loadPageInfoList(book.getFileName(), bookFile.size(),
				(int) book.getId(), (int) mode);
	}

	/**
	 * Same checks and key choice as importBookPageInfoList, read from the temp store.
	 */
	public ArrayList importTempBookPageInfoList(final Book book, long mode) {
		if (book == null || (mode != 1 && mode != 0)) {
			Log
					.e(
							"wowReader.Library",
							"importTempBookPageInfoList: book == null || ( mode != 1 && mode != 0");
			return null;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"importTempBookPageInfoList: file == null");
			return null;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"importTempBookPageInfoList: bookFile == null || bookFile.isDirectory()");
			return null;
		}

		BookPageCache bookPageCache = BookPageCache.getInstance();
		if (!bookFile.getExtension().equalsIgnoreCase("lts")) {
			return bookPageCache.loadTempPageInfoList(bookFile.getCacheKey(), bookFile.size(),
					(int) book.getId(), (int) mode);
		}

		return bookPageCache.loadTempPageInfoList(book.getFileName(), bookFile.size(),
				(int) book.getId(), (int) mode);
	}

	/**
	 * getBookForFile saves the book before it is added. A book already in allBooks, compared with
	 * equals, is left alone. New books go to the front and into newBookIds but not into
	 * localBooks. The letter index changes only on the next getAllBooks.
	 */
	public synchronized void insertOneBook(final String filePath,
			boolean updateBooks) {
		final BaseFile bookFile = BaseFile
				.byPath(filePath);
		final Book book = getBookForFile(bookFile);
		if (book != null && allBooks.indexOf(book) < 0) {
			allBooks.addFirst(book);
			newBookIds.add(Long.valueOf(book.getId()));
			if (updateBooks) {
				updateBooks(true);
			}
		}
		Log.v(TAG, "end insertOneBook![" + allBooks.size() + "]");
	}

	public boolean isFileInfoLoaded() {
		return fileInfoLoaded;
	}

	public List getPendingPaths() {
		return pendingPaths;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns 0 both for invalid input and for a book without a regular physical file.
	 */
	public int getBookPageInfoState(final Book book, long mode) {
		if (book == null || (mode != 1 && mode != 0)) {
			Log
					.e(
							"wowReader.Library",
							"getBookPageInfoState: book == null || ( mode != 1 && mode != 0 )");
			return 0;
		}

		BaseFile file = book.file;

		if (file == null) {
			Log.e("wowReader.Library",
					"getBookPageInfoState: file == null");
			return 0;
		}

		DiskFile bookFile = file.getPhysicalFile();
		if (bookFile == null || bookFile.isDirectory()) {
			Log
					.e(
							"wowReader.Library",
							"getBookPageInfoState: bookFile == null || bookFile.isDirectory()");
			return 0;
		}

		BookPageCache bookPageCache = BookPageCache.getInstance();
		if (!bookFile.getExtension().equalsIgnoreCase("lts")) {
			return bookPageCache.getPageInfoState(bookFile.getCacheKey(), bookFile
					.size(), (int) book.getId(), (int) mode);
		}

		return bookPageCache.getPageInfoState(book.getFileName(), bookFile.size(),
				(int) book.getId(), (int) mode);
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public boolean isFavorite(final Book book) {
		synchronize();
		return favoriteBooks.containsBook(book);
	}

	/**
	 * Adds a book only once, keeps favoriteBooks sorted and records the id in the database.
	 */
	public void addFavorite(final Book book) {
		synchronize();
		if (!favoriteBooks.containsBook(book)) {
			favoriteBooks.addBook(book, true);
			favoriteBooks.sort();
			final BooksDatabase db = BooksDatabase
					.getInstance();
			db.addToFavorites(book.getId());
		}
	}

	public void removeFavorite(final Book book) {
		synchronize();
		if (favoriteBooks.removeBook(book)) {
			final BooksDatabase db = BooksDatabase
					.getInstance();
			db.removeFromFavorites(book.getId());
		}
	}

	public String getBookDir() {
		return bookDir;
	}

	public LinkedList getLetterTitles() {
		return letterTitles;
	}

	public LinkedList getSectionBooks() {
		return sectionBooks;
	}

	public Map getLetterIndex() {
		return letterIndex;
	}

	public String getOtherDir() {
		return otherDir;
	}

	public boolean isShowBooks() {
		return showBooks;
	}

	/**
	 * Looks for a help book for the default locale, for example "data/help/MiniHelp.zh_CN.epub",
	 * and falls back to the en_US file when that resource does not exist.
	 */
	public ResourceFile getHelpBook() {
		final Locale locale = Locale.getDefault();

		ResourceFile file = ResourceFile
				.createResourceFile("data/help/MiniHelp." + locale.getLanguage() + "_"
						+ locale.getCountry() + ".epub");
		if (!file.exists()) {
			file = ResourceFile
					.createResourceFile("data/help/MiniHelp.en_US.epub");
		}
		return file;
	}

	/**
	 * Books that addSavedBooks restored from saved records; getBookStatusFlags reports membership
	 * as bit 1.
	 */
	private final HashSet localBooks = new HashSet();
	private final BookList fileBooks = new BookListImpl();
	private final BookList titleBooks = new BookListImpl();
	private final BookList pathBooks = new BookListImpl();
	private final BookList favoriteBooks = new BookListImpl();
	private boolean fileInfoLoaded;

	/**
	 * Bit 1 marks a book in localBooks and bit 2 a book with its own folder, so a book that is
	 * both gives 3.
	 */
	public int getBookStatusFlags(final Book book) {
		synchronize();
		int flags = 0;
		if (localBooks.contains(book)) {
			flags |= 1;
		}
		if (hasOwnFolder(book)) {
			flags |= 2;
		}
		return flags;
	}

	/**
	 * Runs at most once per rebuild request. The lists are cleared first because build() only
	 * appends to them. needsRebuild is cleared even when build() throws, so a failed build is not
	 * retried until setNeedsRebuild(true) is called again. Either way waitForState is woken, with
	 * initFailed set while the build has not reached STATE_FULLY_INITIALIZED.
	 */
	public synchronized void synchronize() {
		if (isNeedsRebuild()) {
			Log.v(TAG, "begin synchronize!!");
			clear();
			try {
				build();
			} catch (Exception e) {
				Log.e(TAG, "exception in build()[" + e + "]");
			}
			initFailed = initState < STATE_FULLY_INITIALIZED;
			notifyAll();
			setNeedsRebuild(false);
			Log.v(TAG, "end synchronize!!");
		}
	}

	/**
	 * Like getTitleBooks and getPathBooks, it builds the catalog first if needed and returns the
	 * live list.
	 */
	public BookList getFileBooks() {
		synchronize();
		return fileBooks;
	}

	public BookList getTitleBooks() {
		synchronize();
		return titleBooks;
	}

	public BookList getPathBooks() {
		synchronize();
		return pathBooks;
	}

	/**
	 * Reloads the recent list the same way updateBooks(true) does, but neither runs synchronize()
	 * nor reorders allBooks.
	 */
	public synchronized BookList refreshRecentBooks() {
		recentBooks.clear();
		final List ids = BooksDatabase.getInstance()
				.loadRecentBookIds();
		for (long id : (List<Long>) ids) {
			final Book b = BooksDatabase.getInstance().loadBook(id);
			if (b == null || b.file == null) {
				continue;
			}
			final DiskFile file = b.file.getPhysicalFile();
			if (file != null && file.exists()) {
				recentBooks.addBook(b, true);
			}
		}
		return recentBooks;
	}

	public BookList getFavoriteBooks() {
		// Does not call synchronize(); it returns once some other call's build has finished or
		// failed.
		waitForState( STATE_FULLY_INITIALIZED );
		return favoriteBooks;
	}

	public BookList getSearchResults() {
		return searchResults;
	}

	/**
	 * Removes each id from a second load of the same list, which leaves the stored list empty
	 * before it is saved. The in-memory recentBooks list is not cleared.
	 */
	public void clearRecentBooks() {
		final BooksDatabase db = BooksDatabase
				.getInstance();
		final List ids = db.loadRecentBookIds();
		for (long id : (List<Long>) db.loadRecentBookIds())
			ids.remove(Long.valueOf(id));
		db.saveRecentBookIds(ids);
	}

	public boolean isNeedsRebuild() {
		return needsRebuild;
	}

	/**
	 * Always returns 0; BooksDatabase.compact() does the work.
	 */
	public int compactDatabase() {
		BooksDatabase.getInstance().compact();
		return 0;
	}

	public boolean isSyncing() {
		return syncing;
	}

	public void setCurrentBook(Book book) {
		Library.currentBook = book;
	}

	public Book getCurrentBook() {
		return Library.currentBook;
	}

	public int getOpenMode() {
		return this.openMode;
	}

	public boolean isForceQuit() {
		Log.v(TAG, "getForceQuitFlag[" + forceQuit + "]");
		return this.forceQuit;
	}

	public boolean isOpenPdf() {
		Log.v(TAG, "getOpenPdfFlag[" + openPdf + "]");
		return this.openPdf;
	}

	private final BookList latestBooks = new BookListImpl();

	/**
	 * Loads the same recent ids into a separate list, so recentBooks is left as it is.
	 */
	public BookList getLatestBooks() {
		latestBooks.clear();
		final List ids = BooksDatabase.getInstance()
				.loadRecentBookIds();
		for (long id : (List<Long>) ids) {
			final Book b = BooksDatabase.getInstance().loadBook(id);
			if (b == null || b.file == null) {
				continue;
			}
			final DiskFile file = b.file.getPhysicalFile();
			if (file != null && file.exists()) {
				latestBooks.addBook(b, true);
			}
		}
		return latestBooks;
	}

	private List bookEntries = new ArrayList();

	/**
	 * The list returned by the previous call is emptied before the field is replaced with a
	 * freshly loaded one.
	 */
	public List getBookEntries() {
		bookEntries.clear();
		bookEntries = BooksDatabase.getInstance().loadBookEntries();
		return bookEntries;
	}

	/**
	 * For a book whose getFileName() is "abc", deletes "abc.cache.header" and then "0.abc.cache",
	 * "1.abc.cache" and so on in the cache directory, stopping at the first missing block.
	 */
	public void deleteBookCacheFile(final Book book) {
		String bookFilePattern = book.getFileName();
		String cachePatternName = "." + bookFilePattern + ".cache";

		String headerSuffix = ".cache.header".intern();
		File headerFile = new File(AppPaths.getCacheDirectory()
				+ "/" + book.getFileName() + headerSuffix);
		if (headerFile.exists() && !headerFile.isDirectory()) {
			headerFile.delete();
		}

		for (int i = 0; i < MAX_NUM_BLOCKS; i++) {
			File cacheFile = new File(AppPaths.getCacheDirectory()
					+ "/" + i + cachePatternName);
			if (cacheFile.exists() && !cacheFile.isDirectory()) {
				cacheFile.delete();
			} else {
				break;
			}
		}
	}

	/**
	 * Upper bound on the numbered cache blocks probed when deleting cache files.
	 */
	public static final int MAX_NUM_BLOCKS = 512;
}
