/*
 * Feeds a sectioned bookshelf list. loadSections pulls the row list, the letter titles and a
 * title-to-row map from the Library singleton, and getView turns each row into either a header
 * view or a book row, reusing views through a ViewHolder. A book row's cover is decoded from a
 * .cover folder on the first mounted storage volume that holds it. It is framed by the book
 * background plus marks chosen from edit mode, selection, whether the book is first in the host's
 * root folder, newness and online status. When no cover decodes, one of eighteen prebuilt
 * drawables with a placeholder cover is used instead. The volume list is static and shared by all
 * adapters, and setHostView must be given a MovableBookShelfView before book rows are drawn.
 */
package com.syvorio.wowreader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;
import com.syvorio.wowreader.drawable.FastBitmapDrawable;
import com.syvorio.wowreader.update.ExtStorageInfo;
import com.syvorio.wowreader.update.SizeFormatter;
import com.syvorio.wowreader.update.StorageManager;
import com.syvorio.wowreader.view.MovableBookShelfView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.geometerplus.app.AppPaths;
import org.geometerplus.library.Library;
import org.geometerplus.library.BookListItem;
import org.geometerplus.library.Author;
import org.geometerplus.library.Book;
import org.geometerplus.library.BookList;
import org.geometerplus.zlibrary.ui.android.app.BitmapPool;

/**
 * Rows come from two kinds of item in one list. String entries that also appear in sectionTitles
 * are headers, and every other entry is cast to Book and drawn as a content row.
 */
public class BookshelfAdapter extends ArrayAdapter implements SectionIndexer
{
    /**
     * Header and content are the two row types reported to the ListView; TYPE_SECTION_MAX is their
     * count, returned by getViewTypeCount so that recycled views are handed back only to rows of
     * the same type.
     */
    static final private int TYPE_SECTION_HEADER = 0;
    static final private int TYPE_SECTION_CONTENT = 1;
    static final private int TYPE_SECTION_MAX = 2;

    /**
     * Storage singleton that loadVolumes consults to choose between scanning the multi-card volume
     * list and using the single SD card path.
     */
    private StorageManager storageManager = null;

    private Context mContext = null;

    private LayoutInflater mInflater;

    /**
     * items holds headers (String) and books (Book) mixed in display order, sectionTitles lists
     * the header strings in order, and sectionPositions maps each title to its row index in items;
     * loadSections replaces all three together.
     */
    private List items;
    private List sectionTitles;
    private Map sectionPositions;

    /**
     * When true, every book row gets a selected or unselected background layer on top of its other
     * marks.
     */
    private boolean editMode = false;

    /**
     * Static, so every adapter instance shares one mounted-volume list; loadVolumes locks on it
     * while rebuilding.
     */
    private static ArrayList volumes = new ArrayList();


    /**
     * Must be a MovableBookShelfView, because isCurrentBook casts it to find the current book.
     */
    private View hostView;


    /**
     * Shared layers decoded once in the constructor and reused by every drawable this adapter
     * builds; emptyBackground stays null.
     */
    private final Bitmap unknownCover;
    private final Bitmap bookBackground;
    private final Bitmap emptyBackground;
    private final Bitmap recentMark;
    private final Bitmap unselectedBackground;
    private final Bitmap selectedBackground;
    private final Bitmap newMark;
    private final Bitmap onlineMark;

    /**
     * Fallback drawables with the placeholder cover, one for each combination of mark (new, online
     * or none), selection background (selected, unselected or none) and recent mark, giving the
     * eighteen cases getView can ask for.
     */
    private final FastBitmapDrawable plainCover;
    private final FastBitmapDrawable recentCover;
    private final FastBitmapDrawable unselectedCover;
    private final FastBitmapDrawable selectedCover;
    private final FastBitmapDrawable unselectedPlainCover;
    private final FastBitmapDrawable selectedPlainCover;
    private final FastBitmapDrawable newRecentCover;
    private final FastBitmapDrawable newPlainCover;
    private final FastBitmapDrawable newSelectedRecentCover;
    private final FastBitmapDrawable newSelectedCover;
    private final FastBitmapDrawable newUnselectedRecentCover;
    private final FastBitmapDrawable newUnselectedCover;
    private final FastBitmapDrawable onlineRecentCover;
    private final FastBitmapDrawable onlinePlainCover;
    private final FastBitmapDrawable onlineSelectedRecentCover;
    private final FastBitmapDrawable onlineSelectedCover;
    private final FastBitmapDrawable onlineUnselectedRecentCover;
    private final FastBitmapDrawable onlineUnselectedCover;


