/*
 * Renders a curling page turn with OpenGL ES 1.x fixed-point vertex arrays and serves as the
 * GLSurfaceView renderer, shared as one instance from getInstance. updateCurl turns two drag
 * points into a mesh of up to seven parts: the flat page, the front and back halves of a cylinder,
 * the flap that closes the curl, the uncovered page below, and two shadows. It then copies that
 * mesh into snapshot arrays under the object lock. onDrawFrame uploads dirty page bitmaps from the
 * widget as textures, converts the snapshot into fixed-point buffers under the same lock, and
 * draws each part with a texture chosen by the widget's page type. onSurfaceCreated normally sets
 * the texture size, GL state and shadow texture. onSurfaceChanged records the surface size and
 * orientation, empties the mesh and marks every page texture dirty, so setWidget and
 * setSurfaceView must be called before these callbacks run.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.WowReaderApplication;
import com.syvorio.wowreader.ui.ImageCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.geometerplus.app.core.BookApp;
import org.geometerplus.zlibrary.core.util.RgbColor;
import org.geometerplus.zlibrary.core.view.PageView;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

public class PageGLRender implements GLSurfaceView.Renderer {

	/**
	 * The one renderer, created on the first getInstance call and returned by every later one.
	 */
	private static PageGLRender sInstance = null;

	private String TAG = "wowReader.PageGLRender";

	private boolean mEnabled = false;
	private boolean mLandscape;
	/**
	 * Set true by onSurfaceChanged and false by onSurfaceCreated. Being volatile, a read through
	 * isSurfaceLost on another thread sees the latest write without taking the lock.
	 */
	private volatile boolean mSurfaceLost = false;

	/**
	 * Supplies the page bitmaps and page type. uploadTextures, onDrawFrame and onSurfaceChanged
	 * dereference it, so setWidget must come first.
	 */
	private ZLAndroidWidget mWidget;
	private GLSurfaceView mSurfaceView;

	private GL10 mGl;
	/**
	 * Surface size in pixels; the whole mesh is built in these pixel units.
	 */
	private float mWidth;
	private float mHeight;
	/**
	 * Divisors that turn pixel positions into texture coordinates. onSurfaceCreated sets them to
	 * the display size, or to the next powers of two. With a 512-wide texture, x = 480 samples at
	 * 0.9375.
	 */
	private float mTexWidth;
	private float mTexHeight;
	/**
	 * updateFps logs once every SAMPLE_PERIOD_FRAMES + 1 calls, because its counter runs from 0 up
	 * to this value.
	 */
	private static final int SAMPLE_PERIOD_FRAMES = 5;
	private long mStartTime;
	private int mFrameCount;
	// radius of curl
	private float mRadius;
	/**
	 * Arc length of half a turn of the curl cylinder, π·mRadius. A radius of 61 gives about 191.6
	 * pixels of page wrapped from flat to lying back on top.
	 */
	private float mHalfCircumference;
	/**
	 * Set by the mark methods or by onSurfaceChanged, and cleared by uploadTextures only after
	 * that texture's bitmap was uploaded.
	 */
	private boolean mFrontDirty;
	private boolean mBackDirty;
	private boolean mFooterDirty;

	/**
	 * Texture names from glGenTextures in onSurfaceCreated, in the order front, back, footer,
	 * shadow; onStop deletes all four.
	 */
	int mTextureFront;
	int mTextureBack;
	int mTextureFooter;
	int mTextureShadow;
	
	/**
	 * 0, 1 or 2, set by onSurfaceChanged; setVertexPosition uses it to choose how page pixels map
	 * onto the bitmap's axes.
	 */
	private int mOrientation;
	
	/**
	 * Written by updateCurl and read-and-cleared by onDrawFrame, both under the lock, so one call
	 * affects only the next frame.
	 */
	private boolean mFlipped;

	/**
	 * Radius and curl flag published with the mesh; onDrawFrame uses the radius for the shadow
	 * alpha and to skip the cylinder strips.
	 */
	private float mCachedRadius;
	private boolean mHasVertices = false;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/**
	 * Steps per half of the cylinder. The buffers hold (10 + 1)·2·3 = 66 vertices. The largest
	 * mesh, the sloped case where the crease passes the page corner inside the cylinder, builds 62
	 * vertices, and reordering adds four, which fills all 66.
	 */
	private final int mCurveSteps = 10;

	// actual vertex count
	private final int mVertexCount = (mCurveSteps + 1) * 2 * 3;

	/**
	 * Direction of the drag half vector as set by updateCurl (0 and 1 for a horizontal drag). The
	 * projection helpers rotate into and out of this frame.
	 */
	private float sinAngle;
	private float cosAngle;
	private float maxAngle;
	private float slope;
	/**
	 * Entry j holds the sine and cosine of (j + 1)·π/20, so entry 9 is a quarter turn and entry 19
	 * a half turn. The front half uses entries 0 to 9 and the back half 10 to 19.
	 */
	private final float sinTable[] = new float[mCurveSteps * 2];
	private final float cosTable[] = new float[mCurveSteps * 2];

	final private int mAxisX = 0;
	final private int mAxisY = 1;
	final private int mAxisZ = 2;

	/**
	 * Exclusive end of each mesh part in stored order; part k runs from the end of part k - 1 (0
	 * for part 0) to this entry. The parts are flat page, front cylinder half, back cylinder half,
	 * closing fan, page below, shadow on the page below, and curl shadow.
	 */
	private int mSegmentEnds[] = new int[7];
	/**
	 * As setVertexPosition fills them, mPoints holds each built vertex's texture coordinates and
	 * mPointColors its x, y, z position. mTexPoints and mTexColors hold the same two kinds per
	 * output slot after reordering, and mQuads holds the RGBA colour.
	 */
	float mPoints[][] = new float[mVertexCount][2];
	float mPointColors[][] = new float[mVertexCount][3];
	float mTexPoints[][] = new float[mVertexCount][2];
	float mTexColors[][] = new float[mVertexCount][3];	
	float mQuads[][] = new float[mVertexCount][4];

	/**
	 * Snapshot copied from the reordered arrays at the end of a successful updateCurl and read by
	 * onDrawFrame; both sides hold the object lock while touching it.
	 */
	float mBufTexCoords[][]  = new float[mVertexCount][2];
	float mBufVertices[][]  = new float[mVertexCount][3];
	float mBufColors[][]  = new float[mVertexCount][4];


	// vertex buffers
	private IntBuffer mTexCoordBuffer;
	/**
	 * Direct native-order GL_FIXED buffers sized in the constructor for mVertexCount vertices and
	 * refilled from the snapshot on every frame.
	 */
	private IntBuffer mVertexBuffer;
	private IntBuffer mColorBuffer;

	/**
	 * Limit in radians for the drag direction; updateCurl turns any sloped drag whose
	 * |atan(dy/dx)| exceeds it to exactly this angle.
	 */
	void setMaxAngle(float angle) {
		maxAngle = angle;
	}

	/**
	 * Only sets the flag: the widget's bitmap is read on the next onDrawFrame, not here.
	 */
	public void markFrontDirty() {
		mFrontDirty = true;
	}

	public void markBackDirty() {
		mBackDirty = true;
	}
	
	public void markFooterDirty() {
		mFooterDirty = true;
	}

	/**
	 * True from onSurfaceChanged until the next onSurfaceCreated.
	 */
	public boolean isSurfaceLost() {		
		return mSurfaceLost;
	}

	int mLastIndex = -1;

	/**
	 * Maps a point that lies beyond the curl onto the flat part lying over
	 * the page, mirrored at the cylinder.
	 */
	private final void projectFlat(float x, float y, float aX, float aY, float[] r) {
		// Rotates the point into the drag frame around the cylinder start (aX, aY): px is its
		// distance across the fold, py its position along it.
		float px, py;

		px = (x - aX) * cosAngle + (y - aY) * sinAngle;
		py = (aX - x) * sinAngle + (y - aY) * cosAngle;

		// A point that has gone through the whole half turn lies back over the page, mirrored
		// about the start, and the sign picks the side. With r = 10 (half circumference 31.4), px
		// = 50 gives -18.6 and px = -50 gives 18.6.
		if (px > 0) {
			px = -px + mHalfCircumference;
		} else {
			px = -px - mHalfCircumference;
		}
		// The flap lies one diameter above the page, where the back half of the cylinder ends.
		r[2] = 2 * mRadius;

		r[0] = cosAngle * px - sinAngle * py + aX;
		r[1] = sinAngle * px + cosAngle * py + aY;
	}

	/**
	 * (vx, vy) is the pixel on the page that the vertex shows, and it becomes texture coordinates
	 * in destinationArray. (rx, ry, rz) is the 3D position, copied unchanged into
	 * destinationColorArray.
	 */
	final private void setVertexPosition(float vx, float vy, float destinationArray[], 
			float rx, float ry, float rz, float[] destinationColorArray,
			boolean backside, float offset) {
		// texture coordinates depend on how the page bitmap is oriented
		switch (mOrientation) { 
		// Orientation 0 maps x and y straight through. For the back side, x is mirrored to offset
		// - vx, so with offset 960 a vertex at 700 samples column 260.
		case 0: 
			destinationArray[0] = backside ? (offset - vx)/mTexWidth : vx/mTexWidth;
			destinationArray[1] = vy/mTexHeight;  
			break; 
		// Orientations 1 and 2 swap the axes to sample a bitmap stored the other way round, one
		// flipping x and the other flipping y.
		case 1: 
			destinationArray[0] = vy/mTexHeight;  
			destinationArray[1] = backside ? (mWidth - offset + vx)/mTexWidth : (mWidth - vx)/mTexWidth; 
			break; 
		case 2:	
			destinationArray[0] = (mHeight - vy)/mTexHeight;
			destinationArray[1] = backside ? (offset - vx)/mTexWidth : vx/mTexWidth;
			break; 
		// Any other orientation leaves the previous texture coordinates in place.
		default:
			break;
		} 

		destinationColorArray[0] = rx;
		destinationColorArray[1] = ry;
		destinationColorArray[2] = rz;
	}


	/**
	 * Grey level for the front half from a vertex height: 1.0 at z = 0, 0.5 at z = mRadius. With
	 * mRadius 40 and z 10, scale is 0.75 and the grey is 0.875; alpha is always 1.
	 */
	final private void setShadeAlpha(float radius, float[] color) {
		float alpha;
		
		float scale = (mRadius-radius)/mRadius ;
		alpha = scale * 0.5f + 0.5f; 
		for (int i = 0; i < 3; ++i) {
			color[i] = alpha;
		}		
		color[3] = 1.0f;
	}

	/**
	 * Scales the back colour by height: x = z/mRadius gives a base factor (x - 1)·0.4 + 0.6, which
	 * is 1.0 where the flap lies flat at x = 2.
	 */
	final private void applyShade(float angle,float oldColor[],float color[]){						
            final float x = angle / mRadius;
                  	
            final float wh = 1.3f;
            float xwh = (x - wh);
            float xwh2 = xwh * xwh;
            float shadow = 0.1f - xwh2 * 25;
            
        	float alpha2 = (x - 1) * 0.4f + 0.6f;
            float sum = alpha2;
            
            // The extra highlight is positive only within about 0.063 of x = 1.3. At x = 1.3 it
            // adds 0.1 to the base 0.72, giving 0.82.
            if(shadow > 0.0f) {
                  sum += shadow;
            }

            for(int i = 0; i < 3; i++) {
                  color[i] = oldColor[i] * sum;
                 
            }
            color[3] = 1.0f;        
	}

	/**
	 * The point's position across the fold is ignored. The vertex is placed at table angle i
	 * around the cylinder that starts at (bx, by), at the point's own position along the fold
	 * (px). Callers pass points that are i + 1 steps along the arc.
	 */
	private final void projectCylinderVertex(int i, float ax, float ay,
			float bx, float by, float[] r, int direction) {
		float x, z, radius, px;

		x = (bx - ax) * sinAngle + (ay - by) * cosAngle;
		// Offset across the fold and height come from the tables. With r = 20, entry 9 gives
		// offset 20·direction and z 20, and entry 19 gives offset 0 and z 40.
		radius = mRadius * sinTable[i] * direction;
		z = mRadius * (1 - cosTable[i]);
		px = x;

		// Rotates the cylinder-frame point back to page coordinates around the cylinder start.
		r[0] = cosAngle * radius - sinAngle * px + bx;
		r[1] = sinAngle * radius + cosAngle * px + by;
		r[2] = z;
	}

	/**
	 * The colour is copied because callers reuse and change one shadowColor array between calls.
	 * Texture and position rows are kept by reference, so their contents must stay put until
	 * updateCurl copies them into the snapshot.
	 */
	private final void storeVertex(int index, float quad[], float texVertex[], float[] colorVertex) {
		System.arraycopy(quad, 0, mQuads[index], 0, 4);
		mTexPoints[index] = texVertex;
		mTexColors[index] = colorVertex;		
	}

	/**
	 * Uploads each dirty page bitmap into its texture. A null bitmap returns false at once,
	 * leaving that flag and any later ones set for the next frame, while textures already uploaded
	 * stay clean.
	 */
	private final boolean uploadTextures(GL10 gl) {
		if (mFrontDirty) {
			Bitmap bitmap = mWidget.getFrontBitmap();
			if (bitmap == null) {
				return false;
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureFront);
			// texImage2D uploads the bitmap at its own size. Linear filtering and edge clamping
			// keep coordinates near the border from sampling across it.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// The flag clears only after a successful upload, so a missing bitmap is retried next
			// frame.
			mFrontDirty = false;
		}
		if (mBackDirty) {
			Bitmap bitmap = mWidget.getBackBitmap();
			if (bitmap == null) {
				return false;
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureBack);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			mBackDirty = false;
		}
		if (mFooterDirty) {
			Bitmap bitmap = mWidget.getFooterBitmap();
			if (bitmap == null) {
				return false;
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureFooter);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			mFooterDirty = false;
		}
		return true;
	}

	/**
	 * Update vertex buffer with new mesh.
	 */
	public boolean updateCurl(float ax, float ay,
			float bx, float by, float left, float top, float right, float bottom, float out[], boolean oldFlipped) {

		// Builds the mesh for a fold through the midpoint of (ax, ay) and (bx, by), perpendicular
		// to the line joining them. It returns false, keeping the published mesh, when the drag is
		// rejected. By Java precedence this test is (mLandscape && ax < left) || ax > right, so a
		// point past the right border is rejected in either orientation.
		if (mLandscape && ax < left ||
				ax > right) {
			return false;
		}

		// Example: a = (100, 400) and b = (300, 400) give the midpoint (200, 400) and the half
		// vector dx = 100, dy = 0, which is the horizontal case below.
		float x = (ax + bx) / 2;
		float y = (ay + by) / 2;

		float dy = by - y;
		float dx = bx - x;
		// A vertical half vector is rejected before atan(dy/dx) or the slope divisions could see a
		// zero dx.
		if (0 != dy && 0 == dx) {
			return false;
		}

		int vertexIndex = 0;

		// ends of the mesh parts inside mPoints
		int[] segmentEnds = new int[7];
		// ends of the mesh parts in the stored vertex order
		int[] tempEnds = new int[7];
		// Scratch outputs for the projection helpers and the colour passed to storeVertex.
		float tempPoint[] = new float[3];
		float shadowColor[] = new float[4];
		boolean hasVertices;

		// bl_x is the mirror offset for landscape back-side texture coordinates; width_edge is the
		// page width used for the curl radius.
		float bl_x = left + right;
		float width_edge = right - left;

		// A zero half vector builds the plain page: one white fan over the whole surface at z = 0.
		if (0 == dy && 0 == dx) {
			// reset position to normal

			shadowColor[0] = 1f;
			shadowColor[1] = 1f;
			shadowColor[2] = 1f;
			shadowColor[3] = 1f;

			setVertexPosition(0, 0, mPoints[vertexIndex], 0, 0, 0, mPointColors[vertexIndex], false, 0);
			storeVertex(vertexIndex, shadowColor, mPoints[vertexIndex], mPointColors[vertexIndex]);

			// Java evaluates arguments left to right, so ++vertexIndex in the third argument has
			// already moved the index when mPointColors[vertexIndex] and storeVertex read it.
			setVertexPosition(0, mHeight, mPoints[++vertexIndex], 0, mHeight, 0, mPointColors[vertexIndex], false, 0);
			storeVertex(vertexIndex, shadowColor, mPoints[vertexIndex], mPointColors[vertexIndex]);

			setVertexPosition(mWidth, mHeight, mPoints[++vertexIndex], mWidth, mHeight, 0, mPointColors[vertexIndex], false, 0);
			storeVertex(vertexIndex, shadowColor, mPoints[vertexIndex], mPointColors[vertexIndex]);

			setVertexPosition(mWidth, 0, mPoints[++vertexIndex], mWidth, 0, 0, mPointColors[vertexIndex], false, 0);
			storeVertex(vertexIndex, shadowColor, mPoints[vertexIndex], mPointColors[vertexIndex]);

			// Only part 0 holds vertices; tempEnds[6] bounds the snapshot copy, and hasVertices
			// false makes onDrawFrame draw just this fan.
			tempEnds[6] = 4;
			tempEnds[0] = 4;
			hasVertices = false;

		} else {
			int direction;
			// direction is +1 when b lies right of the midpoint and -1 otherwise; it sets which
			// way the curl wraps.
			if (dx > 0) {
				direction = 1;
			} else {
				direction = -1;
			}

			// new page curl
			if (0 == dy && 0 != dx) {
				// In portrait the midpoint must lie within the page. In landscape, b on the right
				// border with the midpoint in the left half, or the mirror case, is rejected; the
				// comparison is against the exact border value.
				if (!mLandscape && (x < left || x > right) || 
						mLandscape && (bx == right && x < (left + right) / 2 || bx == left && x > (left + right) / 2) ) {
					return false;
				}

				// The radius peaks at the middle of the half page containing the fold and falls to
				// 1 at its edges. Landscape, width 960, x = 600: |600 - 720| = 120, (240 -
				// 120)·0.5 + 1 = 61.
				if (mLandscape) {
					if (x > 0.5f * width_edge + left) {
						mRadius = (0.25f * width_edge - Math.abs(x - left - width_edge * 0.75f)) * 0.5f + 1;
					} else {
						mRadius = (0.25f * width_edge - Math.abs(x - left - width_edge * 0.25f)) * 0.5f + 1;
					}
				} else {
					mRadius = (0.5f * width_edge - Math.abs(x - left - width_edge * 0.5f)) * 0.5f + 1;
				}
				mHalfCircumference = (float) Math.PI * mRadius;

				// slope takes the sign of the drag here so the reordering test further down
				// chooses by drag direction.
				slope = direction;
				sinAngle = 0;
				cosAngle = 1;

				// angleX is the page border the curl moves towards, and rear_vertex the matching
				// surface edge, mWidth or 0. The flat part spans from the opposite edge to the
				// cylinder start.
				float angleX = dx > 0 ? right : left;

				float rear_vertex = dx > 0 ? mWidth : 0;
				float yb = mHeight;
				// x_l1 is the cylinder start, half a half circumference behind the midpoint. x_l2
				// and x_l3, at 0.45 and 0.10, bound the shadow on the page below. With r = 61 and
				// x = 300 moving right, x_l1 ≈ 204.2.
				float x_l1 = x - mHalfCircumference * 0.5f * direction;
				float x_l2 = x - mHalfCircumference * 0.45f * direction;
				float x_l3 = x - mHalfCircumference * 0.10f * direction;

				// 2·mCurveSteps steps cover the half circumference, so step i ends at table angle
				// (i + 1)·π/20. A half circumference of 191.6 gives steps of about 9.6.
				float rear_shadow_stretch = mHalfCircumference / (mCurveSteps * 2) * direction;

				// flat part of the page that stays in place
				vertexIndex = 0;
				// Part 0: a four-vertex fan over the flat rectangle at z = 0, with the same x and
				// y serving as texture source and position.
				setVertexPosition(mWidth - rear_vertex, 0, mPoints[vertexIndex], mWidth - rear_vertex, 0, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(mWidth - rear_vertex, yb, mPoints[vertexIndex], mWidth - rear_vertex, yb, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(x_l1, yb, mPoints[vertexIndex], x_l1, yb, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(x_l1, 0, mPoints[vertexIndex], x_l1, 0, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				segmentEnds[0] = vertexIndex;

				// The first pair of the cylinder strip repeats the crease at top and bottom;
				// reordering counts this pair in part 1.
				setVertexPosition(x_l1, top, mPoints[vertexIndex], x_l1, top, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(x_l1, bottom, mPoints[vertexIndex], x_l1, bottom, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				float lastX = x_l1;
				// inner becomes true once the curl reaches the page border. Later steps repeat the
				// last pair, so each half still adds exactly 2·mCurveSteps vertices and the extra
				// triangles have zero area.
				boolean inner = false;

				// front half of the cylinder
				for (int i = 0; i < mCurveSteps; i++) {
					if(inner){
						float[] prev = mPointColors[vertexIndex - 2];
						setVertexPosition(lastX, top, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
						vertexIndex++;
						prev = mPointColors[vertexIndex - 2];
						setVertexPosition(lastX, bottom, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
						vertexIndex++;
						continue;
					}

					float nextX = lastX + rear_shadow_stretch;
					// A positive product means the next step would pass the border in the drag
					// direction. The border point is then wrapped at its true distance by
					// projectCurlPoint instead of at a table angle.
					if ((nextX - angleX) * dx > 0) {
						// the curl reached the page edge
						projectCurlPoint(angleX, top, x_l1, y, tempPoint);
						setVertexPosition(angleX, top, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
						vertexIndex++;
						projectCurlPoint(angleX, bottom, x_l1, y, tempPoint);
						setVertexPosition(angleX, bottom, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
						vertexIndex++;
						inner = true;
						lastX = angleX;
					} else {
						// Table entry i fits because nextX is i + 1 steps from x_l1.
						projectCylinderVertex(i, nextX, top, x_l1, y, tempPoint, direction);
						setVertexPosition(nextX, top, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
						vertexIndex++;
						projectCylinderVertex(i, nextX, bottom, x_l1, y, tempPoint, direction);
						setVertexPosition(nextX, bottom, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
						vertexIndex++;
						lastX = nextX;
					}
				}

				segmentEnds[1] = vertexIndex;

				// back half of the cylinder
				for (int i = 0; i < mCurveSteps; i++) {
					if(inner){
						float[] prev = mPointColors[vertexIndex - 2];
						// Back-half vertices pass mLandscape as backside, so only in landscape are
						// their texture coordinates mirrored around bl_x.
						setVertexPosition(lastX, top, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
						prev = mPointColors[vertexIndex - 2];
						setVertexPosition(lastX, bottom, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
						continue;
					}

					float nextX = lastX + rear_shadow_stretch;
					if ((nextX - angleX) * dx > 0) {
						projectCurlPoint(angleX, top, x_l1, y, tempPoint);
						setVertexPosition(angleX, top, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
						projectCurlPoint(angleX, bottom, x_l1, y, tempPoint);
						setVertexPosition(angleX, bottom, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
						inner = true;
						lastX = angleX;
					} else {
						// Entries from mCurveSteps on continue the turn past a quarter up to a
						// half, ending above the cylinder start at z = 2·mRadius.
						projectCylinderVertex(i + mCurveSteps, nextX, top, x_l1, y, tempPoint, direction);
						setVertexPosition(nextX, top, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
						projectCylinderVertex(i + mCurveSteps, nextX, bottom, x_l1, y, tempPoint, direction);
						setVertexPosition(nextX, bottom, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
						lastX = nextX;
					}
				}

				segmentEnds[2] = vertexIndex;

				// add one more triangle to close the curl
				if (inner) {
					float[] prev = mPointColors[vertexIndex - 1];
					setVertexPosition(angleX, bottom, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], mLandscape, bl_x);
					vertexIndex++;
					prev = mPointColors[vertexIndex - 3];
					setVertexPosition(angleX, top, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], mLandscape, bl_x);
					vertexIndex++;
				} else {
					projectFlat(angleX, bottom, x_l1, y, tempPoint);
					setVertexPosition(angleX, bottom, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
					vertexIndex++;
					projectFlat(angleX, top, x_l1, y, tempPoint);
					setVertexPosition(angleX, top, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
					vertexIndex++;
				}
				segmentEnds[3] = vertexIndex;

				// copy back points for the page below
				System.arraycopy(mPoints[3], 0, mPoints[vertexIndex], 0, 2);
				System.arraycopy(mPointColors[3], 0, mPointColors[vertexIndex], 0, 3);
				vertexIndex++;

				System.arraycopy(mPoints[2], 0, mPoints[vertexIndex], 0, 2);
				System.arraycopy(mPointColors[2], 0, mPointColors[vertexIndex], 0, 3);
				vertexIndex++;

				setVertexPosition(rear_vertex, yb, mPoints[vertexIndex], rear_vertex, yb, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(rear_vertex, 0, mPoints[vertexIndex], rear_vertex, 0, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				segmentEnds[4] = vertexIndex;

				// shadow on the page below
				setVertexPosition(0, 0, mPoints[vertexIndex], x_l2, top, 0.1f, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(0, mHeight, mPoints[vertexIndex], x_l2, bottom, 0.1f, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(mWidth, mHeight, mPoints[vertexIndex], x_l3, bottom, 0.1f, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(mWidth, 0, mPoints[vertexIndex], x_l3, top, 0.1f, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				segmentEnds[5] = vertexIndex;

				// shadow of the curl
				float shadow_offset;
				// Example: r = 61 gives 11.1 pixels, negative when dragging right.
				if (dx > 0) {
					shadow_offset = -(mRadius * 0.1f + 5);
				} else {
					shadow_offset = mRadius * 0.1f + 5;
				}
				float shadow_inner = mRadius;

				// The curl shadow runs from the x of the last back-half vertex to the x of the
				// last closing vertex, shifted by the offset in opposite directions, at height
				// mRadius.
				float bottom_shadow_top = mPointColors[segmentEnds[2] - 1][0] - shadow_offset;
				setVertexPosition(0, 0, mPoints[vertexIndex], bottom_shadow_top, top, shadow_inner, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(0, mHeight, mPoints[vertexIndex], bottom_shadow_top, bottom, shadow_inner, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				float top_shadow_top = mPointColors[segmentEnds[3] - 1][0] + shadow_offset;
				setVertexPosition(mWidth, mHeight, mPoints[vertexIndex], top_shadow_top, bottom, shadow_inner, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(mWidth, 0, mPoints[vertexIndex], top_shadow_top, top, shadow_inner, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				segmentEnds[6] = vertexIndex;

			} else if (0 != dy && 0 != dx) {

				// Sloped drag: angle is the direction of the half vector, between -π/2 and π/2.
				float angle = (float) Math.atan(dy / dx);

				// Clamping moves ay so the half vector has exactly the limit angle. With a limit
				// of 0.5 rad (tan ≈ 0.546) and bx - ax = 100, ay becomes by - 54.6 for a positive
				// angle; out later reports this new ay.
				if (Math.abs(angle) > maxAngle) {
					float k;

					k = (bx - ax) * (float) Math.tan(maxAngle);
					if (angle > 0) {
						ay = by - k;
					} else {
						ay = k + by;
					}

					x = (ax + bx) / 2;
					y = (ay + by) / 2;

					dy = by - y;
					dx = bx - x;

					angle = (float) Math.atan(dy / dx);

				}

				// cross point of the fold line with the top or bottom border
				float crossX;
				// crossX is where the fold through the midpoint meets the page border towards
				// which dy points. Example: midpoint (200, 300), dx 40, dy 20, bottom 800 gives
				// 200 - 500·0.5 = -50, which is rejected for a portrait page starting at 0.
				if (dy > 0) {
					crossX = x - (bottom - y) * dy / dx;
				} else {
					crossX = (y - top) * dy / dx + x;
				}

				if (!mLandscape && (crossX < left || crossX > right) || 
						mLandscape && (bx == right && crossX < (left + right) / 2 || bx == left && crossX > (left + right) / 2)) {
					return false;
				}

				if (mLandscape) {
					if (crossX > 0.5f * width_edge + left) {
						mRadius = (0.25f * width_edge - Math.abs(crossX - left - width_edge * 0.75f)) * 0.5f + 1;
					} else {
						mRadius = (0.25f * width_edge - Math.abs(crossX - left - width_edge * 0.25f)) * 0.5f + 1;
					}
				} else {
					mRadius = (0.5f * width_edge - Math.abs(crossX - left - width_edge * 0.5f)) * 0.5f + 1;
				}

				// slope is the tangent of the drag direction. Crease lines run perpendicular to
				// it, so along a crease x changes by -slope per unit of y; the edge formulas below
				// use this.
				slope = dy / dx;

				// The radius is scaled by the cosine of the drag angle: 61 at 30° becomes about
				// 52.8.
				sinAngle = FloatMath.sin(angle);
				cosAngle = FloatMath.cos(angle);
				mRadius *= cosAngle;	

				mHalfCircumference = (float) Math.PI * mRadius;

				// page corner that is dragged
				float angleX = dx > 0 ? right : left;
				float rear_vertex_x = dx > 0 ? mWidth : 0;
				float rear_vertex_delta_x = mWidth - rear_vertex_x;

				float angleY = dy > 0 ? bottom : top;
				float rear_vertex_y = dy > 0 ? mHeight : 0;
				float rear_vertex_delta_y = mHeight - rear_vertex_y;

				// bottom_y is the page border opposite angleY.
				float bottom_y = top + bottom - angleY;

				// Points along the drag direction: l1 starts the cylinder, r1 is as far ahead of
				// the midpoint, and l2 and l3 bound the shadow band.
				float x_l1 = (x - mHalfCircumference * 0.5f * cosAngle * direction);
				float y_l1 = (y - mHalfCircumference * 0.5f * sinAngle * direction);
				float x_r1 = (mHalfCircumference * 0.5f * cosAngle * direction + x);
				float y_r1 = (mHalfCircumference * 0.5f * sinAngle * direction + y);
				float x_l2 = (x - mHalfCircumference * 0.45f * cosAngle * direction);
				float y_l2 = (y - mHalfCircumference * 0.45f * sinAngle * direction);
				float x_l3 = (x - mHalfCircumference * 0.10f * cosAngle * direction);
				float y_l3 = (y - mHalfCircumference * 0.10f * sinAngle * direction);
				// Step lengths along the horizontal and side borders that move a crease by one arc
				// step. With half circumference 165.9 at 30°: 8.29/0.866 ≈ 9.6 and 8.29/0.5 ≈
				// 16.6.
				float rear_shadow_step_x = mHalfCircumference / (mCurveSteps * 2) / cosAngle * direction;
				float rear_shadow_step_y = mHalfCircumference / (mCurveSteps * 2) / sinAngle * direction;

				// intersections of the crease lines with the page borders
				float x_l1_edge = x_l1 - (angleY - y_l1) * slope;
				float y_l1_edge = y_l1 - (angleX - x_l1) / slope;
				float y_r1_edge = y_r1 - (angleX - x_r1) / slope;
				float x_l1_rear = x_l1 - (rear_vertex_y - y_l1) * slope;
				float y_l1_rear = y_l1 - (rear_vertex_x - x_l1) / slope;
				float x_l2_edge = x_l2 - (angleY - y_l2) * slope;
				float y_l2_edge = y_l2 - (angleX - x_l2) / slope;
				float x_l3_edge = x_l3 - (angleY - y_l3) * slope;
				float y_l3_edge = y_l3 - (angleX - x_l3) / slope;
				// rear_shift_x moves a crease point across the surface height, and edge_shift_x
				// across the page height, both along the crease.
				float rear_shift_x = (rear_vertex_y - rear_vertex_delta_y) * slope;
				float edge_shift_x = (angleY - bottom_y) * slope;

				vertexIndex = 0;
				// Part 0 starts at the surface corner opposite the curl. Vertex 2 is where the l1
				// crease meets the surface border on the corner's side; part 4 reuses it.
				setVertexPosition(rear_vertex_delta_x, rear_vertex_delta_y, mPoints[vertexIndex], rear_vertex_delta_x, rear_vertex_delta_y, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(rear_vertex_delta_x, rear_vertex_y, mPoints[vertexIndex], rear_vertex_delta_x, rear_vertex_y, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;
				setVertexPosition(x_l1_rear, rear_vertex_y, mPoints[vertexIndex], x_l1_rear, rear_vertex_y, 0, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				// The l1 crease meets the side border, so only a corner triangle lifts: part 0
				// becomes a five-vertex fan with that corner cut off.
				if (y_l1_edge > top && y_l1_edge < bottom) {
					// the crease crosses the side border
					setVertexPosition(rear_vertex_x, y_l1_rear, mPoints[vertexIndex], rear_vertex_x, y_l1_rear, 0, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(rear_vertex_x, rear_vertex_delta_y, mPoints[vertexIndex], rear_vertex_x, rear_vertex_delta_y, 0, mPointColors[vertexIndex], false, 0);
					vertexIndex++;

					segmentEnds[0] = vertexIndex;

					// The strip walks both crease ends towards the corner, one along the side
					// border x = angleX and one along y = angleY.
					setVertexPosition(angleX, y_l1_edge, mPoints[vertexIndex], angleX, y_l1_edge, 0, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(x_l1_edge, angleY, mPoints[vertexIndex], x_l1_edge, angleY, 0, mPointColors[vertexIndex], false, 0);
					vertexIndex++;

					float curX = x_l1_edge;
					float curY = y_l1_edge;
					boolean inner = false;

					for (int i = 0; i < mCurveSteps; i++) {
						if (inner) {
							float[] prev = mPointColors[vertexIndex - 2];
							setVertexPosition(angleX, curY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
							vertexIndex++;
							prev = mPointColors[vertexIndex - 2];
							setVertexPosition(curX, angleY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
							vertexIndex++;
						} else {
							float nextX = curX + rear_shadow_step_x;
							float nextY = curY + rear_shadow_step_y;
							// Each end is clamped at the corner. Once one reaches it, that vertex
							// is wrapped at its true distance and later steps repeat the last
							// pair.
							if ((nextX - angleX) * dx > 0) {
								nextX = angleX;
							}
							if ((nextY - angleY) * dy > 0) {
								nextY = angleY;
							}

							if (nextY != angleY) {
								projectCylinderVertex(i, angleX, nextY, x_l1, y_l1, tempPoint, direction);
							} else {
								inner = true;
								projectCurlPoint(angleX, nextY, x_l1, y_l1, tempPoint);
							}
							setVertexPosition(angleX, nextY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
							vertexIndex++;

							if (nextX != angleX) {
								projectCylinderVertex(i, nextX, angleY, x_l1, y_l1, tempPoint, direction);
							} else {
								inner = true;
								projectCurlPoint(nextX, angleY, x_l1, y_l1, tempPoint);
							}
							setVertexPosition(nextX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
							vertexIndex++;

							curX = nextX;
							curY = nextY;
						}
					}

					segmentEnds[1] = vertexIndex;

					for (int i = 0; i < mCurveSteps; i++) {
						if (inner) {
							float[] prev = mPointColors[vertexIndex - 2];
							setVertexPosition(angleX, curY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
							vertexIndex++;
							prev = mPointColors[vertexIndex - 2];
							setVertexPosition(curX, angleY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
							vertexIndex++;
						} else {
							float nextX = curX + rear_shadow_step_x;
							float nextY = curY + rear_shadow_step_y;
							if ((nextX - angleX) * dx > 0) {
								nextX = angleX;
							}
							if ((nextY - angleY) * dy > 0) {
								nextY = angleY;
							}

							if (nextY != angleY) {
								projectCylinderVertex(i + mCurveSteps, angleX, nextY, x_l1, y_l1, tempPoint, direction);
							} else {
								inner = true;
								projectCurlPoint(angleX, nextY, x_l1, y_l1, tempPoint);
							}
							setVertexPosition(angleX, nextY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
							vertexIndex++;

							if (nextX != angleX) {
								projectCylinderVertex(i + mCurveSteps, nextX, angleY, x_l1, y_l1, tempPoint, direction);
							} else {
								inner = true;
								projectCurlPoint(nextX, angleY, x_l1, y_l1, tempPoint);
							}
							setVertexPosition(nextX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
							vertexIndex++;

							curX = nextX;
							curY = nextY;
						}
					}

					segmentEnds[2] = vertexIndex;

					// One corner vertex closes the flap, making part 3 a triangle with the last
					// strip pair after reordering.
					if (inner) {
						float[] prev = mPointColors[vertexIndex - 1];
						setVertexPosition(angleX, angleY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
					} else {
						projectFlat(angleX, angleY, x_l1, y_l1, tempPoint);
						setVertexPosition(angleX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
					}

					segmentEnds[3] = vertexIndex;

					// copy back points for the page below
					System.arraycopy(mPoints[3], 0, mPoints[vertexIndex], 0, 2);
					System.arraycopy(mPointColors[3], 0, mPointColors[vertexIndex], 0, 3);
					vertexIndex++;

					System.arraycopy(mPoints[2], 0, mPoints[vertexIndex], 0, 2);
					System.arraycopy(mPointColors[2], 0, mPointColors[vertexIndex], 0, 3);
					vertexIndex++;

					setVertexPosition(rear_vertex_x, rear_vertex_y, mPoints[vertexIndex], rear_vertex_x, rear_vertex_y, 0, mPointColors[vertexIndex], false, 0);
					vertexIndex++;

					segmentEnds[4] = vertexIndex;
					
				}else {
					// the crease crosses the top and bottom borders
					if((dy > 0 && y_r1_edge < top) || (dy < 0 && y_r1_edge > bottom)){

						// Part 0 is a quadrilateral: the l1 crease meets both surface borders, the
						// second point being x_l1_rear shifted by rear_shift_x.
						setVertexPosition(x_l1_rear + rear_shift_x, rear_vertex_delta_y, mPoints[vertexIndex], x_l1_rear + rear_shift_x, rear_vertex_delta_y, 0, mPointColors[vertexIndex], false, 0);
						vertexIndex++;

						segmentEnds[0] = vertexIndex;

						setVertexPosition(x_l1_edge + edge_shift_x, bottom_y, mPoints[vertexIndex], x_l1_edge + edge_shift_x, bottom_y, 0, mPointColors[vertexIndex], false, 0);
						vertexIndex++;
						setVertexPosition(x_l1_edge, angleY, mPoints[vertexIndex], x_l1_edge, angleY, 0, mPointColors[vertexIndex], false, 0);
						vertexIndex++;

						float curX = x_l1_edge;

						// Both ends advance one step per pair; the bottom_y end stays edge_shift_x
						// away from the angleY end because both lie on the same crease.
						for (int i = 0; i < mCurveSteps; i++) {
							curX += rear_shadow_step_x;
							projectCylinderVertex(i, curX + edge_shift_x, bottom_y, x_l1, y_l1, tempPoint, direction);
							setVertexPosition(curX + edge_shift_x, bottom_y, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
							vertexIndex++;
							projectCylinderVertex(i, curX, angleY, x_l1, y_l1, tempPoint, direction);
							setVertexPosition(curX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
							vertexIndex++;
						}

						segmentEnds[1] = vertexIndex;

						for (int i = 0; i < mCurveSteps; i++) {
							curX += rear_shadow_step_x;
							projectCylinderVertex(i + mCurveSteps, curX + edge_shift_x, bottom_y, x_l1, y_l1, tempPoint, direction);
							setVertexPosition(curX + edge_shift_x, bottom_y, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
							vertexIndex++;
							projectCylinderVertex(i + mCurveSteps, curX, angleY, x_l1, y_l1, tempPoint, direction);
							setVertexPosition(curX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
							vertexIndex++;
						}

						segmentEnds[2] = vertexIndex;

						// The two page corners on the side border are laid flat over the page;
						// with the last strip pair they form the four-vertex fan of part 3.
						projectFlat(angleX, angleY, x_l1, y_l1, tempPoint);
						setVertexPosition(angleX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;
						projectFlat(angleX, bottom_y, x_l1, y_l1, tempPoint);
						setVertexPosition(angleX, bottom_y, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
						vertexIndex++;

						segmentEnds[3] = vertexIndex;
						
					}else{
						setVertexPosition(x_l1_rear + rear_shift_x, rear_vertex_delta_y, mPoints[vertexIndex], x_l1_rear + rear_shift_x, rear_vertex_delta_y, 0, mPointColors[vertexIndex], false, 0);
						vertexIndex++;

						segmentEnds[0] = vertexIndex;

						setVertexPosition(x_l1_edge + edge_shift_x, bottom_y, mPoints[vertexIndex], x_l1_edge + edge_shift_x, bottom_y, 0, mPointColors[vertexIndex], false, 0);
						vertexIndex++;
						setVertexPosition(x_l1_edge, angleY, mPoints[vertexIndex], x_l1_edge, angleY, 0, mPointColors[vertexIndex], false, 0);
						vertexIndex++;

						float curY = y_l1_edge;
						float curX = x_l1_edge;
						boolean inner = false;
						// true until the curl passes the side corner of the page
						boolean beforeCorner = true;

						for (int i = 0; i < mCurveSteps; i++) {
							if (inner) {
								float[] prev = mPointColors[vertexIndex - 2];
								setVertexPosition(angleX, curY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
								vertexIndex++;
								prev = mPointColors[vertexIndex - 2];
								setVertexPosition(curX, angleY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
								vertexIndex++;
							} else {
								float nextX = curX + rear_shadow_step_x;
								float nextY = curY + rear_shadow_step_y;
								if ((nextX - angleX) * dx > 0) {
									nextX = angleX;
								}
								if ((nextY - angleY) * dy > 0) {
									nextY = angleY;
								}

								// The far crease end passes the side border when nextX +
								// edge_shift_x crosses angleX. The first time, the corner (angleX,
								// bottom_y) and its crease partner on angleY are inserted, the
								// only place a half gains two vertices.
								if ((nextX - angleX + edge_shift_x) * dx > 0) {
									if (beforeCorner) {
										beforeCorner = false;
										projectCurlPoint(angleX, bottom_y, x_l1, y_l1, tempPoint);
										setVertexPosition(angleX, bottom_y, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
										vertexIndex++;
										projectCurlPoint(angleX - edge_shift_x, angleY, x_l1, y_l1, tempPoint);
										setVertexPosition(angleX - edge_shift_x, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
										vertexIndex++;
									}

									if (nextY != angleY) {
										projectCylinderVertex(i, angleX, nextY, x_l1, y_l1, tempPoint, direction);
									} else {
										projectCurlPoint(angleX, nextY, x_l1, y_l1, tempPoint);
										inner = true;
									}
									setVertexPosition(angleX, nextY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
									vertexIndex++;

									if (nextX != angleX) {
										projectCylinderVertex(i, nextX, angleY, x_l1, y_l1, tempPoint, direction);
									} else {
										projectCurlPoint(nextX, angleY, x_l1, y_l1, tempPoint);
										inner = true;
									}
									setVertexPosition(nextX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
									vertexIndex++;
								} else {
									// Before the corner, both ends still lie on the two horizontal
									// borders.
									projectCylinderVertex(i, nextX + edge_shift_x, bottom_y, x_l1, y_l1, tempPoint, direction);
									setVertexPosition(nextX + edge_shift_x, bottom_y, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
									vertexIndex++;
									projectCylinderVertex(i, nextX, angleY, x_l1, y_l1, tempPoint, direction);
									setVertexPosition(nextX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], false, 0);
									vertexIndex++;
								}

								curX = nextX;
								curY = nextY;
							}
						}

						segmentEnds[1] = vertexIndex;

						for (int i = 0; i < mCurveSteps; i++) {
							if (inner) {
								float[] prev = mPointColors[vertexIndex - 2];
								setVertexPosition(angleX, curY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
								vertexIndex++;
								prev = mPointColors[vertexIndex - 2];
								setVertexPosition(curX, angleY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], false, 0);
								vertexIndex++;
							} else {
								float nextX = curX + rear_shadow_step_x;
								float nextY = curY + rear_shadow_step_y;
								if ((nextX - angleX) * dx > 0) {
									nextX = angleX;
								}
								if ((nextY - angleY) * dy > 0) {
									nextY = angleY;
								}

								if ((nextX - angleX + edge_shift_x) * dx > 0) {
									if (beforeCorner) {
										beforeCorner = false;
										projectCurlPoint(angleX, bottom_y, x_l1, y_l1, tempPoint);
										setVertexPosition(angleX, bottom_y, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
										vertexIndex++;
										projectCurlPoint(angleX - edge_shift_x, angleY, x_l1, y_l1, tempPoint);
										setVertexPosition(angleX - edge_shift_x, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
										vertexIndex++;
									}

									if (nextY != angleY) {
										projectCylinderVertex(i + mCurveSteps, angleX, nextY, x_l1, y_l1, tempPoint, direction);
									} else {
										projectCurlPoint(angleX, nextY, x_l1, y_l1, tempPoint);
										inner = true;
									}
									setVertexPosition(angleX, nextY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
									vertexIndex++;

									if (nextX != angleX) {
										projectCylinderVertex(i + mCurveSteps, nextX, angleY, x_l1, y_l1, tempPoint, direction);
									} else {
										inner = true;
										projectCurlPoint(nextX, angleY, x_l1, y_l1, tempPoint);
									}
									setVertexPosition(nextX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
									vertexIndex++;
								} else {
									projectCylinderVertex(i + mCurveSteps, nextX + edge_shift_x, bottom_y, x_l1, y_l1, tempPoint, direction);
									setVertexPosition(nextX + edge_shift_x, bottom_y, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
									vertexIndex++;
									projectCylinderVertex(i + mCurveSteps, nextX, angleY, x_l1, y_l1, tempPoint, direction);
									setVertexPosition(nextX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
									vertexIndex++;
								}

								curX = nextX;
								curY = nextY;
							}
						}

						segmentEnds[2] = vertexIndex;

						if (inner) {
							float[] prev = mPointColors[vertexIndex - 1];
							setVertexPosition(angleX, angleY, mPoints[vertexIndex], prev[0], prev[1], prev[2], mPointColors[vertexIndex], mLandscape, bl_x);
							vertexIndex++;
						} else {
							projectFlat(angleX, angleY, x_l1, y_l1, tempPoint);
							setVertexPosition(angleX, angleY, mPoints[vertexIndex], tempPoint[0], tempPoint[1], tempPoint[2], mPointColors[vertexIndex], mLandscape, bl_x);
							vertexIndex++;
						}

						segmentEnds[3] = vertexIndex;
					}

					// copy back points for the page below
					System.arraycopy(mPoints[3], 0, mPoints[vertexIndex], 0, 2);
					System.arraycopy(mPointColors[3], 0, mPointColors[vertexIndex], 0, 3);
					vertexIndex++;

					System.arraycopy(mPoints[2], 0, mPoints[vertexIndex], 0, 2);
					System.arraycopy(mPointColors[2], 0, mPointColors[vertexIndex], 0, 3);
					vertexIndex++;

					setVertexPosition(rear_vertex_x, rear_vertex_y, mPoints[vertexIndex], rear_vertex_x, rear_vertex_y, 0, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(rear_vertex_x, rear_vertex_delta_y, mPoints[vertexIndex], rear_vertex_x, rear_vertex_delta_y, 0, mPointColors[vertexIndex], false, 0);
					vertexIndex++;

					segmentEnds[4] = vertexIndex;
				}

				// shadow on the page below
				if (y_l2_edge > top && y_l2_edge < bottom) {
					setVertexPosition(0, 0, mPoints[vertexIndex], angleX, y_l2_edge, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(0, mHeight, mPoints[vertexIndex], x_l2_edge, angleY, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, mHeight, mPoints[vertexIndex], x_l3_edge, angleY, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, 0, mPoints[vertexIndex], angleX, y_l3_edge, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
				} else if (dy > 0 && y_l3_edge < top || dy < 0 && y_l3_edge > bottom) {
					setVertexPosition(0, 0, mPoints[vertexIndex], x_l2_edge + edge_shift_x, bottom_y, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(0, mHeight, mPoints[vertexIndex], x_l2_edge, angleY, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, mHeight, mPoints[vertexIndex], x_l3_edge, angleY, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, 0, mPoints[vertexIndex], x_l3_edge + edge_shift_x, bottom_y, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
				} else if (slope > 0) {
					setVertexPosition(0, 0, mPoints[vertexIndex], x_l2_edge + edge_shift_x, bottom_y, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(0, mHeight, mPoints[vertexIndex], x_l2_edge, angleY, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, mHeight, mPoints[vertexIndex], x_l3_edge, angleY, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, mHeight / 2, mPoints[vertexIndex], angleX, y_l3_edge, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, 0, mPoints[vertexIndex], angleX, bottom_y, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
				} else {
					setVertexPosition(0, 0, mPoints[vertexIndex], x_l2_edge + edge_shift_x, bottom_y, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(0, mHeight, mPoints[vertexIndex], x_l2_edge, angleY, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, mHeight, mPoints[vertexIndex], x_l3_edge, angleY, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth, 0, mPoints[vertexIndex], angleX, y_l3_edge, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
					setVertexPosition(mWidth / 2, 0, mPoints[vertexIndex], angleX, bottom_y, 0.1f, mPointColors[vertexIndex], false, 0);
					vertexIndex++;
				}

				segmentEnds[5] = vertexIndex;

				// shadow of the curl
				float shadow_offset = -(mRadius * 0.1f + 5) * cosAngle * direction;
				float x_s = x + mHalfCircumference * 0.1f * cosAngle * direction;
				float y_s = y + mHalfCircumference * 0.1f * sinAngle * direction;
				float x_s_edge = x_s - (angleY - y_s) * slope;
				float y_s_edge = y_s - (angleX - x_s) / slope;
				float shadow_inner = mRadius;

				if (y_s_edge > top && y_s_edge < bottom) {
					// Table entry 11 is 12·π/20, just past a quarter turn, so this corner sits on
					// the back half of the cylinder at its own position along the crease.
					projectCylinderVertex(11, x_s, y_s, x_l1, y_l1, tempPoint, direction);
				} else {
					projectCylinderVertex(11, x_s_edge + edge_shift_x, bottom_y, x_l1, y_l1, tempPoint, direction);
				}
				setVertexPosition(0, 0, mPoints[vertexIndex], tempPoint[0], tempPoint[1], shadow_inner, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				projectCylinderVertex(11, x_s_edge, angleY, x_l1, y_l1, tempPoint, direction);
				setVertexPosition(0, mHeight, mPoints[vertexIndex], tempPoint[0], tempPoint[1], shadow_inner, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				// segmentEnds[2] is the first closing vertex; the third shadow corner takes its
				// position, shifted by shadow_offset in x.
				int creaseEnd = segmentEnds[2];
				float shadow_x = mPointColors[creaseEnd][0] + shadow_offset;
				float shadow_y = mPointColors[creaseEnd][1];
				setVertexPosition(mWidth, mHeight, mPoints[vertexIndex], shadow_x, shadow_y, shadow_inner, mPointColors[vertexIndex], false, 0);
				vertexIndex++;

				if (y_s_edge > top && y_s_edge < bottom) {
					projectCylinderVertex(11, angleX, y_s_edge, x_l1, y_l1, tempPoint, direction);
					setVertexPosition(mWidth, 0, mPoints[vertexIndex], tempPoint[0], tempPoint[1], shadow_inner, mPointColors[vertexIndex], false, 0);
				} else if (y_r1_edge > top && y_r1_edge < bottom) {
					projectCurlPoint(angleX, bottom_y, x_l1, y_l1, tempPoint);
					setVertexPosition(mWidth, 0, mPoints[vertexIndex], tempPoint[0], tempPoint[1], shadow_inner, mPointColors[vertexIndex], false, 0);
				} else {
					// Fallback: the last closing vertex, shifted the same way.
					int lastIndex = segmentEnds[3] - 1;
					float last_x = mPointColors[lastIndex][0] + shadow_offset;
					float last_y = mPointColors[lastIndex][1];
					setVertexPosition(mWidth, 0, mPoints[vertexIndex], last_x, last_y, shadow_inner, mPointColors[vertexIndex], false, 0);
				}
				vertexIndex++;

				segmentEnds[6] = vertexIndex;

			}

			// the back side of the page is tinted with the page background color
			RgbColor pageColor = ((BookApp) BookApp.getInstance()).getTextView().backgroundColorOption.getValue();
			float[] backColor = { pageColor.red / 255.0f, pageColor.green / 255.0f, pageColor.blue / 255.0f, 1.0f };

			// Reorders into mQuads and friends by the sign of slope. One side keeps parts 0, 1, 4
			// and 5 in build order, swaps the pairs of part 2 and reverses parts 3 and 6; the
			// other does the opposite. This keeps each triangle's winding consistent with the
			// back-face culling set in onSurfaceCreated.
			if (slope > 0) {
				shadowColor[0] = 1f;
				shadowColor[1] = 1f;
				shadowColor[2] = 1f;
				shadowColor[3] = 1f;

				int outIndex = 0;
				// Part 0 plus the first cylinder pair; tempEnds[0] is set two short so that pair
				// opens part 1.
				for (int i = 0; i < segmentEnds[0] + 2; i++) {
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[0] = outIndex - 2;

				int step = 0;
				for (int i = segmentEnds[0] + 2; i < segmentEnds[1]; i++) {
					if (step % 2 == 0) {
						// Each pair shares one grey, taken from its first vertex's height, so the
						// shading changes in bands across the strip.
						setShadeAlpha(mPointColors[i][2], shadowColor);
					}
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					step++;
					outIndex++;
				}
				tempEnds[1] = outIndex;

				// The last front pair, still at matching indices because outIndex equals
				// segmentEnds[1], is stored again swapped and in the back colour. This starts part
				// 2 on the same edge with its own colour.
				applyShade(mPointColors[outIndex - 1][2], backColor, shadowColor);
				storeVertex(outIndex, shadowColor, mPoints[outIndex - 1], mPointColors[outIndex - 1]);
				storeVertex(outIndex + 1, shadowColor, mPoints[outIndex - 2], mPointColors[outIndex - 2]);
				outIndex += 2;

				step = 0;
				// Even steps store the next vertex and odd steps the previous one, so each pair
				// goes out swapped, which reverses every triangle of the strip.
				for (int i = segmentEnds[1]; i < segmentEnds[2]; i++) {
					if (step % 2 == 0) {
						applyShade(mPointColors[i][2], backColor, shadowColor);
						storeVertex(outIndex, shadowColor, mPoints[i + 1], mPointColors[i + 1]);
					} else {
						storeVertex(outIndex, shadowColor, mPoints[i - 1], mPointColors[i - 1]);
					}
					step++;
					outIndex++;
				}
				tempEnds[2] = outIndex;

				// The closing fan is written backwards, down to and including the last two
				// back-half vertices, in the unshaded back colour. These two extra vertices make
				// tempEnds[3] equal segmentEnds[3] + 4.
				for (int i = segmentEnds[3] - 1; i >= segmentEnds[2] - 2; i--) {
					storeVertex(outIndex, backColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[3] = outIndex;

				// Parts 4 to 6 are white so textures show unchanged; onDrawFrame replaces the
				// alpha of parts 5 and 6.
				shadowColor[0] = 1f;
				shadowColor[1] = 1f;
				shadowColor[2] = 1f;
				shadowColor[3] = 1f;

				for (int i = segmentEnds[3]; i < segmentEnds[4]; i++) {
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[4] = outIndex;

				for (int i = segmentEnds[4]; i < segmentEnds[5]; i++) {
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[5] = outIndex;

				// Part 6 is reversed here and kept in order in the other branch.
				for (int i = segmentEnds[6] - 1; i >= segmentEnds[5]; i--) {
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[6] = outIndex;
			} else {
				// Mirror of the branch above for a non-positive slope.
				shadowColor[0] = 1f;
				shadowColor[1] = 1f;
				shadowColor[2] = 1f;
				shadowColor[3] = 1f;

				int outIndex = 0;
				for (int i = segmentEnds[0] - 1; i >= 0; i--) {
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[0] = outIndex;

				// outIndex equals segmentEnds[0] here, so mPoints[outIndex] and mPoints[outIndex +
				// 1] are the first cylinder pair, stored swapped.
				storeVertex(outIndex, shadowColor, mPoints[outIndex + 1], mPointColors[outIndex + 1]);
				storeVertex(outIndex + 1, shadowColor, mPoints[outIndex], mPointColors[outIndex]);
				outIndex += 2;

				int step = 0;
				for (int i = segmentEnds[0] + 2; i < segmentEnds[1]; i++) {
					if (step % 2 == 0) {
						setShadeAlpha(mPointColors[i][2], shadowColor);
						storeVertex(outIndex, shadowColor, mPoints[i + 1], mPointColors[i + 1]);
					} else {
						storeVertex(outIndex, shadowColor, mPoints[i - 1], mPointColors[i - 1]);
					}
					step++;
					outIndex++;
				}
				tempEnds[1] = outIndex;

				// The output index has caught up with segmentEnds[1], so these indices are the
				// last front pair; they open part 2 unswapped.
				applyShade(mPointColors[outIndex - 2][2], backColor, shadowColor);
				storeVertex(outIndex, shadowColor, mPoints[outIndex - 2], mPointColors[outIndex - 2]);
				storeVertex(outIndex + 1, shadowColor, mPoints[outIndex - 1], mPointColors[outIndex - 1]);
				outIndex += 2;

				step = 0;
				for (int i = segmentEnds[1]; i < segmentEnds[2]; i++) {
					if (step % 2 == 0) {
						applyShade(mPointColors[i][2], backColor, shadowColor);
					}
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					step++;
					outIndex++;
				}
				tempEnds[2] = outIndex;

				// The closing fan runs forwards from the last two back-half vertices.
				for (int i = segmentEnds[2] - 2; i < segmentEnds[3]; i++) {
					storeVertex(outIndex, backColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[3] = outIndex;

				shadowColor[0] = 1f;
				shadowColor[1] = 1f;
				shadowColor[2] = 1f;
				shadowColor[3] = 1f;

				// Parts 4 and 5 are reversed in this branch.
				for (int i = segmentEnds[4] - 1; i >= segmentEnds[3]; i--) {
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[4] = outIndex;

				for (int i = segmentEnds[5] - 1; i >= segmentEnds[4]; i--) {
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[5] = outIndex;

				for (int i = segmentEnds[5]; i < segmentEnds[6]; i++) {
					storeVertex(outIndex, shadowColor, mPoints[i], mPointColors[i]);
					outIndex++;
				}
				tempEnds[6] = outIndex;
			}
			hasVertices = true;
		}

		// onDrawFrame reads the snapshot under the same lock, so it always sees one whole mesh.
		// Only the first tempEnds[6] slots are copied; later slots keep older values that no draw
		// range reaches.
		synchronized (this) {
			for(int i = 0; i < tempEnds[6]; i ++ ){
				System.arraycopy(mQuads[i], 0, mBufColors[i], 0, 4);
				System.arraycopy(mTexPoints[i],0, mBufTexCoords[i], 0, 2);
				System.arraycopy(mTexColors[i],0, mBufVertices[i], 0, 3);
			}
						
			System.arraycopy(tempEnds, 0, mSegmentEnds, 0, tempEnds.length);
			mCachedRadius = mRadius;
			// The caller's flag waits here until onDrawFrame reads and clears it.
			mFlipped = oldFlipped;
			mHasVertices = hasVertices;
		}

		// Reports ax and the possibly clamped ay back to the caller.
		if (out != null) {
			out[0] = ax;
			out[1] = ay;
		}

		return true;
	}

	/**
	 * Logs frames per second from SystemClock uptime; the first call only starts the clock.
	 */
	private final void updateFps() {
		long now = SystemClock.uptimeMillis();

		if (mStartTime == 0) {
			mStartTime = now;
		}

		// Example: if six calls span 100 ms, the log shows 1000·5/100 = 50.
		if (mFrameCount++ == SAMPLE_PERIOD_FRAMES) {
			// calc fps

			mFrameCount = 0;
			long duration = now - mStartTime;
			mStartTime = now;

			int fps = (int) (1000 * SAMPLE_PERIOD_FRAMES / duration);

			Log.v(TAG, "FPS:  " + fps);

		}
	}

	/**
	 * Skips the frame while a dirty bitmap is missing. It then draws the page below (and the back
	 * of the curl in landscape) with one texture and the flat page and front cylinder with
	 * another. In portrait it adds the back side shaded and again faintly textured, and last the
	 * two shadows, blended.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// skip updating textures and render scene
		// until required texture resources are available
		if (!uploadTextures(gl)) {
			Log.d(TAG, "could not get correct bitmaps for the textures");
			return;
		}

		// copy, so we don't have to synchronize for the whole rendering process.
		int[] points = new int[7];
		float cached_radius;

		boolean flipped;
		boolean hasVertices;

		// Depth is cleared because the depth test set in onSurfaceCreated keeps the lifted curl,
		// whose larger z is nearer the viewer, above the flat page.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// glTranslatex takes 16.16 fixed point. With the ×100 vertex scale this is 800 pixel
		// units, so with the orthographic depth of 90000 mesh heights from -100 to 800 stay
		// visible.
		gl.glTranslatex(0, 0, -80000);

		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// The pointers are set while each buffer is at position 0, where the previous frame left
		// it.
		gl.glColorPointer(4, GL10.GL_FIXED, 0, mColorBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexCoordBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);

		int colorFixed;

		// Filling under the lock keeps positions, texture coordinates, colours and segment ends
		// from one updateCurl call. All mVertexCount slots are written even when the mesh is
		// shorter.
		synchronized (this) {
			for(int i = 0; i < mVertexCount; i++ ){
				// Colours and texture coordinates become 16.16 fixed point, so 1.0f is 65536.
				mColorBuffer.put((int)(mBufColors[i][0] * (1<<16)));
				mColorBuffer.put((int)(mBufColors[i][1] * (1<<16)));
				mColorBuffer.put((int)(mBufColors[i][2] * (1<<16)));
				mColorBuffer.put((int)(mBufColors[i][3] * (1<<16)));						
				
				mTexCoordBuffer.put((int) (mBufTexCoords[i][0] * (1 << 16)));
				mTexCoordBuffer.put((int) (mBufTexCoords[i][1] * (1 << 16)));
				
				// Positions are scaled by 100, the same factor glOrthox gets in onSurfaceChanged,
				// so x = 480 becomes 48000 and still lands on pixel 480.
				mVertexBuffer.put((int) (mBufVertices[i][0] * 100.0f));
				mVertexBuffer.put((int) (mBufVertices[i][1] * 100.0f));
				mVertexBuffer.put((int) (mBufVertices[i][2] * 100.0f));
			}
			
			System.arraycopy(mSegmentEnds, 0, points, 0, points.length);
			cached_radius = mCachedRadius;
			// Shadow alpha grows linearly with radius relative to surface width. Radius 3 on a
			// 480-wide surface gives 6553, about 0.1 in 16.16.
			colorFixed = (int) (cached_radius / mWidth * 1.048591E06F);
			flipped = mFlipped;
			// The flag applies to this frame only.
			mFlipped = false;
			hasVertices = mHasVertices;
		}

		// The puts left each buffer at its end. Positions return to 0 so the next frame's puts
		// start at the beginning rather than overflowing; the alpha rewrites below set their own
		// positions.
		mColorBuffer.position(0);
		mTexCoordBuffer.position(0);
		mVertexBuffer.position(0);

		// draw back page
		final PageView.PageIndex pageType = this.mWidget.getPageType();
		// Without a curl (the plain page, or right after onSurfaceChanged) only part 0 is drawn.
		if(hasVertices){
			// In portrait, not flipped, with the widget on the previous page, the page below shows
			// the front texture and the curling page the back texture. Otherwise the previous page
			// puts the back texture below, and any other page type puts the footer texture there.
			if (!mLandscape && !flipped && pageType == PageView.PageIndex.previous) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureFront);
			} else if (pageType == PageView.PageIndex.previous) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureBack);
			} else {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureFooter);
			}

			// Part 4, the uncovered area, runs from points[3] to points[4] in stored order.
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, points[3], points[4] - points[3]);
			
			// In landscape the back of the curl shares the page-below texture, sampled through the
			// coordinates mirrored around bl_x.
			if(mLandscape){
				if(cached_radius > 1){
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, points[1], points[2] - points[1]);
				}
				gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, points[2], points[3] - points[2]);
				
			}
		}
		
		// draw the front of page 
		if(!mLandscape && !flipped && this.mWidget.getPageType() == PageView.PageIndex.previous){
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureBack);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureFront);	
		}
		// After onSurfaceChanged points[0] is 0, so this draws nothing until updateCurl runs.
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, points[0]);
		if(hasVertices){		
			// A horizontal fold on a page border gives a radius of exactly 1, and the cosine
			// scaling can take a sloped one below that. The cylinder strips are skipped then.
			if(cached_radius > 1){
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, points[0], points[1] - points[0]);
			}
			
			// In portrait the back side is first drawn untextured, so only the shaded background
			// colour from updateCurl shows.
			if(!mLandscape){
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				if(cached_radius > 1){
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, points[1], points[2] - points[1]);
				}
				gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, points[2], points[3] - points[2]);
				
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

				// draw the back side again, mostly transparent
				mColorBuffer.position(points[1]*4);
				// Four ints per vertex, so part 1's colours start at points[1]·4. Alpha 0xffff·0.2
				// is about 0.2 and the channels are 1.0; the next frame's fill overwrites these
				// values.
				for (int i = points[1] ; i < points[3]; i++) {
					mColorBuffer.put(1 << 16);
					mColorBuffer.put(1 << 16);
					mColorBuffer.put(1 << 16);
					mColorBuffer.put((int)(0xffff * 0.2f));						
				}
				mColorBuffer.position(0);
				gl.glEnable(GL10.GL_BLEND);
				if(cached_radius > 1){
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, points[1], points[2] - points[1]);
				}
				
				gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, points[2], points[3] - points[2]);
				gl.glDisable(GL10.GL_BLEND);
			}
	 		
			// shadows, their alpha grows with the curl radius
			mColorBuffer.position(points[4]*4);
			// Parts 5 and 6 take full white with the radius-based alpha.
			for(int i = points[4]; i < points[6]; i++){
                mColorBuffer.put(1 << 16);     
                mColorBuffer.put(1 << 16);
                mColorBuffer.put(1 << 16);
                mColorBuffer.put(colorFixed);
            }
			mColorBuffer.position(0);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureShadow);
			
			// Both shadow fans use the nine-patch shadow texture, blended over what was drawn
			// before.
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, points[4], points[5]-points[4]);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, points[5], points[6]-points[5]);
			
			gl.glDisable(GL10.GL_BLEND);
		}

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	/**
	 * Deletes all four textures through the GL kept by onSurfaceChanged. Before any surface change
	 * mGl is null, and the NullPointerException is caught and logged.
	 */
	public void onStop() {
		Log.v(TAG, "onStop in PageGLRender");

		int[] textures = new int[] { mTextureFront, mTextureBack, mTextureFooter,mTextureShadow };

		try {
			mGl.glDeleteTextures(4, textures, 0);
		} catch (NullPointerException e) {
			Log.v(TAG, "Maybe we havn't initialized these textures yet.");

		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.v(TAG, "onSurfaceChanged " + width + " " + height);
		// Kept so onStop can delete textures later.
		mGl = gl;
		mWidth = width;
		mHeight = height;
		// A square surface counts as portrait. The orientation is 0 when this matches the
		// ImageCache landscape flag, and otherwise 2 for a landscape surface and 1 for a portrait
		// one.
		mLandscape = width > height;
		if(mLandscape == ImageCache.getInstance().isLandscape()){
			mOrientation = 0;
		}else{
			mOrientation = mLandscape ? 2 : 1;
		}
		
		mFrontDirty = true;
		mBackDirty = true;
		mFooterDirty = true;
		
		// Empties the mesh so only part 0 would draw, and with every end at 0 it draws nothing. In
		// portrait mFlipped starts true.
		mHasVertices = false;
		mFlipped = !mLandscape;


		for (int i = 0; i < mSegmentEnds.length; ++i) {
			mSegmentEnds[i] = 0;
		}

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// glOrthox reads 16.16 values, and vertices carry the same ×100 factor, so one surface
		// pixel spans one viewport pixel. Top and bottom are swapped so y grows downward like
		// bitmap rows.
		gl.glOrthox(0, width * 100,height * 100, 0,0, 90000);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glClearColor(1f, 1f, 1f, 1f);

		// The three page textures are deleted but not the shadow. Since all three are dirty,
		// uploadTextures binds the same names again and re-uploads them.
		int[] textures = new int[] { mTextureFront, mTextureBack, mTextureFooter };
		try {
			gl.glDeleteTextures(3, textures, 0);
		} catch (NullPointerException e) {
			Log.v(TAG, "Maybe we havn't initialized these textures yet.");
		}

		// Stays true until the next onSurfaceCreated.
		mSurfaceLost = true;
		
		// Only when the library reports a widget is mWidget asked to redraw its bitmaps.
		if(((AndroidLibrary) AndroidLibrary.getInstance()).getWidget() != null){
			mWidget.updateBitmaps();
		}

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.v(TAG, "onSurfaceCreated");
		mSurfaceLost = false;
		String renderer = gl.glGetString(GL10.GL_RENDERER);
		// When the renderer string contains this name, only the widget's bitmaps are prepared and
		// refreshed. No textures are generated and the texture size and GL state stay as they
		// were.
		if(renderer.indexOf("PixelFlinger")>=0){
			if(((AndroidLibrary) AndroidLibrary.getInstance()).getWidget() != null){
				mWidget.prepareBitmaps();
				mWidget.updateBitmaps();
			}
		}else{
			
			// The texture size comes from the display, not the surface passed to onSurfaceChanged.
			Display display = ((WindowManager) WowReaderApplication.getInstance().
					getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();  
			int height = display.getHeight();	
			
			String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
			// With non-power-of-two texture support, or one of two listed renderer names, textures
			// match the display size exactly.
			if (extensions.indexOf("GL_ARB_texture_non_power_of_two") >= 0 || renderer.indexOf("AMD Z430") >= 0 ||
					renderer.indexOf("NVIDIA AP") >= 0) {
				mTexWidth = width;
				mTexHeight = height;
			}else{
				Log.w(TAG,"This GPU does not support GL_ARB_texture_non_power_of_two !");
				
				// Otherwise they round up to powers of two and ImageCache is told the size; a
				// 480×800 display gives 512×1024.
				int tex_width = nextPowerOfTwo(width);
				int tex_height = nextPowerOfTwo(height);
				
				ImageCache.getInstance().setTextureSize(tex_width, tex_height);
				
				mTexWidth = tex_width;
				mTexHeight = tex_height;

			}
		
			// LEQUAL lets later parts at the same depth draw over earlier ones, and the depth test
			// keeps higher z in front.
			gl.glClearDepthf(1.0f);
			gl.glDepthFunc(GL10.GL_LEQUAL);

			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glShadeModel(GL10.GL_SMOOTH);

			gl.glEnable(GL10.GL_TEXTURE_2D);
			// Back faces are culled with counter-clockwise as front, which is why updateCurl
			// reverses or swaps vertex order part by part.
			gl.glCullFace(GL10.GL_BACK);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glFrontFace(GL10.GL_CCW);

			// Standard alpha blending, used for the faint back side and the shadows while GL_BLEND
			// is on.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);			
			
			//create textures
			IntBuffer buffer = IntBuffer.allocate(4);
			// Names are handed out front, back, footer, shadow.
			gl.glGenTextures(4, buffer);
			
			mTextureFront = buffer.get(0);
			mTextureBack = buffer.get(1);
			mTextureFooter = buffer.get(2);
			mTextureShadow = buffer.get(3);
			
			// The nine-patch drawable is stretched into a transparent 128×128 bitmap that becomes
			// the shadow texture.
			Bitmap bitmap = BitmapFactory.decodeResource(mSurfaceView.getResources(), R.drawable.shadow);			
			NinePatch patch = new NinePatch(bitmap, bitmap.getNinePatchChunk(),null);
			Bitmap shadow = Bitmap.createBitmap(128, 128,Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(shadow);
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Rect r = new Rect(0,0,128,128);
			patch.draw(c, r);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureShadow);
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, shadow, 0);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);        

	        
	        // Both bitmaps can be recycled because texImage2D has already copied the pixels into
	        // GL.
	        shadow.recycle();
	        bitmap.recycle();		
			
		}        
	}

	/**
	 * Private: only getInstance creates the renderer.
	 */
	private PageGLRender() {
		Log.v(TAG, "in the constructor of PageGLRender");

		// Bytes for two 32-bit fixed values per vertex: 66·2·32/8 = 528. The buffers below hold
		// three and four values per vertex.
		int size = (mVertexCount * 2 * 32) / 8;
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
		byteBuffer.order(ByteOrder.nativeOrder());
		mTexCoordBuffer = byteBuffer.asIntBuffer();

		size = (mVertexCount * 3 * 32) / 8;
		byteBuffer = ByteBuffer.allocateDirect(size);
		byteBuffer.order(ByteOrder.nativeOrder());
		mVertexBuffer = byteBuffer.asIntBuffer();

		size = (mVertexCount * 4 * 32) / 8;
		byteBuffer = ByteBuffer.allocateDirect(size);
		byteBuffer.order(ByteOrder.nativeOrder());
		mColorBuffer = byteBuffer.asIntBuffer();

		// Fills the angle tables from π/20 up to π in 2·mCurveSteps equal steps.
		for (int j = 0; j < mCurveSteps * 2; j++) {
			float angle_tmp = (float) (j + 1) * 3.1415927f / (mCurveSteps * 2); 
			sinTable[j] = FloatMath.sin(angle_tmp);
			cosTable[j] = FloatMath.cos(angle_tmp);
		}
	}//end of constructor

	/**
	 * Find the smallest power-of-two that is equal to or greater than n 
	 */
	private int nextPowerOfTwo(int n) {
		// Rounds n up to a power of two: 480 shifts down eight times to 1, rebuilds 256, and since
		// 256 < 480 returns 512, while 512 stays 512. Zero and negative n give 1.
		if (n == 0) {
			return 1;
		}

		int pos = 0;
		int tn = n;

		// Keep right shifting until we have 0 left -> pos is log 2 of n.
		// Count '1' shifts
		while (tn > 1) {
			tn >>= 1;
			++pos;
		}

		tn = 1;
		// Shift left the same number of times
		while (pos != 0) {
			tn <<= 1;
			--pos;
		}

		if (tn < n) {
			tn <<= 1;
		}
		return tn;	
	}
	
	/**
	 * Maps a point on 2d plane to cylindrical position.
	 * 
	 * @param x
	 *            coordinate of 2d plane
	 * @param aX
	 *            left bottom point of the flipping cylinder x-coordinate.
	 * @param aY
	 *            left bottom point of the flipping cylinder y-coordinate.
	 * @param r
	 *            resulting cylindrical coordinate.
	 **/
	private final void projectCurlPoint(float x, float y, float aX, float aY,
			float[] r) {
		// Unlike projectCylinderVertex, the wrap angle comes from the point's own distance
		// p_x/mRadius across the fold.
		float p_x, p_y, p_z;
		float point_x, point_y, point_z;

		p_x = (x - aX) * cosAngle + (y - aY) * sinAngle;
		p_y = (aX - x) * sinAngle + (y - aY) * cosAngle;

		// With r = 20 and p_x ≈ 31.4 (a quarter turn) the point lands 20 across and 20 up.
		point_x = mRadius * FloatMath.sin(p_x / mRadius);

		point_y = p_y;
		point_z = mRadius * (1 - FloatMath.cos((p_x / mRadius)));

		// Rotates back to page coordinates around the cylinder start (aX, aY).
		p_x = cosAngle * point_x - sinAngle * point_y + aX;
		p_y = sinAngle * point_x + cosAngle * point_y + aY;
		p_z = point_z;

		r[0] = p_x;
		r[1] = p_y;
		r[2] = p_z;

	}

	/**
	 * Creates the renderer on the first call and returns that object from then on.
	 */
	public static PageGLRender getInstance() {

		if (sInstance == null) {
			sInstance = new PageGLRender();
		}

		return sInstance;

	}

	/**
	 * Must be set before the surface and draw callbacks, which call the widget directly.
	 */
	public void setWidget(ZLAndroidWidget widget) {
		mWidget = widget;
	}

	/**
	 * onSurfaceCreated loads the shadow drawable through this view's resources.
	 */
	public void setSurfaceView(GLSurfaceView surfaceView) {
		mSurfaceView = surfaceView;
	}
}
