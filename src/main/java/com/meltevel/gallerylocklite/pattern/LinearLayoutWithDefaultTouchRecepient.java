package com.meltevel.gallerylocklite.pattern;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Represents a linear layout that can have a default touch recipient
 */
public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {
    private View defaultTouchRecepient;

    public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // If there is no default touch recepient then the standard
        // implementation will
        // do.
        if (defaultTouchRecepient == null) {
            return super.dispatchTouchEvent(ev);
        }

        // If a child of this viewgroup can handle this event then have that
        // child do so, otherwise despatch
        // the event to the default touch recepient
        if (super.dispatchTouchEvent(ev)) {
            return true;
        }

        tempRect.set(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(defaultTouchRecepient, tempRect);
        ev.setLocation(ev.getX() + tempRect.left, ev.getY() + tempRect.top);
        return defaultTouchRecepient.dispatchTouchEvent(ev);
    }

    /**
     * @param defaultTouchRecepient The default touch recipient that gets a
	 * touch if the container doesnt handle it
	 * 
     */
    public void setDefaultTouchRecepient(View defaultTouchRecepient) {
        this.defaultTouchRecepient = defaultTouchRecepient;
    }

    private final Rect tempRect = new Rect();
}
