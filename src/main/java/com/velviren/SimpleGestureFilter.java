/*
 * Turns touch events into swipe and double-tap callbacks. The activity must pass its touch events
 * to onTouchEvent, which feeds the GestureDetector built in the constructor. The detector calls
 * onFling and onDoubleTap here, and these report to the SimpleGestureListener.
 */
package com.velviren;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/*
 * Tells a horizontal swipe (3 left, 4 right) whose length is between the minimum and maximum
 * distance, and a double tap
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}

	private final GestureDetector detector;
	private final SimpleGestureListener listener;
	/**
	 * Both limits use the same units as MotionEvent coordinates, and the setters may change them
	 * at any time.
	 */
	private int swipeMinDistance = 100;
	private int swipeMaxDistance = 350;

	public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
		this.listener = listener;
		detector = new GestureDetector(activity, this);
	}

	public void setSwipeMinDistance(int distance) {
		swipeMinDistance = distance;
	}

	public void setSwipeMaxDistance(int distance) {
		swipeMaxDistance = distance;
	}

	public void onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The detector can report a fling with no down event; such a fling is not counted as a
		// swipe.
		if (e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float distance = Math.abs(dx);
		// Example: a move of -200 in x and 50 in y is a left swipe. A move of 400 in x exceeds 350
		// and is dropped, as is any move more vertical than horizontal.
		if (distance < Math.abs(e2.getY() - e1.getY()) || distance < swipeMinDistance
				|| distance > swipeMaxDistance)
			return false;
		listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}
}
