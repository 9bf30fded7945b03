/*
 * Simulates a page being curled back by a drag and paints it onto an Android Canvas. computeFlip
 * turns a touch point and the drag's start corner into a buffer of polygon points, index
 * boundaries that split that buffer into regions, a fold angle, a shade factor and a bitmap
 * transform, and publishes them under the object's lock. drawPage copies them out under the same
 * lock, builds Paths from the index ranges and layers bitmaps, clips and gradients. setPageBounds
 * must run before either, since it sets the page rectangle, the orientation and the outside-page
 * clip and clears the active flag. setWidget must run before drawPage, which asks the widget for
 * the page direction, and one instance is shared through getInstance.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;

import org.geometerplus.zlibrary.core.view.PageView.PageIndex;

public class PageFlipper {
	/**
	 * Frame count used by logFps: a rate is logged on the call where the counter, before
	 * incrementing, equals this value, computed as 1000*5/elapsed ms; for example 100 ms elapsed
	 * logs 50.
	 */
	private static final int SAMPLE_PERIOD_FRAMES = 5;

	/**
	 * Page rectangle from setPageBounds; drawPage uses it only when no flip is active, to draw the
	 * flat page.
	 */
	private int mLeft, mRight;
	private int mBottom, mTop;
	/**
	 * Outline of the still-flat part of the current page, rebuilt in every drawPage call from the
	 * point buffer or, when inactive, from the page rectangle.
	 */
	private Path mPagePath;
	/**
	 * Outline of the curled strip; when the fold angle is 0 it is a copy of mFoldShadowPath.
	 */
	private Path mFoldPath;
	/**
	 * Clip for the back of the folded paper, where a bitmap is drawn through mBitmapMatrix.
	 */
	private Path mFoldShadowPath;
	/**
	 * Strip on the flat page between the arcStart1 and arcStart2 lines, filled with the
	 * mShadeColorsB gradient.
	 */
	private Path mBackShadowPath;
	/**
	 * Three fans that share the folded tip as first vertex and take consecutive, overlapping
	 * triples of the seven points after bounds[5]; A and C get linear gradients, B a radial one,
	 * and all three are built and drawn only for a nonzero angle.
	 */
	private Path mFoldHighlightPathA;
	private Path mFoldHighlightPathB;
	private Path mFoldHighlightPathC;
	/**
	 * Area beyond the fold where the revealed page bitmap shows through.
	 */
	private Path mFrontPath;
	/**
	 * Whole view minus the page rectangle, so drawPage can paint outside the page without touching
	 * it.
	 */
	private Region mClipRegion;
	private Paint mPaint;
	private Paint mLinePaint;
	private Paint mShadowPaint;
	/**
	 * Scratch transform built by computeFlip; mMatrixSaved is the copy published under the lock
	 * and mBitmapMatrix the copy drawPage takes, so a running draw never sees a half-built matrix.
	 */
	private Matrix mMatrix;
	private Matrix mMatrixSaved;
	private Matrix mBitmapMatrix;
	private long mStartTime;
	private int mFrameCount;
	/**
	 * Shared instance; getInstance creates it on the first call without locking.
	 */
	private static PageFlipper sInstance;

	/**
	 * Shade factor published by computeFlip; drawPage multiplies every shade alpha by it, so 0
	 * gives fully transparent shading.
	 */
	private float mFoldScale;
	private boolean mActive = false;
	/**
	 * True when the page is wider than tall; it changes the rejection limits, the curl radius
	 * formulas and how the back of the fold is drawn.
	 */
	private boolean mHorizontal = true;
	/**
	 * Cosine and sine of the fold angle; the compute*Point helpers rotate into and out of a frame
	 * whose first axis runs along the drag direction.
	 */
	private float mCos, mSin;
	/**
	 * Radius of the curl; mArcLength is half its circumference, pi times this.
	 */
	private float mRadius;
	/**
	 * dy/dx of the drag, used to slide along lines parallel to the fold; 1 or -1 for a horizontal
	 * drag.
	 */
	private float mSlope;
	private float mArcLength;
	/**
	 * Largest accepted fold angle in radians, compared with an atan result; steeper drags are
	 * clamped to it.
	 */
	private float mMaxAngle;
	/**
	 * Fold angle in degrees; drawPage treats exactly 0 as the straight-fold layout, whose indices
	 * mean different things.
	 */
	private float mAngleDegrees;
	/**
	 * Width of the shading around the folded tip, also the radius of its radial gradient.
	 */
	private float mFoldWidth;
	private ZLAndroidWidget mWidget;

	private final String TAG = "wowReader.PageFlipping";

	/**
	 * Offsets into mPoints; for an angled fold, pairs from [0] to [1] outline the flat page up to
	 * the curl's peak, [1] to [2] hold the rest of the curl, [2] to [3] the reflected corners, [3]
	 * to [4] the revealed area, [4] to [5] the back shadow strip, [5] to [6] the tip-shading
	 * points, and from [6] seven gradient anchors. The Copy array is the snapshot drawPage reads.
	 */
	private int mBoundIndices[] = new int[8];
	private int mBoundIndicesCopy[] = new int[8];

	/**
	 * Half the sine table size; the 20 table steps also fix how many curl pairs computeFlip emits.
	 */
	private final int mHalfPointCount = 10;
	/**
	 * Capacity of the point buffer and the length copied between it and the published arrays.
	 */
	private final int mPointCount = 74;
	/**
	 * Published points; the rows are shared with the pointsLocal array of the computeFlip call
	 * that filled them, because System.arraycopy on a float[][] copies row references. This works
	 * because computeFlip allocates new rows each call and does not write them after publishing;
	 * the same holds for mPointsCopy.
	 */
	private float mPoints[][] = new float[mPointCount][2];
	private float mPointsCopy[][] = new float[mPointCount][2];

	/**
	 * Sine and cosine of (i+1)*pi/20 for i from 0 to 19, so index 9 is pi/2 (full radius) and
	 * index 19 is pi; computeArcPoint reads mSinTable.
	 */
	private final float[] mSinTable = new float[mHalfPointCount * 2];
	private final float[] mCosTable = new float[mHalfPointCount * 2];

	/**
	 * Reflects a page point across the curl: r1 is its distance from (endX,endY) along the drag
	 * direction, r2 its offset along the fold line; r1 is mirrored and pushed one arc length
	 * further, then rotated back. With mCos 1, mSin 0, end (100,0), x 150 and an arc length of 30,
	 * r1 is 50, z3 is -20 and the result x is 80 with y unchanged.
	 */
	private final void computeFoldPoint(final float x, final float y, final float endX, final float endY, final float[] point) {
		final float r1 = (x - endX) * mCos + (y - endY) * mSin;
		final float r2 = (endX - x) * mSin + (y - endY) * mCos;

		final float z3 = r1 > 0 ? - r1 + mArcLength : - r1 - mArcLength;

		point[0] = z3 * mCos - r2 * mSin + endX;
		point[1] = z3 * mSin + r2 * mCos + endY;
	}

	private final void setPoint(final float x, final float y, final float[] xy) {
		xy[0] = x;
		xy[1] = y;
	}

	/**
	 * Places a point on the curl's visible profile: keeps the point's offset r2 along the fold
	 * line and replaces its distance from the end point by radius*sin(table angle at index),
	 * signed by dragKoeff. Index 9 gives the full radius, the peak; index 19 gives nearly 0, back
	 * at the fold line.
	 */
	private final void computeArcPoint(final int index, final float x, final float y, final float endX, final float endY, final float[] point, final int dragKoeff) {
		final float r2 = (endX - x) * mSin + (y - endY) * mCos;
		final float x3 = mRadius * mSinTable[index] * dragKoeff;

		point[0] = x3 * mCos - r2 * mSin + endX;
		point[1] = x3 * mSin + r2 * mCos + endY;
	}

	/**
	 * Wraps a point around the curl cylinder: the distance r1 along the drag direction is treated
	 * as arc length, so its projection is radius*sin(r1/radius). With radius 10 and r1 of 5*pi the
	 * result lies 10 from the end point, the peak; larger r1 curls back toward it.
	 */
	private final void computeSinePoint(final float x, final float y, final float endX, final float endY, final float[] point) {
		final float r1 = (x - endX) * mCos + (y - endY) * mSin;
		final float r2 = (endX - x) * mSin + (y - endY) * mCos;
		final float x3 = mRadius * FloatMath.sin(r1 / mRadius);

		point[0] = x3 * mCos - r2 * mSin + endX;
		point[1] = x3 * mSin + r2 * mCos + endY;
	}


	private void logFps() {
		final long time = SystemClock.uptimeMillis();

		if (mStartTime == 0)
			mStartTime = time;

		if (mFrameCount++ == SAMPLE_PERIOD_FRAMES) {
			mFrameCount = 0;
			final long elapsed = time - mStartTime;
			mStartTime = time;
			Log.v(TAG, "FPS:  " + (int)(1000 * SAMPLE_PERIOD_FRAMES / elapsed));
		}
	}

	/**
	 * Allocates the paints, paths, matrices and clip region once; frames reset and reuse the paths
	 * and matrices.
	 */
	private void initPaints(final Context context) {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.WHITE);

		mLinePaint = new Paint();
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setAntiAlias(true);

		mShadowPaint = new Paint();
		mShadowPaint.setStyle(Paint.Style.FILL);
		mShadowPaint.setAntiAlias(true);
		mShadowPaint.setFilterBitmap(true);
		// Low alpha so the mirrored page drawn on the back of a vertical fold appears faint.
		mShadowPaint.setAlpha(32);

		mClipRegion = new Region();
		mMatrix = new Matrix();
		mMatrixSaved = new Matrix();
		mBitmapMatrix = new Matrix();

		mPagePath = new Path();
		mFrontPath = new Path();

		mFoldPath = new Path();
		mFoldShadowPath = new Path();
		mBackShadowPath = new Path();
		mFoldHighlightPathA = new Path();
		mFoldHighlightPathB = new Path();
		mFoldHighlightPathC = new Path();

		// Fills the tables from pi/20 up to pi in 20 equal steps.
		for (int i = 0; i < mHalfPointCount * 2; i++) {
			final float angle = (i + 1) * (float)Math.PI / (mHalfPointCount * 2);
			mSinTable[i] = FloatMath.sin(angle);
			mCosTable[i] = FloatMath.cos(angle);
		}
	}

	private PageFlipper(final Context context) {
		initPaints(context);
	}

	/**
	 * Later calls return the first instance and do not use their context argument.
	 */
	public static PageFlipper getInstance(final Context context) {
		if (sInstance == null)
			sInstance = new PageFlipper(context);

		return sInstance;
	}

	/**
	 * Stores the page rectangle, picks the orientation and clears the active flag, so the next
	 * drawPage paints a flat page until computeFlip publishes a new fold. w and h are the full
	 * view size: with w 800, h 600 and a page from (0,0) to (400,600), mClipRegion ends up as x
	 * 400 to 800.
	 */
	public void setPageBounds(final int left, final int top, final int right, final int bottom, final int w, final int h) {
		mActive = false;
		mHorizontal = (right - left) > (bottom - top);

		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;

		mPagePath.reset();
		mPagePath.moveTo(left, top);
		mPagePath.lineTo(right, top);
		mPagePath.lineTo(right, bottom);
		mPagePath.lineTo(0, bottom);
		mPagePath.close();

		// Resets the derived paths and transform so nothing from an earlier fold survives a bounds
		// change.
		mFrontPath.reset();
		mFoldPath.reset();
		mFoldShadowPath.reset();
		mBackShadowPath.reset();
		mFoldHighlightPathA.reset();
		mFoldHighlightPathB.reset();
		mFoldHighlightPathC.reset();

		mMatrix.reset();

		mClipRegion.set(0, 0, w, h);
		mClipRegion.op(left, top, right, bottom, Region.Op.DIFFERENCE);
	}

	/**
	 * Alpha stops for the gradients: A across the curl strip, B across the back shadow strip, C
	 * for the tip shading; the stops are evenly spaced because drawPage passes null positions.
	 */
	private final int mShadeAlphasA[] = new int[] {
		(int)0xA7, (int)0x60, (int)0x77, (int)0x60, (int)0x4B, (int)0x38,
		(int)0x28, (int)0x1A, (int)0x0F, (int)0x07, (int)0x02, (int)0x00
	};
	private final int mShadeAlphasB[] = new int[] {
		(int)0x00, (int)0x7F, (int)0x8F, (int)0x9F, (int)0xAF
	};
	private final int mShadeAlphasC[] = new int[] {
		(int)0x7F, (int)0x00
	};

	/**
	 * Per-frame colors: each alpha times the fade factor, shifted into the alpha byte with black
	 * RGB; 0xA7 (167) at fade 0.5 gives alpha 83.
	 */
	private int mShadeColorsA[] = new int[mShadeAlphasA.length];
	private int mShadeColorsB[] = new int[mShadeAlphasB.length];
	private int mShadeColorsC[] = new int[mShadeAlphasC.length];

	/**
	 * Paints one frame from the last published fold. bitmap1 is the revealed page when the widget
	 * reports PageIndex.previous, bitmap2 otherwise. Layers go back to front: outside area,
	 * revealed region, back shadow strip, flat page, tip shading, white fold fill, back of the
	 * fold, curl shading and the fold border, each covering the ones before.
	 */
	public void drawPage(final Canvas canvas, final Bitmap bitmap, final Bitmap bitmap1, final Bitmap bitmap2) {
		final Paint paint = new Paint();

		final boolean active;
		final float angle;
		final float fade;

		// Snapshot under the same lock computeFlip publishes with, so points, bounds, angle, fade
		// and matrix all come from a single computeFlip call.
		synchronized (this) {
			System.arraycopy(mPoints, 0, mPointsCopy, 0, mPointCount);
			System.arraycopy(mBoundIndices, 0, mBoundIndicesCopy, 0, mBoundIndicesCopy.length);

			active = mActive;
			angle = mAngleDegrees;
			fade = mFoldScale;

			mBitmapMatrix.set(mMatrixSaved);
		}

		float x = 0;
		float y = 0;

		if (active) {
			for (int i = 0; i < mShadeAlphasA.length; i++) {
				mShadeColorsA[i] = (int)(mShadeAlphasA[i] * fade) << 24;
			}

			for (int i = 0; i < mShadeAlphasB.length; i++) {
				mShadeColorsB[i] = (int)(mShadeAlphasB[i] * fade) << 24;
			}

			for (int i = 0; i < mShadeAlphasC.length; i++) {
				mShadeColorsC[i] = (int)(mShadeAlphasC[i] * fade) << 24;
			}

			// Outlines the flat page: the two points on the far edge, then the odd members of the
			// pairs from bounds[0] up to bounds[1], then the even members back down. For a
			// straight fold, pairs 4 to 7 give the rectangle from z2 to arcRightX: (z2,top),
			// (z2,bottom), (arcLeftX,bottom), (arcRightX,bottom), (arcRightX,top), (arcLeftX,top),
			// (arcLeftX,top).
			mPagePath.reset();
			mPagePath.moveTo(mPointsCopy[0][0], mPointsCopy[0][1]);
			mPagePath.lineTo(mPointsCopy[1][0], mPointsCopy[1][1]);
			for (int i = mBoundIndicesCopy[0]; i < mBoundIndicesCopy[1]; i += 2) {
				mPagePath.lineTo(mPointsCopy[i + 1][0], mPointsCopy[i + 1][1]);
			}
			for (int i = mBoundIndicesCopy[1]; i > mBoundIndicesCopy[0]; i -= 2) {
				mPagePath.lineTo(mPointsCopy[i - 2][0], mPointsCopy[i - 2][1]);
			}
			mPagePath.lineTo(mPointsCopy[mBoundIndicesCopy[0] - 1][0], mPointsCopy[mBoundIndicesCopy[0] - 1][1]);
			mPagePath.close();

			// Revealed region: the points from bounds[3] up to bounds[4].
			mFrontPath.reset();
			mFrontPath.moveTo(mPointsCopy[mBoundIndicesCopy[3]][0], mPointsCopy[mBoundIndicesCopy[3]][1]);
			for (int i = mBoundIndicesCopy[3] + 1; i < mBoundIndicesCopy[4]; i++) {
				mFrontPath.lineTo(mPointsCopy[i][0], mPointsCopy[i][1]);
			}
			mFrontPath.close();

			mBackShadowPath.reset();
			mBackShadowPath.moveTo(mPointsCopy[mBoundIndicesCopy[4]][0], mPointsCopy[mBoundIndicesCopy[4]][1]);
			for (int i = mBoundIndicesCopy[4] + 1; i < mBoundIndicesCopy[5]; i++) {
				mBackShadowPath.lineTo(mPointsCopy[i][0], mPointsCopy[i][1]);
			}
			mBackShadowPath.close();

			// Straight fold: the curl's back is the rectangle between the last curl pair (the
			// arc's right edge) and the reflected far edge stored at bounds[2]-2 and bounds[2]-1.
			if (angle == 0) {
				mFoldShadowPath.reset();
				mFoldShadowPath.moveTo(mPointsCopy[mBoundIndicesCopy[1] - 2][0], mPointsCopy[mBoundIndicesCopy[1] - 2][1]);
				mFoldShadowPath.lineTo(mPointsCopy[mBoundIndicesCopy[1] - 1][0], mPointsCopy[mBoundIndicesCopy[1] - 1][1]);
				mFoldShadowPath.lineTo(mPointsCopy[mBoundIndicesCopy[2] - 1][0], mPointsCopy[mBoundIndicesCopy[2] - 1][1]);
				mFoldShadowPath.lineTo(mPointsCopy[mBoundIndicesCopy[2] - 2][0], mPointsCopy[mBoundIndicesCopy[2] - 2][1]);
				mFoldShadowPath.close();

				mFoldPath.set(mFoldShadowPath);
			} else {
				// Tip of the folded corner, the first gradient anchor.
				x = mPointsCopy[mBoundIndicesCopy[6]][0];
				y = mPointsCopy[mBoundIndicesCopy[6]][1];

				// Back side of the folded corner
				mFoldShadowPath.reset();
				mFoldShadowPath.moveTo(x, y);
				mFoldShadowPath.lineTo(mPointsCopy[mBoundIndicesCopy[5]][0], mPointsCopy[mBoundIndicesCopy[5]][1]);
				// Triangle from the tip to the first shading point on row h and the last on column
				// z1.
				mFoldShadowPath.lineTo(mPointsCopy[mBoundIndicesCopy[6] - 1][0], mPointsCopy[mBoundIndicesCopy[6] - 1][1]);
				mFoldShadowPath.close();

				// Fold path
				mFoldPath.reset();
				// Walks the reflected points backwards, then down one side of the interleaved curl
				// pairs and up the other, closing the curl outline.
				mFoldPath.moveTo(mPointsCopy[mBoundIndicesCopy[3] - 1][0], mPointsCopy[mBoundIndicesCopy[3] - 1][1]);
				for (int i = mBoundIndicesCopy[3] - 2; i >= mBoundIndicesCopy[2]; i--) {
					mFoldPath.lineTo(mPointsCopy[i][0], mPointsCopy[i][1]);
				}
				for (int i = mBoundIndicesCopy[2] - 1; i > mBoundIndicesCopy[1] - 2; i -= 2) {
					mFoldPath.lineTo(mPointsCopy[i][0], mPointsCopy[i][1]);
				}
				for (int i = mBoundIndicesCopy[1] - 2; i < mBoundIndicesCopy[2]; i += 2) {
					mFoldPath.lineTo(mPointsCopy[i][0], mPointsCopy[i][1]);
				}
				mFoldPath.close();

				// Shaded side of fold path
				mFoldHighlightPathA.reset();
				mFoldHighlightPathA.moveTo(x, y);
				// Each fan is the tip plus three consecutive shading points, overlapping the next
				// fan by one point.
				for (int i = mBoundIndicesCopy[5]; i < mBoundIndicesCopy[5] + 3; i++) {
					mFoldHighlightPathA.lineTo(mPointsCopy[i][0], mPointsCopy[i][1]);
				}
				mFoldHighlightPathA.close();

				mFoldHighlightPathB.reset();
				mFoldHighlightPathB.moveTo(x, y);
				for (int i = mBoundIndicesCopy[5] + 2; i < mBoundIndicesCopy[5] + 5; i++) {
					mFoldHighlightPathB.lineTo(mPointsCopy[i][0], mPointsCopy[i][1]);
				}
				mFoldHighlightPathB.close();

				mFoldHighlightPathC.reset();
				mFoldHighlightPathC.moveTo(x, y);
				for (int i = mBoundIndicesCopy[5] + 4; i < mBoundIndicesCopy[5] + 7; i++) {
					mFoldHighlightPathC.lineTo(mPointsCopy[i][0], mPointsCopy[i][1]);
				}
				mFoldHighlightPathC.close();
			}
		} else {
			// No fold: the whole page rectangle is flat and nothing is clipped out of it.
			mFoldPath.reset();
			mPagePath.reset();
			mPagePath.addRect(mLeft, mTop, mRight, mBottom, Path.Direction.CCW);
		}

		// Requires setWidget to have been called.
		final PageIndex direction = mWidget.getPageType();

		final Bitmap mainBitmap;
		final Bitmap secondaryBitmap;

		// When vertical, going to PageIndex.previous and folding, the roles swap: bitmap is shown on the
		// fold and bitmap1 underneath. Otherwise bitmap is underneath.
		if (!mHorizontal && (direction == PageIndex.previous) && active) {
			mainBitmap = bitmap;
			secondaryBitmap = bitmap1;
		} else {
			mainBitmap = (direction == PageIndex.previous) ? bitmap1 : bitmap2;
			secondaryBitmap = bitmap;
		}

		// secondaryBitmap is drawn only outside the page rectangle here.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRegion(mClipRegion);
		canvas.drawBitmap(secondaryBitmap, 0, 0, mPaint);
		canvas.restore();

		if (active) {
			//Back shadow for fold
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// Revealed page, limited to the area beyond the fold.
			canvas.clipPath(mFrontPath);
			canvas.drawBitmap(mainBitmap, 0, 0, mPaint);
			canvas.restore();

			{
				// Both layouts run the gradient from the arcStart2 line to the arcStart1 line:
				// straight folds read them from the back shadow strip, angled folds from the
				// anchors after bounds[6].
				final int X = mBoundIndicesCopy[4];
				final Shader shader;
				if (angle == 0) {
					shader = new LinearGradient(
							mPointsCopy[X + 3][0], mPointsCopy[X + 3][1],
							mPointsCopy[X][0],     mPointsCopy[X][1],
							mShadeColorsB, null, Shader.TileMode.CLAMP
					);
				} else {
					final int Y = mBoundIndicesCopy[6];

					shader = new LinearGradient(
							mPointsCopy[Y + 2][0], mPointsCopy[Y + 2][1],
							mPointsCopy[Y + 1][0], mPointsCopy[Y + 1][1],
							mShadeColorsB, null, Shader.TileMode.CLAMP
					);
				}
				paint.setShader(shader);
				canvas.drawPath(mBackShadowPath, paint);
			}
		}

		//Primary page
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		// Flat page: clipped to the page outline with the curl subtracted, so the curl area stays
		// open for the layers drawn after it.
		canvas.clipPath(mPagePath);
		if (active) {
			canvas.clipPath(mFoldPath, Region.Op.DIFFERENCE);
		}
		canvas.drawBitmap(secondaryBitmap, 0, 0, mPaint);
		canvas.restore();

		if (active) {
			if (angle != 0) {
				// Tip shading: A and C fade linearly from the tip toward the two offset anchors, B
				// radially over mFoldWidth.
				final int Y = mBoundIndicesCopy[6];

				//Shaded side of fold
				paint.setShader(
				        new LinearGradient(
								x, y,
				                mPointsCopy[Y + 5][0], mPointsCopy[Y + 5][1],
				                mShadeColorsC, null, Shader.TileMode.CLAMP
				        )
				);

				canvas.drawPath(mFoldHighlightPathA, paint);

				paint.setShader(
				        new LinearGradient(
								x, y,
				                mPointsCopy[Y + 6][0], mPointsCopy[Y + 6][1],
				                mShadeColorsC, null, Shader.TileMode.CLAMP
				        )
				);
				canvas.drawPath(mFoldHighlightPathC, paint);

				// Shading around the folded corner
				paint.setShader(new RadialGradient(x, y, mFoldWidth, mShadeColorsC, null, Shader.TileMode.CLAMP));
				canvas.drawPath(mFoldHighlightPathB, paint);
			}


			// Fold background
			canvas.drawPath(mFoldPath, mPaint);

			// Secondary page
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// mPaint is a white fill, so the curl has just received an opaque white base; the back
			// of the page is drawn over the part of it inside mFoldShadowPath.
			canvas.clipPath(mFoldShadowPath);

			// Horizontal folds draw mainBitmap through the fold transform; vertical folds draw
			// secondaryBitmap through it at the faint mShadowPaint alpha.
			if (mHorizontal) {
				canvas.drawBitmap(mainBitmap, mBitmapMatrix, mPaint);
			} else {
				canvas.drawBitmap(secondaryBitmap, mBitmapMatrix, mShadowPaint);
			}

			canvas.restore();

			// Fold shading
			if (angle == 0) {
				final int Y = mBoundIndicesCopy[1] - 2;
				paint.setShader(
				        new LinearGradient(
				                mPointsCopy[Y][0], mPointsCopy[Y][1],
				                mPointsCopy[mBoundIndicesCopy[0]][0], mPointsCopy[mBoundIndicesCopy[0]][1],
				                mShadeColorsA, null, Shader.TileMode.CLAMP
				        )
				);
			} else {
				final int Y = mBoundIndicesCopy[6];

				paint.setShader(
				        new LinearGradient(
				                mPointsCopy[Y + 4][0], mPointsCopy[Y + 4][1],
				                mPointsCopy[Y + 3][0], mPointsCopy[Y + 3][1],
				                mShadeColorsA, null, Shader.TileMode.CLAMP
				        )
				);
			}

			canvas.drawPath(mFoldPath, paint);

			//Sharp fold border on primary page
			final int color = 0xD2 - (int)(mShadeAlphasA[0] * fade * 0.5f);
			mLinePaint.setColor(Color.rgb(color, color, color));

			// Straight folds draw only the reflected far edge, stored at bounds[2]-2 and
			// bounds[2]-1; angled folds stroke the whole curl outline.
			if (angle == 0) {
				final int Y = mBoundIndicesCopy[2] - 2;
				canvas.drawLine(
				        mPointsCopy[Y][0], mPointsCopy[Y][1],
				        mPointsCopy[Y + 1][0], mPointsCopy[Y + 1][1],
				        mLinePaint
				);
			} else {
				canvas.drawPath(mFoldPath, mLinePaint);
			}
		}
	}

	/**
	 * Lays out the fold for a drag from (startX,startY) to (x,y) within the given page box and
	 * publishes it; returns false, publishing nothing, when the drag is rejected. The fold line is
	 * the perpendicular bisector through the midpoint (endX,endY); folding along it carries the
	 * start point onto the touch point. When point is not null it receives x and the possibly
	 * clamped y.
	 */
	public boolean computeFlip(final float x, float y, final float startX, final float startY, final float left, final float top, final float right, final float bottom, final float[] point) {
		// Touches past the right edge are rejected; past the left edge only for horizontal pages.
		if ((mHorizontal && x < left) || x > right) {
			return false;
		}


		float endX = (x + startX) / 2;
		float endY = (y + startY) / 2;
		float dy = startY - endY;
		float dx = startX - endX;

		// A purely vertical drag has no finite slope for the fold formulas.
		if ((0 != dy) && (0 == dx))
			return false;

		int dragKoeff;

		final int[] bounds = new int[8];
		final float[] tempPoint = new float[2];

		// x and y coordinates of the fold shadow points
		final float[] foldPoints = new float[7];
		final float[] shadePoints = new float[7];

		final float[][] pointsLocal = new float[mPointCount][2];

		final float width = right - left;

		float degrees = 0;
		float fade = 0;

		// No movement: no layout is built; the zero-filled local buffers, angle 0 and fade 0 are
		// still published below.
		if (0 == dy && 0 == dx) {
			mMatrix.reset();
		} else {
			// 1 when the touch is left of the start point, -1 when right; it orients every arc
			// offset.
			dragKoeff = dx > 0 ? 1 : - 1;

			if (0 == dy && 0 != dx) {
				// Rejects folds whose line leaves a vertical page, or that cross the middle of a
				// horizontal page away from the side the drag started on.
				if (!mHorizontal && (endX < left || endX > right) || //Vertical
					mHorizontal &&
					    (
					            (startX == right && endX < (left + right) / 2) ||
					            (startX == left && endX > (left + right) / 2)
					    )
				) {
					return false;
				}

				if (mHorizontal) {
					// Radius peaks at the quarter point of the half holding the fold: with width
					// 800 and left 0, endX 600 gives 1+0.5*200 = 101 and fade 101/200, while endX
					// 500 gives 51.
					if (endX > 0.5f * width + left) {
						mRadius = 1 + 0.5f * (0.25f * width - Math.abs(endX - left - 0.75f * width));
					} else {
						mRadius = 1 + 0.5f * (0.25f * width - Math.abs(endX - left - 0.25f * width));
					}

					fade = mRadius / (0.25f * width);
				} else {
					// Vertical pages peak mid-page: width 480 and endX 240 give 5+0.5*240 = 125
					// and fade 125/240.
					mRadius = 5 + 0.5f * (0.5f * width - Math.abs(endX - left - 0.5f * width));
					fade = mRadius / (0.5f * width);
				}

				mArcLength = mRadius * (float)Math.PI;
				mSlope = dragKoeff;

				mSin = 0;
				mCos = 1;

				// z1 is the edge the drag started from, z2 the opposite one.
				float z1 = dx > 0 ? right : left;
				final float z2 = left + right - z1;

				// Continuing the radius 101 example with dragKoeff 1 and endX 600: h is about 317,
				// arcLeftX about 441, arcRightX about 542, arcStart1 about 457, arcStart2 about
				// 568 and midArcX about 759.
				final float h = dragKoeff * mArcLength;
				final float arcLeftX = endX - 0.5f *  h;
				final float arcRightX = arcLeftX + dragKoeff * mRadius;

				final float arcStart1 =  endX - 0.45f * h;
				final float arcStart2 =  endX - 0.1f * h;

				final float delta = mArcLength / 20 * dragKoeff;

				final float midArcX = h * 0.5f + endX;

				// Straight layout: points 0 to 3 the flat rectangle, 4 to 7 the curl as top/bottom
				// pairs, 8 and 9 the reflected far edge, 10 to 13 the revealed rectangle, 14 to 17
				// the back shadow strip; bounds[3], [6] and [7] stay 0.
				int p = 0;

				setPoint(z2, top, pointsLocal[p++]);
				setPoint(z2, bottom, pointsLocal[p++]);
				setPoint(arcLeftX, bottom, pointsLocal[p++]);
				setPoint(arcLeftX, top, pointsLocal[p++]);

				bounds[0] = p;

				setPoint(arcLeftX, top, pointsLocal[p++]);
				setPoint(arcLeftX, bottom, pointsLocal[p++]);
				setPoint(arcRightX, top, pointsLocal[p++]);
				setPoint(arcRightX, bottom, pointsLocal[p++]);

				bounds[1] = p;

				// When the arc's midpoint leaves the page, the far edge is wrapped onto the
				// cylinder instead of reflected flat.
				if ((midArcX < left) || (midArcX > right)) {
					computeSinePoint(z1, bottom, arcLeftX, endY, tempPoint);
					setPoint(tempPoint[0], top, pointsLocal[p++]);
					setPoint(tempPoint[0], bottom, pointsLocal[p++]);
				} else {
					computeFoldPoint(z1, bottom, arcLeftX, endY, tempPoint);
					setPoint(tempPoint[0], top, pointsLocal[p++]);
					setPoint(tempPoint[0], bottom, pointsLocal[p++]);
				}

				bounds[2] = p;

				setPoint(arcLeftX, top, pointsLocal[p++]);
				setPoint(arcLeftX, bottom, pointsLocal[p++]);
				setPoint(z1, bottom, pointsLocal[p++]);
				setPoint(z1, top, pointsLocal[p++]);

				bounds[4] = p;

				setPoint(arcStart1, top, pointsLocal[p++]);
				setPoint(arcStart1, bottom, pointsLocal[p++]);
				setPoint(arcStart2, bottom, pointsLocal[p++]);
				setPoint(arcStart2, top, pointsLocal[p++]);

				bounds[5] = p;

				mMatrix.reset();

				// Horizontal pages shift the back bitmap with the drag; vertical pages mirror it
				// about the fold's x.
				if (mHorizontal) {
					mMatrix.setTranslate(x - right + startX - left, 0);
				} else {
					mMatrix.setScale(-1, 1, endX, bottom);
				}
			} else if (0 != dy && 0 != dx) {
				// The angle lies in (-pi/2, pi/2) because dx is nonzero here.
				float angle = (float)Math.atan(dy / dx);

				// Clamps the touch y so the angle becomes plus or minus mMaxAngle: with a maximum
				// of pi/4, startX 800 and x 600, y ends 200 away from startY, and the midpoint,
				// deltas and angle are recomputed.
				if (Math.abs(angle) > mMaxAngle) {
					final float myTan = (float)Math.tan(mMaxAngle);
					final float h = (startX - x) * myTan;

					if (angle > 0) {
						y = startY - h;
					} else {
						y = startY + h;
					}

					endX = (x + startX) / 2;
					endY = (y + startY) / 2;
					dy = startY - endY;
					dx = startX - endX;

					angle = (float)Math.atan(dy / dx);
				}

				// Where the fold line crosses the bottom row (dy > 0) or the top row; the
				// rejection below uses it as the straight case uses endX.
				final float edgeX;

				if (dy > 0)
					edgeX = endX - (bottom - endY) *  dy / dx;
				else
					edgeX = endX + (endY - top) *  dy / dx;

				if ((!mHorizontal && (edgeX < left || edgeX > right)) || //Vertical
					(mHorizontal &&
					    (
					            (startX == right && edgeX < (left + right) / 2) ||
					            (startX == left && edgeX > (left + right) / 2)))
				) {
					return false;
				}


				if (mHorizontal) {
					if (edgeX > 0.5f * width + left) {
						mRadius = 1 + 0.5f * (0.25f * width - Math.abs(edgeX - left - 0.75f * width));
					} else {
						mRadius = 1 + 0.5f * (0.25f * width - Math.abs(edgeX - left - 0.25f * width));
					}

					// Angled folds add 0.4 to the fade.
					fade = 0.4f + mRadius / (0.5f * width);
				} else {
					mRadius = 5 + 0.5f * (0.5f * width - Math.abs(edgeX - left - 0.5f * width));
					fade = 0.4f + mRadius / width;
				}


				mSlope = dy / dx;
				degrees = (float)Math.toDegrees(angle);
				mSin = FloatMath.sin(angle);
				mCos = FloatMath.cos(angle);

				// Shrinks the radius with the tilt; at 30 degrees, 101 becomes about 87.5.
				mRadius *= mCos;
				mArcLength = mRadius * (float)Math.PI;

				// h is the row the fold crosses, v the other row.
				final float z1 = dx > 0 ? right : left;
				final float z2 = left + right - z1;

				final float h = dy > 0 ? bottom : top;
				final float v = top + bottom - h;

				// Arc length projected on x and y, used to place the arc's start and end on the
				// drag line on either side of the midpoint.
				final float arcWidthX = mArcLength * mCos * dragKoeff;
				final float arcWidthY = mArcLength * mSin * dragKoeff;

				final float arcLeftX = endX - 0.5f * arcWidthX;
				final float arcLeftY = endY - 0.5f * arcWidthY;
				final float arcRightX = endX + 0.5f * arcWidthX;
				final float arcRightY = endY + 0.5f * arcWidthY;
				final float arcStart1X = endX - 0.4f * arcWidthX;
				final float arcStart1Y = endY - 0.4f * arcWidthY;
				final float arcStart2X = endX - 0.1f * arcWidthX;
				final float arcStart2Y = endY - 0.1f * arcWidthY;

				// Steps along row h and along column z1 that move a fold-parallel line forward by
				// one twentieth of the arc length.
				final float cosDelta = mArcLength / 20 / mCos * dragKoeff;
				final float sinDelta = mArcLength / 20 / mSin * dragKoeff;

				// Intersections of the fold lines with the page edges
				float z1New = arcLeftX - (h - arcLeftY) * mSlope;
				float z2New = arcLeftY - (z1 - arcLeftX) / mSlope;
				final float z3New = arcRightY - (z1 - arcRightX) / mSlope;

				// The arcStart lines meet row h and column z1 the same way; they bound the back
				// shadow strip.
				final float arcStart1EdgeX = arcStart1X - (h - arcStart1Y) * mSlope;
				final float arcStart1EdgeY = arcStart1Y - (z1 - arcStart1X) / mSlope;
				final float arcStart2EdgeX = arcStart2X - (h - arcStart2Y) * mSlope;
				final float arcStart2EdgeY = arcStart2Y - (z1 - arcStart2X) / mSlope;

				// Horizontal distance between where any fold-parallel line crosses row h and where
				// it crosses row v.
				final float v2 = (h - v) * mSlope;

				// Drawing fold

				int p = 0;

				setPoint(z2, v, pointsLocal[p++]);
				setPoint(z2, h, pointsLocal[p++]);
				setPoint(z1New, h, pointsLocal[p++]);


				// Three shapes: the arc start line meets column z1 inside the page (corner
				// triangle), the arc end line leaves through row v before column z1 (full-height
				// band), or a mix of both.
				if (z2New > top && z2New < bottom) {
					setPoint(z1, z2New, pointsLocal[p++]);
					setPoint(z1, v, pointsLocal[p++]);

					bounds[0] = p;

					setPoint(z1, z2New, pointsLocal[p++]);
					setPoint(z1New, h, pointsLocal[p++]);

					// Each step writes one point on the column-z1 side, then one on the row-h
					// side, advancing both edge intersections; a side that runs past the corner is
					// replaced by the wrapped corner (z1,h), and once row h runs past it the loop
					// stops.
					int i = 0;
					while (i < 20) {
						z1New += cosDelta;
						z2New += sinDelta;

						if ((z2New - h) * dy > 0) {
							computeSinePoint(z1, h, arcLeftX, arcLeftY, tempPoint);
							setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
						} else {
							computeArcPoint(i, z1, z2New, arcLeftX, arcLeftY, tempPoint, dragKoeff);
							setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
						}
						if ((z1New - z1) * dx > 0) {
							computeSinePoint(z1, h, arcLeftX, arcLeftY, tempPoint);
							setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
							break;
						}
						computeArcPoint(i, z1New, h, arcLeftX, arcLeftY, tempPoint, dragKoeff);
						setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
						i++;
					}

					// bounds[1] marks the pair at table index 9, the curl's peak (2 start points
					// plus 10 pairs = 22); a loop that stops earlier puts it at the end.
					if (i < 10) {
						bounds[1] = p;
					} else {
						bounds[1] = bounds[0] + 20 + 2;
					}

					bounds[2] = p;
					// The curl did not reach the corner within 20 steps, so the corner is
					// reflected flat.
					if (i == 20) {
						computeFoldPoint(z1, h, arcLeftX, arcLeftY, tempPoint);
						setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
					}

					bounds[3] = p;

					// Revealed area: the arc start line's two edge points, copied from indices 3
					// and 2, plus the corner.
					System.arraycopy(pointsLocal[3], 0, pointsLocal[p++], 0, 2);
					System.arraycopy(pointsLocal[2], 0, pointsLocal[p++], 0, 2);

					setPoint(z1, h, pointsLocal[p++]);
				} else if ((dy > 0 && z3New < top) || (dy < 0 && z3New > bottom)) {
					setPoint(z1New + v2, v, pointsLocal[p++]);

					bounds[0] = p;

					setPoint(z1New + v2, v, pointsLocal[p++]);
					setPoint(z1New, h, pointsLocal[p++]);

					// Full-height band: every step places a pair on rows v and h; both rows'
					// corners are reflected afterwards.
					for (int i = 0; i < 20; i++) {
						z1New += cosDelta;

						computeArcPoint(i, z1New + v2, v, arcLeftX, arcLeftY, tempPoint, dragKoeff);
						setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);

						computeArcPoint(i, z1New, h, arcLeftX, arcLeftY, tempPoint, dragKoeff);
						setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
					}

					bounds[1] = bounds[0] + 20 + 2;
					bounds[2] = p;

					computeFoldPoint(z1, h, arcLeftX, arcLeftY, tempPoint);
					setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);

					computeFoldPoint(z1, v, arcLeftX, arcLeftY, tempPoint);
					setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);

					bounds[3] = p;

					System.arraycopy(pointsLocal[3], 0, pointsLocal[p++], 0, 2);
					System.arraycopy(pointsLocal[2], 0, pointsLocal[p++], 0, 2);

					setPoint(z1, h, pointsLocal[p++]);
					setPoint(z1, v, pointsLocal[p++]);
				} else {
					setPoint(z1New + v2, v, pointsLocal[p++]);

					bounds[0] = p;

					setPoint(z1New + v2, v, pointsLocal[p++]);
					setPoint(z1New, h, pointsLocal[p++]);

					boolean firstBulge = true;
					int bulgeIndex = 0;

					int i = 0;
					for (; i < 20; i++) {
						z1New += cosDelta;
						z2New += sinDelta;

						// The row-v point has passed column z1: the first time, two wrapped corner
						// points are inserted, and from then on the step runs like the triangle
						// layout.
						if ((z1New - z1 + v2) * dx > 0) {
							if (firstBulge) {
								computeSinePoint(z1, v, arcLeftX, arcLeftY, tempPoint);
								setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);

								computeSinePoint(z1 - v2, h, arcLeftX, arcLeftY, tempPoint);
								setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);

								bulgeIndex = i;
								firstBulge = false;
							}

							if ((z2New - h) * dy > 0) {
								computeSinePoint(z1, h, arcLeftX, arcLeftY, tempPoint);
								setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
							} else {
								computeArcPoint(i, z1, z2New, arcLeftX, arcLeftY, tempPoint, dragKoeff);
								setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
							}

							if ((z1New - z1) * dx > 0) {
								computeSinePoint(z1, h, arcLeftX, arcLeftY, tempPoint);
								setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
								break;
							}

							computeArcPoint(i, z1New, h, arcLeftX, arcLeftY, tempPoint, dragKoeff);
							setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
						} else {
							computeArcPoint(i, z1New + v2, v, arcLeftX, arcLeftY, tempPoint, dragKoeff);
							setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);

							computeArcPoint(i, z1New, h, arcLeftX, arcLeftY, tempPoint, dragKoeff);
							setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
						}
					}

					if (i < 10) {
						bounds[1] = p;
					} else {
						// The two inserted corner points shift the peak pair by 2 when they came
						// before index 10.
						bounds[1] = (bulgeIndex < 10 ? 4 : 2) + (bounds[0] + 20);
					}

					bounds[2] = p;
					if (i == 20) {
						computeFoldPoint(z1, h, arcLeftX, arcLeftY, tempPoint);
						setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
					}

					bounds[3] = p;

					System.arraycopy(pointsLocal[3], 0, pointsLocal[p++], 0, 2);
					System.arraycopy(pointsLocal[2], 0, pointsLocal[p++], 0, 2);

					setPoint(z1, h, pointsLocal[p++]);
					setPoint(z1, v, pointsLocal[p++]);
				}

				// Back shadow strip between the arcStart1 and arcStart2 lines, with the same three
				// shape choices.
				bounds[4] = p;

				if (arcStart1EdgeY > top && arcStart1EdgeY < bottom) {
					setPoint(z1, arcStart1EdgeY, pointsLocal[p++]);
					setPoint(arcStart1EdgeX, h, pointsLocal[p++]);
					setPoint(arcStart2EdgeX, h, pointsLocal[p++]);
					setPoint(z1, arcStart2EdgeY, pointsLocal[p++]);
				} else if ((dy > 0 && arcStart2EdgeY < top) || (dy < 0 && arcStart2EdgeY > bottom)) {
					setPoint(arcStart1EdgeX + v2, v, pointsLocal[p++]);
					setPoint(arcStart1EdgeX, h, pointsLocal[p++]);
					setPoint(arcStart2EdgeX, h, pointsLocal[p++]);
					setPoint(arcStart2EdgeX + v2, v, pointsLocal[p++]);
				} else {
					setPoint(arcStart1EdgeX + v2, v, pointsLocal[p++]);
					setPoint(arcStart1EdgeX, h, pointsLocal[p++]);
					setPoint(arcStart2EdgeX, h, pointsLocal[p++]);
					setPoint(z1, arcStart2EdgeY, pointsLocal[p++]);
					setPoint(z1, v, pointsLocal[p++]);
				}

				bounds[5] = p;

				// With radius 87.5 at 30 degrees the arc is about 274.9, and
				// (137.4-87.5)*0.5*0.866 gives about 21.6.
				mFoldWidth = Math.abs((mArcLength * 0.5F - mRadius) * mSin * mCos);

				// The back of the fold is the page reflected across the fold line, so its shadow
				// offsets turn by twice the angle.
				final float sin2A = FloatMath.sin(2 * angle);
				final float cos2A = FloatMath.cos(2 * angle);

				final int dyRatio = (dy < 0) ? -1 : 1;

				final float foldShadow1X = - mFoldWidth * sin2A * dyRatio;
				final float foldShadow1Y =   mFoldWidth * cos2A * dyRatio;
				final float foldShadow2X =   cos2A * -mFoldWidth * dragKoeff;
				final float foldShadow2Y =   sin2A * -mFoldWidth * dragKoeff;

				// Anchors after bounds[6]: 0 tip, 1 arcStart1, 2 arcStart2, 3 arcLeft, 4 arcLeft1,
				// 5 and 6 the tip pushed by each shadow offset.
				foldPoints[3] = arcLeftX;
				shadePoints[3] = arcLeftY;

				// Arc start moved one radius forward and arc end one radius back along the drag.
				final float arcLeft1X = arcLeftX + mRadius * mCos * dragKoeff;
				final float arcLeft1Y = arcLeftY + mRadius * mSin * dragKoeff;
				final float arcRight1X = arcRightX - mRadius * mCos * dragKoeff;
				final float arcRight1Y = arcRightY - mRadius * mSin * dragKoeff;

				tempPoint[0] = arcLeft1X - (h - arcRight1Y) * mSlope;
				tempPoint[1] = h - arcRight1Y + arcLeft1Y;

				// Seven shading points from bounds[5]: a row-h point and its mFoldWidth offset,
				// the tip's two shadow offsets with their sum between them, then a column-z1 point
				// offset and plain.
				setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);
				setPoint(tempPoint[0] - mFoldWidth * mSlope * dyRatio, dyRatio * mFoldWidth + tempPoint[1], pointsLocal[p++]);

				// The tip is whatever was stored at bounds[2]: the reflected corner, or the first
				// revealed-area point when the curl reached the corner.
				foldPoints[0] = tempPoint[0] = pointsLocal[bounds[2]][0];
				shadePoints[0] = tempPoint[1] = pointsLocal[bounds[2]][1];


				foldPoints[5] = tempPoint[0] + foldShadow1X;
				shadePoints[5] = tempPoint[1] + foldShadow1Y;


				setPoint(foldPoints[5], shadePoints[5], pointsLocal[p++]);
				setPoint(tempPoint[0] + foldShadow1X + foldShadow2X, tempPoint[1] + foldShadow1Y + foldShadow2Y, pointsLocal[p++]);

				foldPoints[6] = foldShadow2X + tempPoint[0];
				shadePoints[6] = foldShadow2Y + tempPoint[1];

				setPoint(foldPoints[6], shadePoints[6], pointsLocal[p++]);


				tempPoint[0] = z1 - arcRight1X + arcLeft1X;
				tempPoint[1] = arcLeft1Y - (z1 - arcRight1X) / mSlope;

				setPoint(tempPoint[0] + mFoldWidth * dragKoeff, tempPoint[1] - mFoldWidth / mSlope * dragKoeff, pointsLocal[p++]);
				setPoint(tempPoint[0], tempPoint[1], pointsLocal[p++]);

				foldPoints[4] = arcLeft1X;
				shadePoints[4] = arcLeft1Y;

				bounds[6] = p;

				foldPoints[1] = arcStart1X;
				shadePoints[1] = arcStart1Y;
				foldPoints[2] = arcStart2X;
				shadePoints[2] = arcStart2Y;

				for (int i = 0; i < 7; i++) {
					setPoint(foldPoints[i], shadePoints[i], pointsLocal[p++]);
				}

				bounds[7] = p;

				// Moves the bitmap so a corner on row h sits at the origin (column z2 unmirrored
				// for horizontal pages, column z1 mirrored for vertical ones), rotates by twice
				// the angle to reflect it across the fold, then places it at the tip.
				mMatrix.reset();

				if (mHorizontal) {
					mMatrix.setTranslate(z1 - right - left, -h);
				} else {
					mMatrix.setScale(-1, 1);
					mMatrix.postTranslate(z1, -h);
				}
				mMatrix.postRotate(2 * degrees);
				mMatrix.postTranslate(foldPoints[0], shadePoints[0]);
			}

			// Publishes under the lock drawPage snapshots with; only the first seven bounds are
			// copied, the ones drawPage reads.
			synchronized (this) {

				System.arraycopy(pointsLocal, 0, mPoints, 0, mPointCount);
				System.arraycopy(bounds, 0, mBoundIndices, 0, bounds.length - 1);

				mActive = true;
				mAngleDegrees = degrees;
				mFoldScale = fade;

				mMatrixSaved.set(mMatrix);
			}
		}

		if (point != null) {
			point[0] = x;
			point[1] = y;
		}

		return true;
	}

	/**
	 * In radians, matching the atan result it is compared with in computeFlip.
	 */
	public void setMaxAngle(final float angle) {
		mMaxAngle = angle;
	}

	/**
	 * drawPage reads the page direction from this widget, so it must be set before the first draw.
	 */
	public void setWidget(final ZLAndroidWidget widget) {
		mWidget = widget;
	}

}
