/*
 * Animates a book cover from its shelf slot into an opening page that grows to page size, which is
 * half the display in landscape; with reverse set, it plays the same motion backwards. The
 * constructor captures the cover bitmap, the shelf snapshot and the start and end geometry.
 * applyTransformation turns each progress value into two perspective matrices and two clip paths,
 * all held in fields. dispatchDraw paints with them, so it must run after applyTransformation for
 * the same frame. The back quad shows the snapshot growing from the cover's rectangle to the full
 * page, and the front quad is the turning cover, replaced after the halfway point by the snapshot
 * or an alternate bitmap.
 */
package com.syvorio.wowreader.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.syvorio.wowreader.drawable.FastBitmapDrawable;
import com.syvorio.wowreader.ui.DensityHelper;
import com.syvorio.wowreader.ui.ImageCache;
import com.syvorio.wowreader.view.BookShelvesFrame;
import com.syvorio.wowreader.view.MovableBookShelfView.BookItemView;

public class FlyBookAnimation extends Animation {
    private static final String TAG = "wowReader.FlyBookAnimation";

    private final int ANIM_STATE_DOING_PLACEHOLDER = 10;

    private final int ORIENTATION_PORTRAIT_PLACEHOLDER = 11; // 纵向显示
    private final int ORIENTATION_LANDSCAPE_PLACEHOLDER = 12; // 横向显示

    private final float FLIP_DURATION_SCALE = 1000.0f;

    /**
     * Distance the page's top-left corner travels by progress 1; it is chosen so the corner ends
     * at x = mWidth in landscape or x = 0 in portrait, and at y = 0.
     */
    private float deltaX;
    private float deltaY;

    /**
     * Top-left of the cover page at progress 0, in the same coordinates as rect, inset by a
     * density-scaled margin.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Pixel size of the cover bitmap, used as the front source quad before the halfway point.
     */
    private float bitmapWidth;
    private float bitmapHeight;

    private float pageWidth;
    private float pageHeight;

    private boolean reverse;
    /**
     * Written by applyTransformation and read by dispatchDraw to choose the front bitmap.
     */
    private boolean pastHalf;
    private Bitmap frontBitmap;
    private Bitmap nextBitmap;
    /**
     * Differs from nextBitmap only for a reverse animation in portrait.
     */
    private Bitmap altBitmap;

    private Matrix frontMatrix;
    private Matrix backMatrix;

    private Path frontPath;
    private Path backPath;

    private Paint paint;

    private int orientation; // 屏幕显示方向

    /**
     * Target page size: the display size, with the width halved in landscape.
     */
    private int mWidth;
    private int mHeight;

    private boolean landscape;

    public static final int NO_ANIMATION = 0;

    public static final int DOING_ANIMATION = 1;

    public static final int PRE_CLOSE_ANIMATION = 2;

    public static final int AFTER_OPEN_ANIMATION = 3;

