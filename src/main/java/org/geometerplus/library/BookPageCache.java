/*
 * Stores each book's page boundaries in binary cache files, so pages need not be formatted again.
 * Each page is a pair of begin and end TextPositions. There is one file per book path and cache
 * type (0 or 1) under a hidden directory, plus a parallel ".tmp" file kept by the temp methods.
 * The save methods write a header describing the book, screen size, font size and font family,
 * then one fixed-size record per page. The load methods reject a file whose header differs from
 * the current book, display or text style, then read records until end of file and check the
 * count. getPageInfoState checks the header alone. All methods share one lazily created instance,
 * and most are synchronized on it.
 */
package org.geometerplus.library;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.app.AppPaths;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.text.model.TextPosition;
import org.geometerplus.zlibrary.text.view.style.TextStyleCollection;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;
import org.geometerplus.zlibrary.ui.android.view.PageFormattingTask;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;
import com.syvorio.wowreader.update.Pair;

public class BookPageCache {
	private static final String TAG = "wowReader.BookPageFormatting";
	/**
	 * Added after a '.' to a regular cache file name to form the temporary file name, e.g.
	 * ".book.epub.1.tmp".
	 */
	private static String tempSuffix = "tmp";

	public boolean hasPageInfo(String ebook_path, long timestamp,
			int book_id, int screen_orientation, int cache_type, int fontsize_id) {
		return false;
	}
	
	/**
	 * Writes the pages from index 1 upward of bookPageInfoList. Index 0 is the placeholder slot
	 * that the loaders also create. Returns false on bad arguments, a directory failure, a null
	 * entry or an I/O exception.
	 */
	public synchronized  boolean savePageInfoList(String ebook_path, long timestamp,
			int book_id, int screen_orientation, ArrayList<Pair> bookPageInfoList,int fontsize_id, 
			String fontType) {
		boolean rtn = true;
		
		// A list of size 0 or 1 holds no real pages, so nothing is written and the existing file
		// is left untouched.
		if (ebook_path == null || book_id < 0 || timestamp <= 0
				|| (screen_orientation != 1 && screen_orientation != 0)
				|| bookPageInfoList == null || bookPageInfoList.size() <= 1
				|| fontType == null) {
			return false;
		}

		try {
			File bookPageInfoPath = new File(cacheDirectory);

			// mkdir creates only the last directory level, and a false result (including "already
			// exists") is only logged. A missing parent surfaces later as an exception when the
			// file is opened.
			if (bookPageInfoPath.mkdir()) {
				Log.i(TAG, "Create book page cache list path successfully");
			} else {
				Log.i(TAG, "Book page cache list path already exsits");
			}
		} catch (java.lang.Exception e2) {
			Log.e(TAG, "Cannot create/get Book page cache path!");
			return false;
		}

		DataOutputStream out = null;
		Log.v(TAG, "Exported book page font size[" + fontsize_id + "]");
		try {

			// The path is used as is in the name: orientation 1 and path "book.epub" give
			// cacheDirectory + "/.book.epub.1". An existing file is truncated by the stream.
			FileOutputStream fop = new FileOutputStream(cacheDirectory + "/."
					+  ebook_path + "." + screen_orientation);
			out = new DataOutputStream(new BufferedOutputStream(fop));

			// Stored with the longer side as width, so the readers' size check does not depend on
			// the current rotation.
			PageSize ps = getScreenSize();
			
			// Header: path, timestamp, book id, cache type, page count, font size, 1, 10, screen size, font type
			out.writeUTF(ebook_path);
			out.writeLong(timestamp - 0);
		    out.writeInt(book_id);
			out.writeInt(screen_orientation);
			// The count excludes the placeholder slot: a list of size 251 records 250 pages.
			out.writeInt(bookPageInfoList.size() - 1);
			out.writeInt(fontsize_id);
			// Both loaders and getPageInfoState reject the file unless these two constants read
			// back as 1 and 10.
			out.writeInt(1);
			out.writeInt(10);
			out.writeInt(ps.width);
			out.writeInt(ps.height);
			Log.v(TAG, "exportBookPageInfoList:font type[" + fontType + "]");
			out.writeUTF(fontType);

			int index = 1;
			for (index = 1; index < bookPageInfoList.size(); index++) {
				Pair page_pos = bookPageInfoList.get(index);
				// Breaking here still closes the file with the records written so far. Its header
				// count then exceeds its records, so the loaders' end-of-file count check returns
				// null.
				if (page_pos == null) {
					rtn = false;
					break;
				}
				TextPosition begin_pos = page_pos.getFirst();
				TextPosition end_pos = page_pos.getSecond();
				if (begin_pos == null || end_pos == null) {
					rtn = false;
					break;
				}
				
				final int b_paragraph = begin_pos.ParagraphIndex;
				final int b_element = begin_pos.ElementIndex;
				final int b_char = begin_pos.CharIndex;

				
				final int e_paragraph = end_pos.ParagraphIndex;
				final int e_element = end_pos.ElementIndex;
				final int e_char = end_pos.CharIndex;
			
				

				out.writeInt(index);
				out.writeInt(b_paragraph);
				out.writeInt(b_element);
				out.writeInt(b_char);
				out.writeInt(e_paragraph);
				out.writeInt(e_element);
				out.writeInt(e_char);
				
				// Per-page state, always 1; the loaders accept a record whose index differs only
				// if this is 1.
				out.writeInt(1);
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception happens when export book page list!");
			rtn = false;
		} finally {
			// Flush and close run even after an exception, and their own errors are ignored
			// without changing the returned value.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception ex) {
				}
			}
		}

