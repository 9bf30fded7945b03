/*
 * Root layout of the reading screen, which holds back drawing of its children while the app-wide
 * reader reports a pending layout whose orientation still differs from the display's. On every
 * size change it passes the new size to the shared ImageCache. Under the defaultDark color profile
 * it also repaints the initial page frame with dark drawables matching the new orientation.
 * Drawing resumes, and the pending flag is cleared, on the first draw where the orientations
 * agree.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.ImageCache;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.app.core.BookApp;

public class BookMainLayout extends RelativeLayout {

	private static final String TAG = "wowReader.BookMainLayout";

	private Context mContext;

	public BookMainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// FBReader.instance has to exist whenever this view draws, since it holds the pending flag
		// this check reads and clears.
		if(FBReader.instance.isLayoutPending())
		{
			// skip drawing while the layout orientation does not match the screen
			final int width = getWidth();
			final int height = getHeight();
			WindowManager wm = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay(); 
			final int screenWidth = display.getWidth();
			final int screenHeight = display.getHeight();
			// Only a strict mismatch skips the draw; e.g. an 800x1280 view on a 1280x800 display
			// skips, while a square view or a square display falls through and clears the flag.
			if(((height>width) && (screenHeight<screenWidth))||
					((height<width) && (screenHeight>screenWidth)))
			{
				Log.v(TAG,"Wrong layout size: w["+width+"],"+"h["+height+"]"
						+"   Real Size: "+"w["+screenWidth+"],"+"h["+screenHeight+"]");
				return;
			}else
			{
				// Once cleared, later draws go straight to super without querying the display.
				FBReader.instance.setLayoutPending(false);
			}
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Keeps the cache's bitmap size equal to the layout, so the page bitmaps taken from it fit
		// the new size.
		ImageCache.getInstance().setSize(w, h);

		BookApp wowApp = (BookApp) BookApp.getInstance();
		
   		if(wowApp.getColorProfileName().compareTo("defaultDark") == 0 ){
   			final RelativeLayout initLayout = (RelativeLayout) findViewById(R.id.init_view);
   			// OR with 0xff000000 forces full opacity whatever alpha byte the profile color
   			// carries.
   			initLayout.setBackgroundColor(wowApp.getColorProfile().background.getValue().getIntValue() | 0xff000000);
   			
   			final ImageView vInitSideShadow = (ImageView) findViewById(R.id.init_page_side_shadow);
   			final ImageView vInitPageLeftSide = (ImageView) findViewById(R.id.init_page_left_side);
   			final ImageView vInitPageTopSide = (ImageView) findViewById(R.id.init_page_top_side);
   			final ImageView vInitPageRightSide = (ImageView) findViewById(R.id.init_page_right_side);
   			final ImageView vInitPageBottomSide = (ImageView) findViewById(R.id.init_page_bottom_side);
   			
   			// w > h picks the landscape drawables; the portrait branch leaves the left-side view
   			// as it was and gives the side-shadow view the portrait left-edge drawable.
   			if (w > h) {
				vInitSideShadow.setBackgroundResource(R.drawable.landpage_middle_darkmode);
				if(vInitPageLeftSide != null) {
					vInitPageLeftSide.setBackgroundResource(R.drawable.landpage_left_darkmode);
				}
				vInitPageTopSide.setBackgroundResource(R.drawable.landpage_top_darkmode);
				vInitPageRightSide.setBackgroundResource(R.drawable.landpage_right_darkmode);
				vInitPageBottomSide.setBackgroundResource(R.drawable.landpage_bottom_darkmode);
			} else {
				vInitSideShadow.setBackgroundResource(R.drawable.portpage_left_darkmode);
				vInitPageTopSide.setBackgroundResource(R.drawable.portpage_top_darkmode);
				vInitPageRightSide.setBackgroundResource(R.drawable.portpage_right_darkmode);
				vInitPageBottomSide.setBackgroundResource(R.drawable.portpage_bottom_darkmode);
			}
		}
   		
   		
	}
}
