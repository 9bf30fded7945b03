/*
 * Detail page for one online book. The constructor inflates the book layout into the base page and
 * wires the click listeners, and refreshContent fills the widgets from detailItem's NovelItem and
 * picks which buttons show. Books with a chapter count of 2 get the serial label, a one-row
 * chapter list and online reading; other books get the download button. openLocalBook and
 * openBookFile resolve the stored book file and start FBReader on it. chapterOpening and
 * currentChapter are shared by the click listeners, the handler and the chapter adapter, which
 * uses them to draw a loading row.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;

public class BookDetailPageView extends DetailPageViewBase {

	/**
	 * Action set on the FBReader intent by both open methods.
	 */
	private static final String WOWREADER_ACTION = "com.syvorio.action.OPEN_BOOK";
	private final static String TAG="BookDetailPageView";
	/**
	 * Backing list of chapter rows; setChapters hands this same list object to chapterAdapter.
	 */
	private List chapters =new ArrayList();
	ImageView coverImage;
	private TextView authorView;
	private TextView wordCountView;
	private TextView bookTypeView;
	private TextView bookSizeView;
	private TextView progressView;	
	private TextView introView;
	private TextView linkView;
	private Button readButton2;
	private TextView latestChapterView;
	private ListView chapterList;
	ChapterAdapter chapterAdapter;
	private Button categoryButton;
	Button readOnlineButton;
	/**
	 * Chapter being opened; the adapter shows the loading row only for the chapter whose seq
	 * equals this one while chapterOpening is true, and openLocalBook passes its seq to the
	 * reader.
	 */
	NovelItem.NovelChapter currentChapter=null;
	/**
	 * Set by ReadOnlineClickListener, which ignores taps while it is true; activate and
	 * onStatusChanged reset it.
	 */
	boolean chapterOpening=false;
	/**
	 * DetailHandler receives message 4 from ReadOnlineClickListener and message 3 from
	 * onStatusChanged.
	 */
	Handler mHandler = new DetailHandler(this);
	
	void setCurrentChapter(NovelItem.NovelChapter c){
		currentChapter=c;
	}
	
	public BookDetailPageView(Context context) {
		super(context);
		LayoutInflater inflater =(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		detailLayout =(LinearLayout)rootView.findViewById(R.id.ll_detail_content);
		// Attaches the book layout inside ll_detail_content, so the lookups below can search it
		// through detailLayout.
		inflater.inflate(R.layout.bookonline_detail_page_book, detailLayout,true);
		
		coverImage =(ImageView)detailLayout.findViewById(R.id.image);
		authorView =(TextView)detailLayout.findViewById(R.id.author);
		wordCountView =(TextView)detailLayout.findViewById(R.id.word_count);
		bookTypeView =(TextView)detailLayout.findViewById(R.id.book_type);
		bookSizeView =(TextView)detailLayout.findViewById(R.id.book_size);
		progressView =(TextView)detailLayout.findViewById(R.id.progress);
		introView =(TextView)detailLayout.findViewById(R.id.detail_intro);
		linkView =(TextView)detailLayout.findViewById(R.id.link);
		downloadButton =(Button)detailLayout.findViewById(R.id.download);
		readButton2 =(Button)detailLayout.findViewById(R.id.read);
		// These two are looked up on the whole page rather than on detailLayout, so they can sit
		// outside the inflated book layout.
		latestChapterView=(TextView)this.findViewById(R.id.bookonline_detail_latest_chapter);
		chapterList=(ListView)this.findViewById(R.id.bookonline_latest_chapter_list);
		chapterList.setOnItemClickListener(new BookDetailChapterClickListener(this));
		chapterList.setDividerHeight(0);
		chapterList.setDivider(null);
		// The adapter is attached to chapterList only in refreshContent's chapter-count-2 branch.
		chapterAdapter=new ChapterAdapter(context, activity);
		
		categoryButton=(Button)detailLayout.findViewById(R.id.category);
		categoryButton.setOnClickListener(new OpenChapterDetailListener(this));
		readOnlineButton=(Button)detailLayout.findViewById(R.id.read_online);
		readOnlineButton.setOnClickListener(new ReadOnlineClickListener(this));
		addFavoriteButton=(Button)detailLayout.findViewById(R.id.favorites);
		removeFavoriteButton=(Button)detailLayout.findViewById(R.id.favoritesDel);
		
		
		addFavoriteButton.setOnClickListener(new AddFavoriteListener(this));
		removeFavoriteButton.setOnClickListener(new FavoriteRemoveClickListener(this));
		
		// initLayout is an empty hook here; both calls run after all widget fields and listeners
		// are assigned.
		initLayout();
		bindViews();
	}

    protected void initLayout() {
	}
    
    /**
     * Returns true after handing the book to FBReader. Returns false when there is no download
     * record, which also resets the read-online label, or when the file is gone, which shows a
     * toast.
     */
    final boolean openLocalBook(){
		Intent intent =new Intent(getContext(),FBReader.class);
		DownloadRecord downloadRecord =LocalDataManager.getInstance().getRecord("book", detailItem.getBook().getId());
		if(downloadRecord==null){
			Log.d(TAG,"open novel error ============ file not exist!");
			readOnlineButton.setText(activity.getString(R.string.read_online));
			return false;
		}
		
		BookItem book =detailItem.getBook();
		String filePath ;
		
		// A chapter count of 0 uses the file name from the download record; any other count builds
		// "<description>_<id>/<description>.ltb". For example, description "abc" and id "42" give
		// "abc_42/abc.ltb", resolved under the "book" resource path.
		if(book.getChapterCount()==0){
			filePath =AppConfig.getResourceFilePath("book",downloadRecord.getFileName());
		}else{
			filePath =AppConfig.getResourceFilePath("book",book.getDescription()+"_"+book.getId()+"/"+book.getDescription()+".ltb");
		}
		
		File file =new File(filePath);
		
		if(!file.exists()){
			ResourceHelper.showToastText(activity, "Resource has been deleted!");
			return false;
		}
		Uri uri = Uri.fromFile(file);

		// CLEAR_TOP reuses an FBReader already on the task stack and finishes the activities above
		// it, so no second reader is stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(WOWREADER_ACTION);
		intent.setData(uri);
		
		// With no current chapter, the intent carries no chapter extra.
		NovelItem.NovelChapter chapter=getCurrentChapter();
        if (chapter!=null) {
            intent.putExtra("chapter", chapter.getSeq());
        }
		
		org.geometerplus.library.Library.getInstance().setOpenMode(2);
		
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
		// Redraws the chapter rows so their downloaded icons and loading state match the current
		// files and flags.
		chapterAdapter.notifyDataSetChanged();
		return true;
	}
    
    final NovelItem.NovelChapter getCurrentChapter(){
    	return currentChapter;
    }
    
    /**
     * Does the same file lookup and launch as openLocalBook, and is reached from the read button
     * through OpenBookClickListener. It adds no chapter extra, does not reset the label and
     * returns nothing.
     */
    final void openBookFile() {
		Intent intent =new Intent(getContext(),FBReader.class);
		DownloadRecord downloadRecord =LocalDataManager.getInstance().getRecord("book", detailItem.getBook().getId());
		if(downloadRecord==null){
			Log.d(TAG,"open novel error ============ file not exist!");
			return;
		}
		
		BookItem book =detailItem.getBook();
		String filePath ;
		
		if(book.getChapterCount()==0){
			filePath =AppConfig.getResourceFilePath("book",downloadRecord.getFileName());
		}else{
			filePath =AppConfig.getResourceFilePath("book",book.getDescription()+"_"+book.getId()+"/"+book.getDescription()+".ltb");
		}
		
		File file =new File(filePath);
		
		if(!file.exists()){
			ResourceHelper.showToastText(activity, "Resource has been deleted!");
			return;
		}
		Uri uri = Uri.fromFile(file);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(WOWREADER_ACTION);
		intent.setData(uri);
		
		org.geometerplus.library.Library.getInstance().setOpenMode(2);
		
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}
    
 // report the source come from
    final void reportSourceFrom(){
        final String route = activity.getNavigator().getRoute();
        // The text between the first character and the last slash names the source. For example,
        // "/SEARCH/DETAIL_BOOK" gives "SEARCH" and logs FROM_SEARCH. "/DETAIL_BOOK", or a route of
        // length 0 or 1, counts as home. A source matching none of the four prefixes logs nothing.
        if (route.length() > 1 && route.lastIndexOf('/') != 0) {
            final String source = route.substring(1, route.lastIndexOf('/'));
            if (source.startsWith("SEARCH")) {
                com.solvefen.ActivityStats.onEvent(activity, "WR_download", "FROM_SEARCH");                    
            } else if (source.startsWith("FAVORITES")) {
                com.solvefen.ActivityStats.onEvent(activity, "WR_download", "FROM_FAVORITES");    
            } else if (source.startsWith("CATEGORY")) {
                com.solvefen.ActivityStats.onEvent(activity, "WR_download", "FROM_CATEGORY");    
            } else if (source.startsWith("TOP")) {
                com.solvefen.ActivityStats.onEvent(activity, "WR_download", "FROM_TOP");
            }
        } else { // from home
            com.solvefen.ActivityStats.onEvent(activity, "WR_download", "FROM_HOME");                
        }
    }
	
    @Override
    public void onStatusChanged(String id, String url, int percent) {
        super.onStatusChanged(id, url, percent);
        Log.v(TAG,"updateDownloadStatus["+detailItem.getProgress()+"]");
        NovelItem item=(NovelItem)detailItem.getBook();
        // Same read-button rule as refreshContent's remote branch: the button shows only when
        // progress is 2 and the chapter count is not 2.
        if(detailItem.getProgress()==2&&item.getChapterCount()!=2){
        	readButton2.setVisibility(View.VISIBLE);
        }else{
        	readButton2.setVisibility(View.GONE);
        }
        
        // Completes a pending online open. Clearing the flag makes this fire once, and removing
        // queued message 3 before sending it leaves at most one in the queue when status callbacks
        // repeat.
        if(chapterOpening&&detailItem.getProgress()==2&&item.getChapterCount()==2){
        	chapterOpening=false;
        	mHandler.removeMessages(3);
        	mHandler.sendEmptyMessage(3);
        }
    }
    
	@Override
    public void activate() {
        super.activate();
        // Undoes what ReadOnlineClickListener set, so a reactivated page shows the normal label
        // and accepts a new read-online tap.
        readOnlineButton.setText(activity.getString(R.string.read_online));
        chapterOpening=false;
        authorView.requestFocus();
	}
	
	/**
	 * 刷新UI
	 */
	protected void refreshContent(){
		Log.v(TAG,"setting content widget");
		
		// Clearing the list shared with chapterAdapter and then adding the latest chapter leaves
		// exactly one row after each refresh.
		chapters.clear();
		NovelItem book =(NovelItem)detailItem.getBook(); 
		
		// Falls back to the "book" category cover when the item has no icon.
		if(detailItem.getIcon() == null) {
		    coverImage.setImageDrawable(NavigationState.getCategoryCover("book"));
		}
		else {
		    coverImage.setImageDrawable(detailItem.getIcon());
		}
		
		titleText.setText(book.getName());
		
		// A null or whitespace-only author shows the anonymous string.
		boolean flag=(book.getAuthor2()==null||"".equals(book.getAuthor2().trim()));
		if(flag){
			authorView.setText(R.string.book_author_anonymous);
		}else{
			authorView.setText(book.getAuthor2());
		}
		
		// A word count of 0 shows the unknown string; any other value goes through
		// ThousandsFormatter.
		flag=book.getWordCount2()==0;
		if(flag){
			wordCountView.setText(R.string.book_size_unknow);
		}else{
			wordCountView.setText(ThousandsFormatter.format(book.getWordCount2()));
		}
		Log.v(TAG,"JsonString==="+book.getCoverUrl());
		bookTypeView.setText(book.getCategory());
		
		// The last-update text fills the size field, and the unknown string is used for null or
		// blank values.
		flag=book.getLastUpdate()==null||("".equals(book.getLastUpdate().trim()));
		if(flag){
			bookSizeView.setText(R.string.book_size_unknow);
		}else{
			bookSizeView.setText(book.getLastUpdate());
		}
		
		// The latest chapter URL is stored as a path on the file host, as in NovelChapter.parse.
		NovelItem.NovelChapter latestChapter=new NovelItem.NovelChapter(book.getLastChapterSeq(),com.syvorio.wowreader.bookonline.api.ApiConfig.getInstance().getFileUrl(book.getLastChapterUrl()),book.getLastChapterTitle());
		chapters.add(latestChapter);
		Log.v(TAG,latestChapter.getSeq()+"-"+latestChapter.getTitle()+"-"+latestChapter.getUrl());
		chapterAdapter.setChapters(chapters);
		
		userStarText.setText(String.format(activity.getString(R.string.user_star_count),activity.getString(R.string.fetching_data)));
		
		introView.setText(Html.fromHtml(book.getPublisher()));
		
		// Prefix for the progress line; it stays empty unless the chapter-count-2 branch sets it
		// to the serial label followed by ", ".
		String progress="";
		linkView.setText(activity.getString(R.string.resource_origin)+book.getFormat2());
		// Only finished books get clickable web links in the source line; other books have
		// auto-linking turned off.
		if(book.isFinished()){
		    linkView.setAutoLinkMask(Linkify.WEB_URLS);
		    linkView.setMovementMethod(LinkMovementMethod.getInstance());
		}else{
		linkView.setAutoLinkMask(0);
		}
		// Chapter count 2 shows the latest-chapter header and list, the chapter button and the
		// read-online button, and hides download and read. The route checks below set readButton2
		// again.
		if(book.getChapterCount()==2){
			progress=activity.getString(R.string.serial_books_label)+", ";
			categoryButton.setVisibility(View.VISIBLE);
			readOnlineButton.setVisibility(View.VISIBLE);
			readButton2.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			latestChapterView.setVisibility(View.VISIBLE);
			latestChapterView.setText(activity.getString(R.string.bookonline_latest_chapter)+book.getSummary());
			chapterList.setAdapter(chapterAdapter);
			chapterList.setVisibility(View.VISIBLE);
		}else{
			chapterList.setVisibility(View.GONE);
			latestChapterView.setVisibility(View.GONE);
			readOnlineButton.setVisibility(View.GONE);
			categoryButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
		}
		
		// Progress 0, and any value other than 1 or 2, shares the unknown text. For example, a
		// chapter-count-2 book with progress 1 shows "<serial label>, " followed by the incomplete
		// string.
		switch(book.getProgress()){
		case 0:
		default:
			progressView.setText(progress+activity.getString(R.string.book_progress_unknow));
			break;
		case 1:
			progressView.setText(progress+activity.getString(R.string.book_progress_incomplete));
			break;
		case 2:
			progressView.setText(progress+activity.getString(R.string.book_progress_complete));
			break;
		}
		readButton2.setEnabled(true);
		// Each refresh attaches a new listener, which replaces the previous one.
		readButton2.setOnClickListener(new OpenBookClickListener(this));
		
	    // On the local route the download button becomes a delete button and the read button
	    // shows, overriding the visibility chosen above.
	    if (isLocalRoute()) {
	        downloadButton.setEnabled(true);
	        downloadButton.setBackgroundResource(R.drawable.btn_favorites_bg);
	        downloadButton.setText(activity.getString(R.string.btn_delete));
	        downloadButton.setOnClickListener(new DeleteClickListener(this));
	        readButton2.setVisibility(View.VISIBLE);
	        readOnlineButton.setVisibility(View.GONE);
	    } else {
	        // On other routes this refreshes favorite state and download status, makes the
	        // download button a toggle, and shows the read button only for progress 2 when the
	        // chapter count is not 2.
	        ResourceHelper.updateFavoriteState(detailItem);
	        this.notifyStatusChanged();
	        downloadButton.setBackgroundResource(R.drawable.btn_download_bg);
	        downloadButton.setOnClickListener(new ToggleClickListener(this));
	        if(detailItem.getProgress()==2&&book.getChapterCount()!=2){
	        	readButton2.setVisibility(View.VISIBLE);
	        }else{
	        	readButton2.setVisibility(View.GONE);
	        }
	    }
	    // On the favorites route the item is marked selected and the favorite buttons keep their
	    // current visibility. Elsewhere the resource status is refreshed and the add or remove
	    // button shows according to isSelected.
	    if (isFavoritesRoute()) {
	        detailItem.setSelected(true);
	    } else {
	        ResourceHelper.refreshResourceStatus(detailItem, activity);
	        Log.v(TAG,"MyFavoritesFlag ["+detailItem.isSelected()+"]");
	        if (!detailItem.isSelected()) {
	            addFavoriteButton.setVisibility(View.VISIBLE);
		    removeFavoriteButton.setVisibility(View.GONE);
	        } else {
	            addFavoriteButton.setVisibility(View.GONE);
		    removeFavoriteButton.setVisibility(View.VISIBLE);
	        }
	        // Both favorite buttons hide in the same case that shows the read button: progress 2
	        // with a chapter count other than 2.
	        if(detailItem.getProgress()==2&&book.getChapterCount()!=2){
        	addFavoriteButton.setVisibility(View.GONE);
		    removeFavoriteButton.setVisibility(View.GONE);
	        }
	    }
	}
	
	
	/**
	 * Adapter for the chapter rows; drawing each row reads the enclosing page's detailItem,
	 * currentChapter and chapterOpening.
	 */
	class ChapterAdapter extends BaseAdapter {
		
		private BookOnlineActivity activity=null;
		List chapters;
		
		ChapterAdapter(Context context,BookOnlineActivity activity){
			this.activity=activity;
			// chapters has no initializer and is always null here, so each adapter starts with an
			// empty LinkedList until setChapters replaces it.
			if(chapters==null){
				chapters=new LinkedList();
			}
		}
		
		public NovelItem.NovelChapter getItem(int position){
			return (NovelItem.NovelChapter)chapters.get(position);
		}
		
		/**
		 * Keeps the caller's list itself, so later changes to that list appear after
		 * notifyDataSetChanged.
		 */
		public void setChapters(List list){
			chapters=list;
		}
		
		public int getCount(){
			return chapters.size();
		}
		
		public long getItemId(int position) {
			 return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ChapterViewHolder holder;  
			View rowView;  
			
			LayoutInflater inflater =(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (convertView == null) { /** 如果缓存convertView为空，则需要创建View */  
				rowView =inflater.inflate(R.layout.bookonline_book_chapter_detail_list_item,parent,false);  
				holder =new ChapterViewHolder();  
				holder.titleView=(TextView)rowView.findViewById(R.id.book_category_title);
				holder.progressBar=(ProgressBar)rowView.findViewById(R.id.open_chapter_progressbar);
				holder.downloadedIcon=(ImageView)rowView.findViewById(R.id.downloaded_hint_image);
				rowView.setTag(holder); /** 将ViewHolder存储在View中 （即将控件的引用存到Tag中） */  
			}else {  
				holder = (ChapterViewHolder) convertView.getTag(); /** 重获取ViewHolder */  
				rowView=convertView;  
			}
			
			NovelItem.NovelChapter chapter=(NovelItem.NovelChapter)chapters.get(position);
			
			if(chapter!=null){
				// A chapter counts as downloaded when "<filename>_<id>/<seq>.lts" exists, e.g.
				// "abc_42/7.lts", the directory downloads write and openLocalBook reads.
				String filePath =AppConfig.getResourceFilePath("book",detailItem.getBook().getDescription()+"_"+detailItem.getBook().getId()+"/"+chapter.getSeq()+".lts");
				File file =new File(filePath);
				if(file.exists()){
					holder.downloadedIcon.setVisibility(View.VISIBLE);
				}else{
					holder.downloadedIcon.setVisibility(View.GONE);
				}
				holder.titleView.setText(chapter.getTitle());
				NovelItem.NovelChapter currentChapter=BookDetailPageView.this.getCurrentChapter();
				// The loading label is looked up on every call because the holder does not keep
				// it.
				TextView loadingView=(TextView)rowView.findViewById(R.id.bookonline_chapter_opening);
				// Only the row being opened swaps its title for the progress bar and loading text.
				// The other rows use INVISIBLE for the spinner and label, which keeps their space
				// in the row.
				if(currentChapter!=null&&currentChapter.getSeq().equals(chapter.getSeq())&&BookDetailPageView.this.chapterOpening){
					
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.titleView.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
				}else{
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.titleView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.INVISIBLE);
				}
			}
			return rowView;
		}
		
		class ChapterViewHolder { 
			  TextView titleView;  
			  ProgressBar progressBar;
			  ImageView downloadedIcon;
		}
	}
	
	
}