    /**
     * Caches a row's child views so a recycled row skips findViewById; header rows fill only
     * sectionHeader, and book rows fill the other fields.
     */
    static class ViewHolder
    {
        TextView        sectionHeader;

        ImageView       coverImage;
        TextView        titleText;
        TextView        authorText;
        TextView        formatText;
        TextView        sizeText;
        TextView        latestText;
    }


    /**
     * The objects list goes to the superclass, but getCount and getItem read the Library lists
     * that loadSections loads here, so those lists are what the ListView shows.
     */
    public BookshelfAdapter(Context context, int textViewResourceId, List objects) 
    {
        super(context, textViewResourceId, objects);

        mContext = context;

        mInflater = LayoutInflater.from(mContext);

        loadSections();

        unknownCover           = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknown_cover_130x164);
        bookBackground         = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.book_bg);
        emptyBackground        = null;
        recentMark             = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookshelf_recentbook_mark);
        unselectedBackground   = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.book_unselected);
        selectedBackground     = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.book_selected);
        newMark                = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookshelf_new);
        onlineMark                = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookshelf_online);
    
        plainCover             = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, null, null, null);
        recentCover            = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, null, null, recentMark);
        unselectedCover        = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, null, unselectedBackground, recentMark);
        selectedCover          = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, null, selectedBackground, recentMark);
        unselectedPlainCover   = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, null, unselectedBackground, null);
        selectedPlainCover     = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, null, selectedBackground, null);
        newRecentCover         = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, newMark, null, recentMark);
        newPlainCover          = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, newMark, null, null);
        newSelectedRecentCover = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, newMark, selectedBackground, recentMark);
        newSelectedCover       = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, newMark, selectedBackground, null);
        newUnselectedRecentCover = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, newMark, unselectedBackground, recentMark);
        newUnselectedCover       = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, newMark, unselectedBackground, null);
        onlineRecentCover       = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, onlineMark, null, recentMark);
        onlinePlainCover        = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, onlineMark, null, null);
        onlineSelectedRecentCover = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, onlineMark, selectedBackground, recentMark);
        onlineSelectedCover       = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, onlineMark, selectedBackground, null);
        onlineUnselectedRecentCover = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, onlineMark, unselectedBackground, recentMark);
        onlineUnselectedCover       = new FastBitmapDrawable(unknownCover, bookBackground, emptyBackground, onlineMark, unselectedBackground, null);

        // storageManager is assigned last; loadVolumes needs it, and loadVolumes runs only from
        // findCoverDrawable during getView, after construction has finished.
        storageManager = StorageManager.getInstance(mContext, mContext.getContentResolver());
    }

// Property
    public void setEditMode(boolean editMode)
    {
        // Affects only rows drawn afterwards, so visible rows change only once the list is
        // refreshed.
        this.editMode = editMode;
    }

    private boolean isItemSelected(Book book)
    {
        // A null book counts as unselected.
        boolean ret = false;
        if (book != null)
        {
            ret = book.isSelected();
        }

        return ret;
    }

