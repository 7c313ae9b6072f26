/*
 * Lays its children side by side, each sized exactly to the pager, and shows one of them by
 * scrolling the pager itself to a multiple of its width. Touch handling takes a sideways drag away
 * from the children and lets the content follow the finger. On release it snaps through
 * setCurrentScreen, which clamps the index, scrolls or animates, and notifies the listener.
 */
package com.brivirel.calculator.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Shows one child per screen, each the pager's full width. A horizontal swipe moves to the
 * neighbouring screen and tells the listener.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private int mCurrentScreen;
	private OnScreenSwitchListener mOnScreenSwitchListener;
	/**
	 * X of the last ACTION_DOWN; both touch methods set it, because the down of an intercepted
	 * gesture reaches only onInterceptTouchEvent.
	 */
	private float mDownX;
	private final int mTouchSlop;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		mOnScreenSwitchListener = listener;
	}

	public void setCurrentScreen(int screen, boolean animate) {
		// Clamps the index to the children: with three children, 5 becomes 2 and -1 becomes 0, and
		// with none the result is 0. The listener is told even when the screen stays the same.
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int x = mCurrentScreen * getWidth();
		if (animate) {
			// Animates the scrollX property over 250 ms to the screen index times the width.
			ObjectAnimator.ofInt(this, "scrollX", x).setDuration(250).start();
		} else {
			scrollTo(x, 0);
		}
		if (mOnScreenSwitchListener != null) {
			mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Applies the scroll again after layout, so a new width keeps the current screen in view;
		// for example, screen 2 at width 400 scrolls to 800.
		scrollTo(mCurrentScreen * width, 0);
	}

	/**
	 * Takes the touch from the screen's own views once the finger has moved sideways.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger: on screen 1 at width 400, a down at 300 with the
			// finger now at 200 gives scrollX 500.
			scrollTo((int) (mCurrentScreen * getWidth() + mDownX - ev.getX()), 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = ev.getX() - mDownX;
			int screen = mCurrentScreen;
			// A release past the touch slop moves one screen, and a leftward drag goes to the next
			// one; a shorter drag snaps back, and setCurrentScreen clamps at either end.
			if (Math.abs(dx) > mTouchSlop) {
				screen += dx < 0 ? 1 : -1;
			}
			setCurrentScreen(screen, true);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void addView(View child) {
		// Forces full-size layout params, whatever params the child had.
		super.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
