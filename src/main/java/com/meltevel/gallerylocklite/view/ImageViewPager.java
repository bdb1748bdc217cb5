/*
 * A ViewPager whose page swiping can be switched off, so a child view such as GestureImageView can
 * keep a pinch gesture instead of the pager taking it.
 */
package com.meltevel.gallerylocklite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ImageViewPager extends ViewPager {

	private boolean interceptBlocked = false;

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableSwiping() {
		interceptBlocked = false;
	}

	public void disableSwiping() {
		interceptBlocked = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While swiping is blocked, the pager never intercepts, so touches reach the child views.
		if (interceptBlocked) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning true claims every event that reaches the pager, whatever the superclass
		// returned.
		super.onTouchEvent(event);
		return true;
	}

}