// Methods
    // Interface:SectionIndexer, start
    @Override
    public int getPositionForSection(int section)
    {
        // Maps the section index to its title, then the title to its starting row; every title
        // needs an entry in sectionPositions, because unboxing a missing (null) value throws
        // NullPointerException.
        String title = (String)sectionTitles.get(section);
    
        return (Integer)sectionPositions.get(title);
    }
    
    @Override
    public int getSectionForPosition(int position)
    {
        // Scans sections in order and stops at the first whose start row is beyond position while
        // position is at least lastPosition; if none qualifies, result ends as the last section
        // index, or 0 when there are no sections.
        int result = 0;
        int lastPosition = 0;
    
        for(int i=0; i<sectionTitles.size(); i++)
        {
            int pos = getPositionForSection(i);
            if (pos > position && position >= lastPosition)
            {
                result = i;
                break;
            }
            
            lastPosition = i;
            result = i;
        }
    
        return result;
    }
    
    @Override
    public Object[] getSections()
    {
        // The array holds the header strings in section order, matching the indices the two
        // methods above accept.
        return sectionTitles.toArray();
    }
    // Interface:SectionIndexer, end
    
    
    // Override ArrayAdapter start
    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the ListView ask isEnabled for each row, which is what keeps
        // header rows unclickable.
        return false;
    }
    
    @Override
    public int getCount()
    {
        // Counts headers and books together, from the list loadSections loaded.
        return items.size();
    }

    
    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    
    @Override
    public int getItemViewType(int position)
    {
        // A row is a header only when sectionTitles contains an equal object; every other row,
        // including a String that is missing from sectionTitles, is treated as content and later
        // cast to Book.
        int type = TYPE_SECTION_HEADER;
        if(sectionTitles.indexOf(getItem(position)) != -1)
            type = TYPE_SECTION_HEADER;
        else
            type = TYPE_SECTION_CONTENT;
        
        return type;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return TYPE_SECTION_MAX;
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        // Only book rows can be clicked; header rows are disabled.
        return getItemViewType(position) == TYPE_SECTION_CONTENT;
    }

    public boolean isInEditMode()
    {
        return this.editMode;
    }

    public LinkedList getBooks()
    {
        // Builds a new list of the Book rows in display order, skipping headers; adding to or
        // removing from it leaves items unchanged.
        LinkedList ret = new LinkedList();

        for (int index=0; index<items.size(); index++)
        {
            if (getItemViewType(index) == TYPE_SECTION_CONTENT)
            {
                ret.add((Book)items.get(index));
            }
        }

        return ret;
    }

    public void setHostView(View view)
    {
        // Must be set before the list draws book rows, since isCurrentBook reads it for every book
        // row.
        hostView = view;
    }
    
    private View inflateSectionHeader(ViewHolder holder, int id)
    {
        // Inflated without a parent; the holder is stored as the view's tag so that getView can
        // recover it when the ListView recycles the view.
        View convertView = mInflater.inflate(id, null);
    
        holder.sectionHeader = (TextView)convertView.findViewById(R.id.section_header);
    
        convertView.setTag(holder);
        
        return convertView;
    }

    private boolean isCurrentBook(Book book)
    {
        boolean ret = false;

        // The current book is the Book of the first item in the host adapter's root folder,
        // compared with Book.equals; a null or empty folder, or an item without a book, means no
        // row is current.
        BookList recentList = ((MovableBookShelfView)hostView).getBookAdapter().getRootFolder();
        if(null != recentList && recentList.hasChildren()) {
            BookListItem recentBookItem = (BookListItem)recentList.items().get(0);
            Book recentBook = recentBookItem.book;
            if(null != recentBook) {
                if(recentBook.equals(book))
                {
                    ret = true;
                }
            }
        }

        return ret;
    }

    private FastBitmapDrawable findCoverDrawable(String fileName, 
                                                 boolean isOnline, 
                                                 boolean isNew, 
                                                 boolean isSelected, 
                                                 boolean isCurrent)
    {
        // extName ends up holding the file name without its last extension, not the extension
        // itself.
        String extName = "";
        String imagePath = "";
        ArrayList imageList = new ArrayList();

        Bitmap tmpCover = null;
        FastBitmapDrawable fastDrawable = null;

        // The cover path uses the name before the last dot, for example "novel.txt" gives
        // "/wowResource/book/.cover/novel.jpg" and "a.b.epub" gives "a.b.jpg"; a name with no dot
        // is used whole.
        if(fileName.lastIndexOf('.') != -1)
        {
            extName = fileName.substring(0, fileName.lastIndexOf('.'));
            imagePath = "/wowResource/book/.cover/" + extName + ".jpg";
        }
        else
        {
            imagePath = "/wowResource/book/.cover/" + fileName + ".jpg";
        }

        if(volumes != null)
        {
            // The shared list is reloaded whenever it holds zero or one entries, so with a single
            // mounted volume it is rebuilt on every cover lookup, while two or more cached volumes
            // are reused.
            if((volumes.size() == 0) || (volumes.size() == 1))
            {
                loadVolumes();
            }

            if(volumes.size() > 0)
            {
                String fullPath;
                // One candidate path per volume, kept in volume order, so the first volume that
                // holds the cover wins.
                for(int i=0; i<volumes.size(); i++)
                {
                    fullPath = ((ExtStorageInfo)volumes.get(i)).path + imagePath;
                    imageList.add(fullPath);
                }
            }
        }

        try {
            // Only the first existing file is decoded; if decodeFile returns null for it, no later
            // volume is tried.
            for(int start=0; start<imageList.size(); start++)
            {
                if(new File((String)imageList.get(start)).exists())
                {
                    tmpCover = BitmapFactory.decodeFile((String)imageList.get(start));
                    break;
                }
            }
        }
        catch(OutOfMemoryError oome) {
            try {
                // On OutOfMemoryError the shared BitmapPool is cleared, any exception from
                // clearing is ignored and garbage collection is requested; tmpCover stays null, so
                // getView falls back to a placeholder drawable.
                BitmapPool.getInstance().clearAll();
            }
            catch(Exception e) {
            } finally {
                tmpCover = null;
                fastDrawable = null;
                System.gc();
                System.gc();
            }
            System.gc();
        }

        // Builds a fresh drawable around the decoded cover. The fourth argument is newMark when
        // isNew, else onlineMark when isOnline, else null, so new takes priority over online; the
        // fifth is the selected or unselected background only in edit mode; the sixth is
        // recentMark only for the current book. getView's placeholder choice follows the same
        // rules.
        if(tmpCover != null) {
            if(editMode) {
                if(isSelected) {
                    if(isCurrent) {
                        if(isNew) {
                            fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, newMark, selectedBackground, recentMark);
                        }
                        else {
                            if(isOnline) {
                                fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, onlineMark, selectedBackground, recentMark);
                            }
                            else {
                                fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, null, selectedBackground, recentMark);
                            }
                        }
                    }
                    else {
                        if(isNew) {
                            fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, newMark, selectedBackground, null);
                        }
                        else {
                            if(isOnline) {
                                fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, onlineMark, selectedBackground, null);
                            }
                            else {
                                fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, null, selectedBackground, null);
                            }
                        }
                    }
                }
                else {
                    if(isCurrent) {
                        if(isNew) {
                            fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, newMark, unselectedBackground, recentMark);
                        }
                        else {
                            if(isOnline) {
                                fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, onlineMark, unselectedBackground, recentMark);
                            }
                            else {
                                fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, null, unselectedBackground, recentMark);
                            }
                        }
                    }
                    else {
                        if(isNew) {
                            fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, newMark, unselectedBackground, null);
                        }
                        else {
                            if(isOnline) {
                                fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, onlineMark, unselectedBackground, null);
                            }
                            else {
                                fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, null, unselectedBackground, null);
                            }
                        }
                    }
                }
            }
            else {
                if(isCurrent) {
                    if(isNew) {
                        fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, newMark, null, recentMark);
                    }
                    else {
                        if(isOnline) {
                            fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, onlineMark, null, recentMark);
                        }
                        else {
                            fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, null, null, recentMark);
                        }
                    }
                }
                else {
                    if(isNew) {
                        fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, newMark, null, null);
                    }
                    else {
                        if(isOnline) {
                            fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, onlineMark, null, null);
                        }
                        else {
                            fastDrawable = new FastBitmapDrawable(tmpCover, bookBackground, emptyBackground, null, null, null);
                        }
                    }
                }
            }
        }

        // Null when no volume has the cover file, when the file does not decode, or when memory
        // ran out.
        return fastDrawable;
    }

    private View inflateBookItem(ViewHolder holder, int id)
    {
        // Same inflate-and-tag pattern as for headers; the author, format, size and latest-chapter
        // texts get a fixed opaque gray (ARGB 0xFF989898) once here rather than on every bind.
        View convertView = mInflater.inflate(id, null);
    
        holder.coverImage = (ImageView)convertView.findViewById(R.id.book_cover);
        holder.titleText = (TextView)convertView.findViewById(R.id.book_title);
        holder.authorText = (TextView)convertView.findViewById(R.id.book_author);
        holder.authorText.setTextColor(0xFF989898);
        holder.formatText = (TextView)convertView.findViewById(R.id.book_format);
        holder.formatText.setTextColor(0xFF989898);
        holder.sizeText = (TextView)convertView.findViewById(R.id.book_size);
        holder.sizeText.setTextColor(0xFF989898);
        holder.latestText = (TextView)convertView.findViewById(R.id.book_latest);
        holder.latestText.setTextColor(0xFF989898);
    
        convertView.setTag(holder);

        return convertView;
    }
    
    private void loadVolumes()
    {
        // Locking the shared list keeps two adapters from interleaving their clearing and adding.
        synchronized(volumes)
        {
            volumes.clear();

            // With several cards, volume names come from one colon-separated string, for example
            // "a:b" gives two names, and each name is queried for its path, state and type.
            if(storageManager.isMultiCards())
            {
                String[] volumeNames;
                String nameTyped = StorageUtils.getVolumeList();
                volumeNames = nameTyped.split(":");

                try
                {
                    ExtStorageInfo item;
                    String bindPath;
                    for(int i=0; i<volumeNames.length; i++)
                    {
                        item = new ExtStorageInfo();
    
                        item.name = volumeNames[i];
                        item.path = StorageUtils.getPathOf(volumeNames[i]);
                        item.label = StorageUtils.getStateOf(volumeNames[i]);
                        
                        // type becomes 1 when the reported type is "udisk", ignoring case, and 0
                        // otherwise; primary becomes 1 when the volume path matches the bind path,
                        // ignoring case.
                        if("udisk".equalsIgnoreCase(StorageUtils.getTypeOf(volumeNames[i])))
                        {
                            item.type = 1;
                        }
                        else
                        {
                            item.type = 0;
                        }
    
                        bindPath = StorageUtils.getBindPath();
                        if (item.path.equalsIgnoreCase(bindPath))
                        {
                            item.primary = 1;
                        }
                        else
                        {
                            item.primary = 0;
                        }
    
                        // Only volumes whose state is "mounted" are kept.
                        if("mounted".equalsIgnoreCase(item.label))
                        {
                            volumes.add(item);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception empties the list, so a scan that fails partway leaves no
                    // volumes behind.
                    volumes.clear();
                }
            }
            else
            {
                // Without multiple cards, one entry for the SD card path is added unless
                // getStorageDevStatus() returns 4; it is labelled "mounted" without its state
                // being queried.
                if(storageManager.getStorageDevStatus() != 4)
                {
                    ExtStorageInfo item = new ExtStorageInfo();
                    item.name = "C";
                    item.path = AppPaths.getSdcardPath();
                    item.label = "mounted";
                    item.type = 0;
    
                    volumes.add(item);
                }
            }
        }
    }
    
    private void loadSections()
    {
        // getPositionForSection needs every title to be a key in sectionPositions, and a row is
        // recognised as a header only if its string is also in sectionTitles.
        items = Library.getInstance().getSectionBooks();
        sectionTitles = Library.getInstance().getLetterTitles();
        sectionPositions = Library.getInstance().getLetterIndex();
        
        // Redraws any attached list with the newly loaded rows.
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // The row type decides both which layout is inflated and how the row is bound.
        int type = getItemViewType(position);
        View v = convertView;

        // A non-null convertView is reused and its holder read from the tag; the ListView passes
        // back only views of the same type, because getViewTypeCount reports two types.
        if(v == null)
        {
            holder = new ViewHolder();
            
            switch(type)
            {
            case TYPE_SECTION_HEADER:
                v = inflateSectionHeader(holder, R.layout.bookshelf_list_section_header);
                break;

            case TYPE_SECTION_CONTENT:
                v = inflateBookItem(holder, R.layout.bookshelf_list_section_content);
                break;

            default:
                break;
            }
        }
        else
        {
            holder = (ViewHolder)v.getTag();
        }
        
        Object item = getItem(position);
        switch(type)
        {
        case TYPE_SECTION_HEADER:
        {
            String strTitle = (String)item;
            holder.sectionHeader.setText(strTitle);
        }
        break;
        
        case TYPE_SECTION_CONTENT:
        {
            // Book rows set every field on each call, since a recycled view still shows the
            // previous row's content.
            Book book = (Book)item;
            // A row counts as online when file.getExtension() equals "ltb", ignoring case. Online rows show
            // serial-style details instead of format and file size.
            boolean isOnline = book.file.getExtension().equalsIgnoreCase("ltb");
            boolean isCurrent = isCurrentBook(book);
            boolean isNew = book.isNew();
            boolean isSelected = isItemSelected(book);

            // The cover is looked up by the file's short name; a null result means no cover image
            // could be used.
            FastBitmapDrawable tmpDrawable = findCoverDrawable(book.file.getShortName(), isOnline, isNew, isSelected, isCurrent);
            if(tmpDrawable != null) {
                holder.coverImage.setImageDrawable(tmpDrawable);
            }
            else {
                // The placeholder choice mirrors findCoverDrawable: edit mode picks selected or
                // unselected, then the current book adds the recent mark, and new wins over
                // online.
                if(editMode) {
                    if(isSelected) {
                        if(isCurrent) {
                            if(isNew) {
                                holder.coverImage.setImageDrawable(newSelectedRecentCover);
                            }
                            else {
                                if(isOnline) {
                                    holder.coverImage.setImageDrawable(onlineSelectedRecentCover);
                                }
                                else {
                                    holder.coverImage.setImageDrawable(selectedCover);
                                }
                            }
                        }
                        else {
                            if(isNew) {
                                holder.coverImage.setImageDrawable(newSelectedCover);
                            }
                            else {
                                if(isOnline) {
                                    holder.coverImage.setImageDrawable(onlineSelectedCover);
                                }
                                else {
                                    holder.coverImage.setImageDrawable(selectedPlainCover);
                                }
                            }
                        }
                    }
                    else {
                        if(isCurrent) {
                            if(isNew) {
                                holder.coverImage.setImageDrawable(newUnselectedRecentCover);
                            }
                            else {
                                if(isOnline) {
                                    holder.coverImage.setImageDrawable(onlineUnselectedRecentCover);
                                }
                                else {
                                    holder.coverImage.setImageDrawable(unselectedCover);
                                }
                            }
                        }
                        else {
                            if(isNew) {
                                holder.coverImage.setImageDrawable(newUnselectedCover);
                            }
                            else {
                                if(isOnline) {
                                    holder.coverImage.setImageDrawable(onlineUnselectedCover);
                                }
                                else {
                                    holder.coverImage.setImageDrawable(unselectedPlainCover);
                                }
                            }
                        }
                    }
                }
                else {
                    if(isCurrent) {
                        if(isNew) {
                            holder.coverImage.setImageDrawable(newRecentCover);
                        }
                        else {
                            if(isOnline) {
                                holder.coverImage.setImageDrawable(onlineRecentCover);
                            }
                            else {
                                holder.coverImage.setImageDrawable(recentCover);
                            }
                        }
                    }
                    else {
                        if(isNew) {
                            holder.coverImage.setImageDrawable(newPlainCover);
                        }
                        else {
                            if(isOnline) {
                                holder.coverImage.setImageDrawable(onlinePlainCover);
                            }
                            else {
                                holder.coverImage.setImageDrawable(plainCover);
                            }
                        }
                    }
                }
            }
            
            // the last listed author is shown
            String author = null;
            for (Author a : (List<Author>) book.authors()) 
                author = a.displayName;
            
            // The title shown is the file name without its extension.
            holder.titleText.setText(book.file.getNameWithoutExtension());
            
            // With no authors the loop leaves author null, so the formatted anonymous-author
            // string is shown.
            if (author == null)
            {
                holder.authorText.setText(mContext.getString(R.string.bookshelf_list_author, mContext.getString(R.string.book_author_anonymous)));
            }
            else
            {
                holder.authorText.setText(mContext.getString(R.string.bookshelf_list_author, author));
            }

            // Online rows show the serial label as their format, and the word count and latest
            // chapter show a loading string until their values are non-empty.
            if(isOnline) {
                holder.formatText.setText(mContext.getString(R.string.bookshelf_list_format, mContext.getString(R.string.serialize)));

                if(book.getWordCount() != null && !"".equals(book.getWordCount())) {
                    // The word count is a string parsed with Integer.parseInt, so it must be
                    // decimal digits within int range; any other text throws
                    // NumberFormatException, which getView does not catch.
                    holder.sizeText.setText(mContext.getString(R.string.words, ThousandsFormatter.format(Integer.parseInt(book.getWordCount()))));
                }
                else {
                    holder.sizeText.setText(mContext.getString(R.string.words, mContext.getString(R.string.loading)));
                }

                if(book.getLatestChapter() != null && !"".equals(book.getLatestChapter())) {
                    holder.latestText.setText(mContext.getString(R.string.latest, book.getLatestChapter()));
                }
                else {
                    holder.latestText.setText(mContext.getString(R.string.latest, mContext.getString(R.string.loading)));
                }
            }
            else {
                holder.formatText.setText(mContext.getString(R.string.bookshelf_list_format, book.file.getExtension()));
                // Local files show their extension as the format and their byte size passed
                // through SizeFormatter.
                holder.sizeText.setText(mContext.getString(R.string.bookshelf_list_size, SizeFormatter.format(book.file.size())));
                // Cleared for local files so that a recycled view which last showed an online row
                // does not keep its chapter line.
                holder.latestText.setText(null);
            }
            break;
        }
            
        default:
            break;
        }
        
        // v is the inflated or recycled view for a header or book row; the default branches never
        // run, since getItemViewType returns only the two types.
        return v;
    }
    // Override ArrayAdapter end
}