    public FlyBookAnimation(Context context, View v, boolean reverse, BookShelvesFrame shelves, Rect rect) {
        super();
        this.reverse = reverse; // 是否逆向翻页动画
        this.pastHalf = false; // 动画是否已过一半
        DensityHelper dh = DensityHelper.getInstance();

        // Assumes v is a BookItemView whose cover drawable is a FastBitmapDrawable; any other view
        // throws ClassCastException.
        frontBitmap = ((FastBitmapDrawable) ((BookItemView) v).coverView.getDrawable()).getBitmap();

        bitmapWidth = frontBitmap.getWidth();
        bitmapHeight = frontBitmap.getHeight();

        pageWidth = dh.dpToPixels((float)520 / 6); // 首页宽度
        pageHeight = dh.dpToPixels((float)656 / 6); // 首页高度

        // 首页页面起始点（左上角）坐标
        offsetX = rect.left + DensityHelper.getInstance().dpToPixels((float)36 / 6);
        offsetY = rect.top + DensityHelper.getInstance().dpToPixels((float)44 / 6);

        int width, height;

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        width = display.getWidth();
        height = display.getHeight();

        landscape = width > height; // 判断是否横屏
        // For example, a 1280x800 display gives mWidth 640 and mHeight 800.
        if (landscape)
            width /= 2;

        mWidth = width;
        mHeight = height;

        // x、y方向的偏移量
        deltaX = landscape ? (width - offsetX) : -offsetX;
        deltaY = -offsetY;

        // When the landscape flag here matches ImageCache's, setCorner copies coordinates
        // unchanged; otherwise it switches to one of two rotated coordinate mappings.
        boolean flippedForFlyout = landscape != ImageCache.getInstance().isLandscape();
        if (!flippedForFlyout) {
            orientation = ANIM_STATE_DOING_PLACEHOLDER;
        } else {
            orientation = landscape ? ORIENTATION_LANDSCAPE_PLACEHOLDER : ORIENTATION_PORTRAIT_PLACEHOLDER;
        }

        nextBitmap = shelves.getSnapshotBitmap(); // 配置view的bitmap

        // Only a reverse animation in portrait takes ImageCache's alternate bitmap for the back of
        // the turning page; otherwise the shelf snapshot is reused.
        if (!landscape && reverse) {
            altBitmap = ImageCache.getInstance().getAltBitmap();
        } else {
            altBitmap = nextBitmap;
        }

        frontMatrix = new Matrix();
        backMatrix = new Matrix();

        frontPath = new Path();
        backPath = new Path();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);
    }

    /**
     * Stores point (width, height) as corner number corner (0 to 3) at result[corner*2] and
     * result[corner*2+1], mapped by orientation: unchanged, to (height, mWidth - width), or to
     * (mHeight - height, width); with mWidth 480 the portrait mapping turns (480, 0) into (0, 0).
     */
    private void setCorner(int corner, float[] result, float width, float height) {
        switch (orientation) {
        case ANIM_STATE_DOING_PLACEHOLDER:
            result[corner * 2] = width;
            result[corner * 2 + 1] = height;
            break;
        case ORIENTATION_PORTRAIT_PLACEHOLDER:
            result[corner * 2] = height;
            result[corner * 2 + 1] = mWidth - width;
            break;
        case ORIENTATION_LANDSCAPE_PLACEHOLDER:
            result[corner * 2] = mHeight - height;
            result[corner * 2 + 1] = width;
            break;
        }
    }

    /**
     * 根据动画进度计算页面的变换矩阵和裁剪路径
     */
    @Override
    protected void applyTransformation(float pos, Transformation t) {
        // Reverse runs the same geometry backwards, so progress 1 maps to the shelf position.
        if (reverse) {
            pos = 1.0f - pos;
        }

        // At pos 0 the page sits at offsetX/offsetY with the cover size; at pos 1 its corner
        // reaches offset plus delta and its size reaches mWidth by mHeight.
        float x1 = offsetX + deltaX * pos; // 起始坐标X
        float y1 = offsetY + deltaY * pos; // 起始坐标Y
        float width = pageWidth + (mWidth - pageWidth) * pos; // 设置动画页宽度
        float height = pageHeight + (mHeight - pageHeight) * pos; // 动画页高度
        float x2 = x1 + width; // 结束点坐标X
        float y2 = y1 + height; // 结束点坐标Y

        // The flip angle is pi*pos. At pos 0, sin is 0, scale is 1 and depthOffset equals width,
        // so the front quad matches the page rectangle. At pos 0.5, cos is 0, so the free edge
        // sits on the hinge at x1; with width 400, scale is 1000/600, about 1.67. At pos 1,
        // depthOffset is -width, which puts the free edge left of the hinge. Scale stretches the
        // free edge's height around the page's vertical centre.
        float sin = FloatMath.sin((float)Math.PI * pos);
        float scale = 1000.0f / (1000.0f - width * sin);
        float depthOffset = width * scale * FloatMath.cos((float)Math.PI * pos);

        // The source changes at the midpoint, where depthOffset passes through zero.
        pastHalf = pos > 0.5f;

        // Source corners follow preDst's order: hinge top, hinge bottom, free-edge bottom,
        // free-edge top. Before halfway the source is the whole cover; after it, a page-sized
        // rectangle, with x reversed in landscape.
        float preSrc[] = new float[8];
        if (pastHalf) {
            if (landscape) {
                setCorner(0, preSrc, mWidth, 0.0f);
                setCorner(1, preSrc, mWidth, mHeight);
                setCorner(2, preSrc, 0, mHeight);
                setCorner(3, preSrc, 0, 0);
            } else {
                setCorner(0, preSrc, 0, 0);
                setCorner(1, preSrc, 0, mHeight);
                setCorner(2, preSrc, mWidth, mHeight);
                setCorner(3, preSrc, mWidth, 0);
            }
        } else {
            preSrc[0] = 0;
            preSrc[1] = 0;
            preSrc[2] = 0;
            preSrc[3] = bitmapHeight;
            preSrc[4] = bitmapWidth;
            preSrc[5] = bitmapHeight;
            preSrc[6] = bitmapWidth;
            preSrc[7] = 0;
        }

        float postSrc[] = new float[8];
        // In landscape, source x runs from mWidth to twice mWidth, which is the right half of a
        // source twice the page width.
        if (landscape) {
            setCorner(0, postSrc, mWidth, 0);
            setCorner(1, postSrc, mWidth, mHeight);
            setCorner(2, postSrc, mWidth + mWidth, mHeight);
            setCorner(3, postSrc, mWidth + mWidth, 0);
        } else {
            setCorner(0, postSrc, 0, 0);
            setCorner(1, postSrc, 0, mHeight);
            setCorner(2, postSrc, mWidth, mHeight);
            setCorner(3, postSrc, mWidth, 0);
        }

        float preDst[] = new float[8];
        preDst[0] = x1;
        preDst[1] = y1;
        preDst[2] = x1;
        preDst[3] = y2;
        preDst[4] = x1 + depthOffset;
        preDst[5] = y1 + 0.5f * height * (1.0f + scale);
        preDst[6] = x1 + depthOffset;
        preDst[7] = y1 + 0.5f * height * (1.0f - scale);

        float[] preCorner = preDst;
        // frontPath outlines the turning page's projected quad and backPath the flat page
        // rectangle; dispatchDraw clips each bitmap to its path.
        frontPath.reset();
        frontPath.moveTo(preCorner[0 * 2 + 0], preCorner[0 * 2 + 1]);
        frontPath.lineTo(preCorner[1 * 2 + 0], preCorner[1 * 2 + 1]);
        frontPath.lineTo(preCorner[2 * 2 + 0], preCorner[2 * 2 + 1]);
        frontPath.lineTo(preCorner[3 * 2 + 0], preCorner[3 * 2 + 1]);
        frontPath.close();

        float postDst[] = new float[8];
        postDst[0] = x1;
        postDst[1] = y1;
        postDst[2] = x1;
        postDst[3] = y2;
        postDst[4] = x2;
        postDst[5] = y2;
        postDst[6] = x2;
        postDst[7] = y1;

        float[] postCorner = postDst;
        backPath.reset();
        backPath.moveTo(postCorner[0 * 2 + 0], postCorner[0 * 2 + 1]);
        backPath.lineTo(postCorner[1 * 2 + 0], postCorner[1 * 2 + 1]);
        backPath.lineTo(postCorner[2 * 2 + 0], postCorner[2 * 2 + 1]);
        backPath.lineTo(postCorner[3 * 2 + 0], postCorner[3 * 2 + 1]);
        backPath.close();

        frontMatrix.reset();
        // With four point pairs, setPolyToPoly builds a perspective mapping from each source quad
        // onto its destination quad.
        frontMatrix.setPolyToPoly(preSrc, 0, preDst, 0, 4);

        backMatrix.reset();
        backMatrix.setPolyToPoly(postSrc, 0, postDst, 0, 4);
    }

    public void dispatchDraw(Canvas canvas) {
        // The back page is drawn first so the turning page paints over it, and each draw has its
        // own save/restore so the two clips never combine.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipPath(backPath);
        canvas.drawBitmap(nextBitmap, backMatrix, paint);
        canvas.restore();

        // Clip the page itself to only draw where the pre matrix is located.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipPath(frontPath);

        // Past halfway the front shows the page's reverse side: the snapshot in landscape, or
        // altBitmap in portrait, which equals nextBitmap unless reversed.
        if (pastHalf) {
            if (landscape) {
                canvas.drawBitmap(nextBitmap, frontMatrix, paint);
            } else {
                canvas.drawBitmap(altBitmap, frontMatrix, paint);
            }
        } else {
            canvas.drawBitmap(frontBitmap, frontMatrix, paint);
        }
        canvas.restore();
    }

}
