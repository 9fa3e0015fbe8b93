/*
 * Draws the scanner overlay: a dimming mask with corner brackets around the camera framing
 * rectangle, a cleared window inside it, and fading dots for candidate points passed to
 * addPossibleResultPoint. Drawing does nothing until setCameraManager has supplied a manager with
 * a framing rectangle. setOrientation builds the matrix that rotates the whole drawing about the
 * frame centre. Each point shrinks over 250 ms and is pruned on the draw after it expires, while
 * onDraw schedules another redraw every 80 ms to animate the fade.
 */
package com.dralenia.peig.quick_code;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dralenia.peig.quick_code.camera.CameraManager;
import com.dralenia.peig.utils.ApplicationUtils;
import com.google.zxing.ResultPoint;

import io.soltenix.app.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ResultPointView extends View {

	private CameraManager mCameraManager;
	private static final long ANIMATION_DELAY = 80L;
	private static final int CURRENT_POINT_OPACITY = 0xA0;
	private static final int MAX_RESULT_POINTS = 20;
	private static final int POINT_SIZE = 6;
	private static final long TIME_TO_LIVE = 250L;

	/**
	 * Newest point first; the list is also the lock shared by onDraw and addPossibleResultPoint.
	 */
	private final LinkedList<ResultPointWrapper> mPossibleResultPoints;
	/**
	 * Scratch list reused on every draw to collect expired points, then emptied.
	 */
	private final ArrayList<ResultPointWrapper> mToRemove;
	private final Paint mOrangePaint;
	private final Paint mPaint;
	private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
	private int mScannerAlpha;
	private int mMaskColor;
	private int mLaserColor;
	private int mLength;
	private Matrix mMatrix;

	public ResultPointView(Context context) {
		super(context);
		mPossibleResultPoints = new LinkedList<ResultPointWrapper>();
		mToRemove = new ArrayList<ResultPointWrapper>();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOrangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMatrix = new Matrix();
		setup();
	}

	public ResultPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPossibleResultPoints = new LinkedList<ResultPointWrapper>();
		mToRemove = new ArrayList<ResultPointWrapper>();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOrangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMatrix = new Matrix();
		setup();
	}

	public ResultPointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPossibleResultPoints = new LinkedList<ResultPointWrapper>();
		mToRemove = new ArrayList<ResultPointWrapper>();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOrangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMatrix = new Matrix();
		setup();
	}

	public void setCameraManager(CameraManager cameraManager) {
		mCameraManager = cameraManager;
	}

	/**
	 * Needs setCameraManager first, because it reads the framing rectangle from the manager.
	 */
	public void setOrientation(int orientation) {
		Rect framingRect = mCameraManager.getFramingRect();
		mCameraManager.getConfigurationManager().getScreenResolution();

		int px = framingRect.centerX();
		int py = framingRect.centerY();

		// Moves the frame centre to the origin so the rotation turns the drawing about that
		// centre.
		mMatrix.setTranslate(-px, -py);
		mMatrix.postRotate(orientation);

		int margin = ApplicationUtils.dpToPx(40, getContext());

		int dx;
		int dy;
		// Shifts the centre to its target position, swapping axes for quarter turns. Example:
		// centre (300,500), margin 100 px, orientation 0 gives a centre at (300,600); orientation
		// 90 gives (500,200).
		if (orientation % 180 == 0) {
			dx = framingRect.centerX();
			dy = framingRect.centerY() + margin;
		} else {
			dx = framingRect.centerY();
			dy = framingRect.centerX() - margin;
		}

		mMatrix.postTranslate(dx, dy);
	}

	private final void setup() {
		mPaint.setColor(Color.LTGRAY);
		mMaskColor = 0x5F000000;
		mLaserColor = 0x3FFFFFFF;
		mScannerAlpha = 0;

		mOrangePaint.setColor(getResources().getColor(R.color.white));
		mOrangePaint.setStyle(Paint.Style.STROKE);
		mOrangePaint.setStrokeWidth(10f);

		// Bracket arm length: 56 dp converted to pixels for this display.
		mLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCameraManager == null) {
			return; // not ready yet, early draw before done configuring
		}
		Rect frame = mCameraManager.getFramingRect();
		if (frame == null) {
			return;
		}
		// The orientation matrix applies to everything drawn after it, including the mask,
		// brackets and dots.
		canvas.setMatrix(mMatrix);
		canvas.drawColor(mMaskColor);

		canvas.drawLine(frame.left, frame.top, frame.left + mLength, frame.top, mOrangePaint);
		canvas.drawLine(frame.left, frame.top, frame.left, frame.top + mLength, mOrangePaint);
		canvas.drawLine(frame.right, frame.top, frame.right - mLength, frame.top, mOrangePaint);
		canvas.drawLine(frame.right, frame.top, frame.right, frame.top + mLength, mOrangePaint);
		canvas.drawLine(frame.left, frame.bottom, frame.left + mLength, frame.bottom, mOrangePaint);
		canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - mLength, mOrangePaint);
		canvas.drawLine(frame.right, frame.bottom, frame.right - mLength, frame.bottom, mOrangePaint);
		canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - mLength, mOrangePaint);

		// Clear restricted area
		// Create "cut out" effect by restricting drawable area
		canvas.clipRect(frame);
		// Clipping to the frame and then clearing with CLEAR makes the inside transparent, so the
		// mask shows only outside the frame. The clip stays in force, so the dots are drawn only
		// inside the frame.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Rect previewFrame = mCameraManager.getFramingRectInPreview();
		// Points are in preview coordinates. Example: frame width 600, preview width 300 gives
		// scaleX 2, so a point at x 100 is drawn at frame.left + 200.
		float scaleX = frame.width() / (float) previewFrame.width();
		float scaleY = frame.height() / (float) previewFrame.height();

		List<ResultPointWrapper> currentPossible = mPossibleResultPoints;
		int frameLeft = frame.left;
		int frameTop = frame.top;
		mPaint.setAlpha(CURRENT_POINT_OPACITY);
		synchronized (mPossibleResultPoints) {
			for (ResultPointWrapper point : currentPossible) {
				canvas.drawCircle((int) (point.mResultPoint.getX() * scaleX) + frameLeft, (int) (point.mResultPoint.getY() * scaleY) + frameTop, point.pointSize(), mPaint);

				if (!point.isAlive()) {
					// Expired points are collected here and removed after the loop, because
					// removing them from the list while iterating over it would fail.
					mToRemove.add(point);
				}

			}

			mPossibleResultPoints.removeAll(mToRemove);
			mToRemove.clear();
		}

		mPaint.setColor(mLaserColor);
		mPaint.setAlpha(SCANNER_ALPHA[mScannerAlpha]);

		// The index cycles through all eight entries and wraps from 7 back to 0.
		mScannerAlpha = (mScannerAlpha + 1) % SCANNER_ALPHA.length;

		int middle = frame.height() / 2 + frame.top;

		// Redraws only the frame area, padded by POINT_SIZE so that dots on the edge are refreshed
		// too.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE, frame.top - POINT_SIZE, frame.right + POINT_SIZE, frame.bottom + POINT_SIZE);
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (mPossibleResultPoints) {
			// The check runs before the add, so the list holds at most 21 points. At size 21, the
			// oldest point at the end is dropped and the new one goes to the front.
			if (mPossibleResultPoints.size() > MAX_RESULT_POINTS) {
				mPossibleResultPoints.removeLast();
			}

			mPossibleResultPoints.addFirst(new ResultPointWrapper(point));
		}

		postInvalidateDelayed(ANIMATION_DELAY);
	}

	public void showPossibleResultPoints() {
		invalidate();
	}

	private class ResultPointWrapper {
		ResultPoint mResultPoint;
		long mTimeToLive;

		public ResultPointWrapper(ResultPoint resultPoint) {
			mResultPoint = resultPoint;
			// Stores an absolute expiry time, not a countdown.
			mTimeToLive = System.currentTimeMillis() + TIME_TO_LIVE;
		}

		public boolean isAlive() {
			return (mTimeToLive - System.currentTimeMillis()) > 0;
		}

		public int pointSize() {
			// The radius is proportional to the remaining life, with a minimum of 1. Example: 125
			// ms left gives 125/250 × 6 = 3 px. After expiry the value is negative, so the radius
			// is 1.
			return Math.max(1, Math.round((mTimeToLive - System.currentTimeMillis()) / (float) TIME_TO_LIVE * POINT_SIZE));
		}
	}
}
