package com.branelin.bookpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.branelin.activity.ShowContent;

/**
 * The page view. At rest it shows the current page bitmap; a turn slides the current page off to
 * the left (forward) or the previous page in from the left (back), then shows the next bitmap
 * until the next touch-down.
 */
public class PageWidget extends View {
	private static final int TURN_DURATION = 300;

	private int mChangePage;
	private int mWidth;
	private int mHeight;
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private float mDownX;
	// true when the turn starts from the right side, which turns forward
	private boolean mForward;
	// how far the turn has gone, from 0 to mWidth
	private float mOffset;
	private boolean mTurning;
	private boolean mDragging;
	private boolean mShowNext;

	public PageWidget(Context context, int changePage) {
		super(context);
		mChangePage = changePage;
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setChangePage(int changePage) {
		mChangePage = changePage;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		mCurPageBitmap = current;
		mNextPageBitmap = next;
	}

	/**
	 * A turn from the right half goes forward, one from the left half goes back.
	 */
	public void calcCornerXY(float x, float y) {
		mForward = x > mWidth / 2;
	}

	public void setPoint(float x, float y) {
		mDownX = x;
	}

	/**
	 * Runs a whole turn from the point set by setPoint.
	 */
	public void startAction() {
		mOffset = 0;
		mTurning = true;
		mShowNext = false;
		runTurnToItsEnd();
	}

	private void runTurnToItsEnd() {
		mScroller.startScroll((int) mOffset, 0, mWidth - (int) mOffset, 0, TURN_DURATION);
		invalidate();
	}

	/**
	 * Brings the page back to rest in the given time.
	 */
	public void startReturnAnimation(int ms) {
		mScroller.startScroll((int) mOffset, 0, (int) -mOffset, 0, ms);
		invalidate();
	}

	/**
	 * Ends a running turn at once, as if it had run its course.
	 */
	public void abortAnimation() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			endTurn(mScroller.getFinalX());
		}
	}

	public void reset() {
		mScroller.forceFinished(true);
		mOffset = 0;
		mTurning = false;
		mDragging = false;
		mShowNext = false;
	}

	private void endTurn(float offset) {
		mOffset = offset;
		mTurning = false;
		mShowNext = offset >= mWidth;
		invalidate();
	}

	/**
	 * A tap in the centre (isclear) asks for the menu; another tap, or a drag, asks the call back
	 * to turn, and the turn runs only when the call back agrees.
	 */
	public boolean doTouchEvent(boolean isclear, MotionEvent event, ShowContent.CallBack callBack) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDragging = false;
			mShowNext = false;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mDragging = true;
				mOffset = 0;
				mTurning = callBack.callback(mForward, false, true);
			}
			if (mDragging && mTurning) {
				float moved = mForward ? mDownX - x : x - mDownX;
				mOffset = Math.max(0, Math.min(mWidth, moved));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				if (mTurning) {
					runTurnToItsEnd();
				}
			} else if (isclear) {
				callBack.callback(false, true, false);
			} else if (callBack.callback(mForward, false, false)) {
				startAction();
			}
			mDragging = false;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mOffset = mScroller.getCurrX();
			if (mScroller.isFinished()) {
				endTurn(mOffset);
			} else {
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null) {
			return;
		}
		if (!mTurning) {
			canvas.drawBitmap(mShowNext ? mNextPageBitmap : mCurPageBitmap, 0, 0, null);
		} else if (mForward) {
			canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
			canvas.drawBitmap(mCurPageBitmap, -mOffset, 0, null);
		} else {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
			canvas.drawBitmap(mNextPageBitmap, mOffset - mWidth, 0, null);
		}
	}
}
