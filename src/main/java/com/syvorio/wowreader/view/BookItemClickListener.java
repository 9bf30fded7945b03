package com.syvorio.wowreader.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.googlecode.ixmedor.PDFViewerActivity;

import org.geometerplus.library.Book;
import org.geometerplus.android.fbreader.FBReader;

/**
 * 点击bookshelf中的某本书的事件监听器
 *
 */
class BookItemClickListener implements AdapterView.OnItemClickListener {

	final MovableBookShelfView panel;
	
	BookItemClickListener(MovableBookShelfView panelarg){
		panel = panelarg;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
        final Book book = (Book) panel.listAdapter.getItem(position);
        if(panel.listAdapter.isInEditMode()) {
        	book.setSelected(!book.isSelected());
        	panel.listAdapter.notifyDataSetInvalidated();
        }else {
        	final org.geometerplus.zlibrary.core.filesystem.BaseFile zlbook = book.file;
        	// Nothing happens if the file is not a DiskFile or the path is null.
        	if (zlbook instanceof org.geometerplus.zlibrary.core.filesystem.DiskFile) {
        		// Opening uses the physical file behind the book entry: its path builds the
        		// non-PDF URI and its java.io.File builds the PDF URI.
        		final org.geometerplus.zlibrary.core.filesystem.DiskFile zlfile = zlbook.getPhysicalFile();
        		final String path = zlfile.getPath();
        		if (path != null) {
        			Intent intent = new Intent();
        			org.geometerplus.library.Library.getInstance().setOpenMode(1);
        			// The extension check ignores case, so both book.PDF and book.pdf take the PDF
        			// branch.
        			if (zlfile.getExtension().equalsIgnoreCase("pdf")) {
        				// PDF交给PDF阅读器打开
        				org.geometerplus.library.Library.getInstance().setCurrentBook(book);
        				org.geometerplus.library.Library.addToRecentList(book);

        				intent.setAction(Intent.ACTION_VIEW);
        				intent.setData(Uri.fromFile(zlfile.javaFile()));
        				intent.setClass(panel.mContext, PDFViewerActivity.class);             
        			}
        			else {
        				intent.setData(Uri.parse("file://"+path));
        				intent.setAction(Intent.ACTION_VIEW);
        				intent.setClass(panel.mContext, FBReader.class);	
        			}
        			panel.activity.startActivityIfNeeded(intent, -1);
        		}
        	}
        }
        
	}

}