		return rtn;
	}

	private boolean shouldStopLoading() {
		TextSearchEngine se = (TextSearchEngine) AppHolder.getInstance().getCurrentView();
		if(se != null) {
			return !se.isCancelled();
		}
		return true;
	}

	/**
	 * Rebuilds the list saved by savePageInfoList for the given cache type. The list carries a
	 * placeholder at index 0 and page n at index n. It returns null on any mismatch, read error or
	 * stop request, and sends progress messages to the widget's UI handler while reading.
	 */
	public synchronized ArrayList<Pair> loadPageInfoList(String ebook_path, long timestamp,
			int book_id, int cache_type) {

		// Unlike loadTempPageInfoList, this load refuses to run without a widget, because the
		// widget supplies the progress handler.
		ZLAndroidWidget widget = ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget();

		if (ebook_path == null || book_id < 0 || (timestamp <= 0)
				|| (cache_type != 1 && cache_type != 0) || widget == null) {
			Log.e(TAG,
					"Error:importBookPageInfoList:fileName == null || book_id < 0 ...!");
			return null;
		}
		// Must match the name built in savePageInfoList, with cache_type in place of
		// screen_orientation.
		File bookPageInfoFile = new File(cacheDirectory + "/."
				+  ebook_path + "." + cache_type);

		if (!bookPageInfoFile.exists()) {
			Log.e(TAG, "Error:importBookPageInfoList:!file.exists()!");
			return null;
		}
		if (bookPageInfoFile.isDirectory()) {
			Log.e(TAG, "Error:importBookPageInfoList:file.isDirectory()");
			return null;
		}

		// Index 0 holds a placeholder; pages start at index 1
		ArrayList<Pair> bookPageInfoList = new ArrayList<Pair>();
		TextPosition begin = new TextPosition(0, 0, 0);
		TextPosition end = new TextPosition(0, 0, 0);
		Pair item = new Pair(begin, end);
		bookPageInfoList.add(0, item);

		Handler uiHandler = widget.getUiHandler();
		
		// The stored font size must equal this current base style value, so callers must save that
		// same value as fontsize_id.
		int fontSize = TextStyleCollection.getInstance()
				.getBaseStyle().fontSizeOption.getValue() ;
		
		DataInputStream in = null;
		FileInputStream fop = null;
		try {

			fop = new FileInputStream(bookPageInfoFile);
			in = new DataInputStream(new BufferedInputStream(fop));

			int pageNum = 1;

			PageSize ps = new PageSize();

			PageSize ps_sys = getScreenSize();

			// Fields are read in exactly the order savePageInfoList writes them. A file shorter
			// than its header throws EOFException here, outside the inner handler, so it falls to
			// the general catch and yields null.
			String fontTypeFilepath = in.readUTF();
			long tmpTimestamp = in.readLong();
			
			int tmpFileBookId = in.readInt();
			int tmpScreenOrientation = in.readInt();
			int totalPageNum = in.readInt();
			int fontSizeIndex = in.readInt();
			int descChartOffsetRatio = in.readInt();
			int textAlign = in.readInt();

			ps.width = in.readInt();
			ps.height = in.readInt();
			
			final String fontName = in.readUTF();		

			Log.v(TAG,"importBookPageInfoList: read font type[" + fontName + "]current font type["+TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.getValue() +"]");
			
			// Every header field must match the current state: path (case-insensitive), timestamp,
			// book id, normalized screen size, cache type, a positive page count, the two
			// constants, font size and font family. Otherwise the cache is treated as stale.
			if (book_id != tmpFileBookId
					|| !fontTypeFilepath.equalsIgnoreCase(ebook_path)
					|| timestamp != tmpTimestamp
					|| !ps_sys.equals(ps)
					|| cache_type != tmpScreenOrientation || totalPageNum <= 0
					|| descChartOffsetRatio != 1 || fontSizeIndex != fontSize
					|| textAlign != 10
					|| !fontName.equalsIgnoreCase(TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.getValue())) {
				Log.v(TAG, "importBookPageInfoList:It's not a completed file!["
						+ cacheDirectory + "/." 
						+ ebook_path + "."  + cache_type + "]");
				fop.close();
				in.close();
				bookPageInfoList.clear();
				bookPageInfoList = null;
				return null;
			}
			
			// Progress is reported to the UI about every tenth of the pages
			int loadFinishCountAsOne = totalPageNum / 10;
			// With 250 pages the step is 25, so a message goes out each time pageNum reaches 25,
			// 50, 75 and so on. Fewer than 10 pages gives a step of 0, so every record sends a
			// message.
			int next = loadFinishCountAsOne;

			try {
				while (true) {
					// Loading stops and the list is dropped whenever shouldStopLoading returns true,
					// which includes when no search engine exists.
					if(shouldStopLoading()) {
						PageFormattingTask.quit();
						fop.close();
						in.close();
						bookPageInfoList.clear();
						bookPageInfoList = null;
						return null;
					}
					// Running out of data at the start of a record is the normal end of the list.
					// A record cut off midway also ends here, and its partial fields are dropped.
					int index = in.readInt();
					
					
					final int b_paragraph = in.readInt();
					final int b_element = in.readInt();
					final int b_char = in.readInt();

					
					final int e_paragraph = in.readInt();
					final int e_element = in.readInt();
					final int e_char = in.readInt();
				
					
					int page_state = in.readInt();

					

					// A record is rejected only when its index differs from the expected page
					// number and its state is also not 1.
					if (index != pageNum && page_state != 1) {
						Log.e(TAG, "ERROR,It's not a correct file![" + cacheDirectory + "/."
								+  ebook_path + "."  + cache_type 
								+ "][ pageNum != index && page_state != 1 ?]");
						bookPageInfoList.clear();
						bookPageInfoList = null;
						fop.close();
						in.close();
						return null;
					}
					begin = new TextPosition(b_paragraph,b_element,b_char);
					end = new TextPosition(e_paragraph,e_element,e_char);

					item = new Pair(begin, end);

					// Adding at pageNum keeps each page at the list index equal to its page
					// number.
					bookPageInfoList.add(pageNum, item);
					pageNum++;
					if(uiHandler != null) {
						if(pageNum >= next) {
							next += loadFinishCountAsOne;
							Message msg = Message.obtain();
							msg.what = 0;
							// pageNum has already been advanced past the page just added: with 250
							// pages, loading page 24 makes pageNum 25, giving 25 / 250 * 100 = 10.
							msg.arg1 = (int)((float)pageNum / totalPageNum * 100); 
							uiHandler.sendMessage(msg);
						}
					}
					
				}
			} catch (EOFException e) {
				// End of file marks the end of the page list
				Log.v(TAG, "Book page info loading finished!");
				// The header count must equal the records read; the placeholder is excluded by
				// subtracting 1.
				if (totalPageNum != bookPageInfoList.size() - 1) {
					Log.e(TAG, "ERROR,It's not a correct file![" + cacheDirectory + "/."
							+  ebook_path 
							+ "." + cache_type 
							+ "][totalPageNum != bookPageInfoList.size() - 1]");
					bookPageInfoList.clear();
					bookPageInfoList = null;
				}
			}

		} catch (Exception e) {
			// Any other read failure, including a truncated header, discards the partial list and
			// returns null.
			Log.e(TAG, "Exception happens when import black list");
			bookPageInfoList.clear();
			bookPageInfoList = null;
		} finally {
			try {
				if (fop != null) {
					fop.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception ex2) {
			}

		}

		return bookPageInfoList;
	}
	
	/**
	 * Reads the ".tmp" file written by saveTempPageInfoList using the same header checks and
	 * record format. It needs no widget and sends no progress messages.
	 */
	public synchronized ArrayList<Pair> loadTempPageInfoList(String ebook_path, long timestamp,
			int book_id, int cache_type) {
		
		if (ebook_path == null || book_id < 0 || (timestamp <= 0)
				|| (cache_type != 1 && cache_type != 0)) {
			Log.e(TAG,
					"Error:importBookPageInfoList:fileName == null || book_id < 0 ...!");
			return null;
		}
		File bookPageInfoFile = new File(cacheDirectory + "/."
				+  ebook_path + "." + cache_type + '.' + tempSuffix);

		if (!bookPageInfoFile.exists()) {
			Log.i(TAG, "Temporary page info cache file not exists!");
			return null;
		}
		if (bookPageInfoFile.isDirectory()) {
			Log.i(TAG, "Temporary page info file is a directory!");
			return null;
		}
		
		int currentIndex = 1;

		ArrayList<Pair> bookPageInfoList = new ArrayList<Pair>();
		TextPosition begin = new TextPosition(0, 0, 0);
		TextPosition end = new TextPosition(0, 0, 0);
		Pair item = new Pair(begin, end);
		bookPageInfoList.add(0, item);

		int fontSize = TextStyleCollection.getInstance()
				.getBaseStyle().fontSizeOption.getValue();
		

		DataInputStream in = null;
		FileInputStream fop = null;
		
			int pageNum = 1;

			String fontTypeFilepath = null;
		
			try {
				fop = new FileInputStream(bookPageInfoFile);
				in = new DataInputStream(new BufferedInputStream(fop));

				PageSize ps = new PageSize();

				PageSize ps_sys = getScreenSize();
	
				fontTypeFilepath = in.readUTF();
				long tmpTimestamp = in.readLong();
				
				int tmpFileBookId = in.readInt();
				int tmpScreenOrientation = in.readInt();
				int totalPageNum = in.readInt();
				int fontSizeIndex = in.readInt();
				int descChartOffsetRatio = in.readInt();
				int textAlign = in.readInt();
	
				ps.width = in.readInt();
				ps.height = in.readInt();
				
				final String fontName = in.readUTF();
				
				Log.v(TAG,"importTempBookPageInfoList:font type[" + fontName + "]current font type["+TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.getValue() +"]");
				
				if (book_id != tmpFileBookId
						|| !fontTypeFilepath.equalsIgnoreCase(ebook_path)
						|| timestamp != tmpTimestamp
						|| !ps_sys.equals(ps)
						|| cache_type != tmpScreenOrientation || totalPageNum <= 0
						|| descChartOffsetRatio != 1 || fontSizeIndex != fontSize
						|| textAlign != 10
						|| !fontName.equalsIgnoreCase(TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.getValue())) {
					Log.v(TAG, "The temporary cache file " + bookPageInfoFile.getPath() + " is outdated");
					fop.close();
					in.close();
					bookPageInfoList.clear();
					bookPageInfoList = null;
					return null;
				}

				try {
					while (true) {
						if(shouldStopLoading()) {
							PageFormattingTask.quit();
							fop.close();
							in.close();
							bookPageInfoList.clear();
							bookPageInfoList = null;
							return null;
						}
						currentIndex = in.readInt();
						
						
						final int b_paragraph = in.readInt();
						final int b_element = in.readInt();
						final int b_char = in.readInt();

						
						final int e_paragraph = in.readInt();
						final int e_element = in.readInt();
						final int e_char = in.readInt();
					
						
						int page_state = in.readInt();
						
						
		
						// Here a bad record breaks out of the loop instead of returning. The list
						// is already null, so the method still returns null after closing the
						// streams.
						if (currentIndex != pageNum && page_state != 1) {
							Log.e(TAG, "ERROR,It's not a correct file![" + cacheDirectory + "/."
									+  ebook_path + "."  + cache_type 
									+ "][ pageNum != index && page_state != 1 ?]");
							bookPageInfoList.clear();
							bookPageInfoList = null;
							break;
						}
						begin = new TextPosition(b_paragraph,b_element,b_char);
						end = new TextPosition(e_paragraph,e_element,e_char);
						item = new Pair(begin, end);
						
						bookPageInfoList.add(pageNum, item);
						pageNum++;
					}
				} catch (EOFException e) {
					// End of file marks the end of the page list
					Log.v(TAG, "Book page info loading finished!");
					// As in loadPageInfoList, a header count that differs from the records read
					// discards the list.
					if (totalPageNum != bookPageInfoList.size() - 1) {
						Log.e(TAG, "ERROR,It's not a correct file![" + bookPageInfoFile.getPath()
							+ "][totalPageNum != bookPageInfoList.size() - 1]");

						bookPageInfoList.clear();
						bookPageInfoList = null;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception happens when import black list");
				bookPageInfoList.clear();
				bookPageInfoList = null;
			} finally {
				try {
					if (fop != null) {
						fop.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception ex2) {
				}
	
			}
		
		return bookPageInfoList;
	}
	
	
	/**
	 * Returns 1 when the regular cache file's header matches the current book, screen and text
	 * style, and 0 otherwise. No page records are read.
	 */
	public int getPageInfoState(String ebook_path, long timestamp,
			int book_id, int cache_type) {
		if (ebook_path == null || book_id < 0 || (timestamp <= 0)
				|| (cache_type != 1 && cache_type != 0)) {
			Log.e(TAG,
					"ERROR:getBookPageInfoState:fileName == null || book_id < 0...!");
			return 0;
		}
		File bookPageInfoFile = new File(cacheDirectory + "/."
				+  ebook_path + "." + cache_type);

		if (!bookPageInfoFile.exists()) {
			Log.e(TAG, "ERROR:getBookPageInfoState:!file.exists()!");
			return 0;
		}
		if (bookPageInfoFile.isDirectory()) {
			Log.e(TAG, "ERROR:getBookPageInfoState:file.isDirectory()!");
			return 0;
		}

		int state = 0;
		DataInputStream in = null;
	
		int fontSize = TextStyleCollection.getInstance()
				.getBaseStyle().fontSizeOption.getValue() ;
		
		FileInputStream fop = null;
		try {

			
			fop = new FileInputStream(bookPageInfoFile);
			in = new DataInputStream(new BufferedInputStream(fop));


			String fontTypeFilepath = in.readUTF();
			long tmpTimestamp = in.readLong();
			
			int tmpFileBookId = in.readInt();
			int tmpScreenOrientation = in.readInt();
			int totalPageNum = in.readInt();
			int fontSizeIndex = in.readInt();
			// The field named state receives the writer's first constant (1) and
			// descChartOffsetRatio receives the second (10). That is why the check below expects 1
			// and 10 in this order.
			state = in.readInt();
			int descChartOffsetRatio = in.readInt();

			PageSize ps = new PageSize();

			ps.width = in.readInt();
			ps.height = in.readInt();

			PageSize ps_sys = getScreenSize();
			
			final String fontName = in.readUTF();		

			Log.v(TAG,"getBookPageInfoState: read font type[" + fontName + "]current font type["+TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.getValue() +"]");
			
			// The same conditions as the loaders' header check, so a file passing here will pass
			// their header stage too.
			if (book_id != tmpFileBookId
					|| !fontTypeFilepath.equalsIgnoreCase(ebook_path)
					|| timestamp != tmpTimestamp
					|| cache_type != tmpScreenOrientation || totalPageNum <= 0
					|| state != 1 || fontSize != fontSizeIndex
					|| descChartOffsetRatio != 10
					|| !fontName.equalsIgnoreCase(TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.getValue())
					|| !ps_sys.equals(ps)) {
				Log.v(TAG, "getBookPageInfoState:It's not a completed file!["
						+ cacheDirectory + "/." 
						+  ebook_path
						+ "." + cache_type + "]");
				fop.close();
				in.close();
				return 0;
			}
			
		}  catch (Exception e) {
			Log.e(TAG, "Exception happens when get book page state!");
			state = 0;
		} finally {
			try {
				if (fop != null) {
					fop.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception ex2) {
			}

		}

		return state;
	}

	/**
	 * Same format and validation as savePageInfoList, but the target is the ".tmp" file, which is
	 * deleted first if present.
	 */
	public synchronized  boolean saveTempPageInfoList(String ebook_path, long timestamp,
			int book_id, int screen_orientation, ArrayList<Pair> bookPageInfoList,int fontsize_id, 
			String fontType) {
		boolean rtn = true;
		
		if (ebook_path == null || book_id < 0 || timestamp <= 0
				|| (screen_orientation != 1 && screen_orientation != 0)
				|| bookPageInfoList == null || bookPageInfoList.size() <= 1
				|| fontType == null) {
			return false;
		}

		try {
			File bookPageInfoPath = new File(cacheDirectory);

			if (bookPageInfoPath.mkdir()) {
				Log.i(TAG, "Create book page cache list path successfully");
			} else {
				Log.i(TAG, "Book page cache list path already exsits");
			}
		} catch (java.lang.Exception e2) {
			Log.e(TAG, "Cannot create/get Book page cache path!");
			return false;
		}

		DataOutputStream out = null;
		Log.v(TAG, "Exported temporay book page font size[" + fontsize_id + "]");
		try {

			String fileName = cacheDirectory + "/."
					+  ebook_path + "." + screen_orientation + '.' + tempSuffix;
			
			File tempFile = new File(fileName);
			// The result of delete is ignored; opening the output stream truncates the file
			// anyway.
			if(tempFile.exists()) {
				tempFile.delete();
			}
			
			FileOutputStream fop = new FileOutputStream(tempFile);
			out = new DataOutputStream(new BufferedOutputStream(fop));

			PageSize ps = getScreenSize();
			

			out.writeUTF(ebook_path);
			out.writeLong(timestamp);
		    out.writeInt(book_id);
			out.writeInt(screen_orientation);
			out.writeInt(bookPageInfoList.size() - 1);
			out.writeInt(fontsize_id);
			out.writeInt(1);
			out.writeInt(10);
			out.writeInt(ps.width);
			out.writeInt(ps.height);
			
			Log.v(TAG, "exportTempBookPageInfoList:font type[" + fontType + "]");
			out.writeUTF(fontType);

			int index = 1;
			for (index = 1; index < bookPageInfoList.size(); index++) {
				Pair page_pos = bookPageInfoList.get(index);
				if (page_pos == null) {
					rtn = false;
					break;
				}
				TextPosition begin_pos = page_pos.getFirst();
				TextPosition end_pos = page_pos.getSecond();
				if (begin_pos == null || end_pos == null) {
					rtn = false;
					break;
				}
				
				final int b_paragraph = begin_pos.ParagraphIndex;
				final int b_element = begin_pos.ElementIndex;
				final int b_char = begin_pos.CharIndex;

				
				final int e_paragraph = end_pos.ParagraphIndex;
				final int e_element = end_pos.ElementIndex;
				final int e_char = end_pos.CharIndex;
			
				

				out.writeInt(index);
				out.writeInt(b_paragraph);
				out.writeInt(b_element);
				out.writeInt(b_char);
				out.writeInt(e_paragraph);
				out.writeInt(e_element);
				out.writeInt(e_char);
				
				out.writeInt(1);
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception happens when export book page list!");
			rtn = false;
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception ex) {
				}
			}
		}

		return rtn;
	}

	/**
	 * Reads the default display size through the reader activity's application context. For
	 * example, a 1080 by 1920 display gives width 1920 and height 1080. Equal sides take the else
	 * branch with the same result.
	 */
	private PageSize getScreenSize() {
		WindowManager wm = (WindowManager) FBReader.instance
				.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		PageSize ps = new PageSize();

		// The longer side is always stored as width
		if (display.getHeight() < display.getWidth()) {
			ps.width = display.getWidth();
			ps.height = display.getHeight();
		} else {
			ps.width = display.getHeight();
			ps.height = display.getWidth();			
		}

		return ps;
	}

	private static BookPageCache instance;


	/**
	 * Creates the instance on first call and returns the same object afterwards. The synchronized
	 * methods lock on that object.
	 */
	static BookPageCache getInstance() {
		if (instance == null) {
			instance = new BookPageCache();
		}
		return instance;
	}

	private BookPageCache() {
	}

	/**
	 * Holds a normalized screen size; equality compares both sides, which is all the header checks
	 * use.
	 */
	private static class PageSize {
		int width;
		int height;

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PageSize))
				return false;
			PageSize other = (PageSize) obj;
			return other.width == this.width && other.height == this.height;
		}
	}
	
	/**
	 * Every cache file lives directly in this hidden subdirectory of the library path.
	 */
	private static String cacheDirectory = AppPaths.getLibraryPath()
			+ "/.pages_info";
	/**
	 * Returns true when there is nothing to delete, including when the name denotes a directory.
	 * Returns false only for invalid arguments or a failed delete.
	 */
	public synchronized  boolean deletePageInfo(String ebook_path, int cache_type) {
		if (ebook_path == null || (cache_type != 1 && cache_type != 0)) {
			return false;
		}
		File bookPageInfoFile = new File(cacheDirectory + "/."
				+  ebook_path + "." + cache_type);
		
		if(!bookPageInfoFile.exists()) {
			return true;
		}
		if(bookPageInfoFile.isDirectory()) {
			return true;
		}

		return bookPageInfoFile.delete();
	}
	/**
	 * Builds the same ".tmp" name as saveTempPageInfoList; the string "." here and the char '.'
	 * there produce identical names.
	 */
	public synchronized  boolean deleteTempPageInfo(String ebook_path, int cache_type) {
		if (ebook_path == null || (cache_type != 1 && cache_type != 0)) {
			return false;
		}
		File bookPageInfoFile = new File(cacheDirectory + "/."
				+  ebook_path + "." + cache_type + "." + tempSuffix);
		
		if(!bookPageInfoFile.exists()) {
			return true;
		}
		if(bookPageInfoFile.isDirectory()) {
			return true;
		}

		return bookPageInfoFile.delete();
	}
}
