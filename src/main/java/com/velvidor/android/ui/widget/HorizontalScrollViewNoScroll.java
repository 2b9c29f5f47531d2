/*
 * A HorizontalScrollView subclass that swallows touch events without passing them to the parent's
 * touch handling, which is where HorizontalScrollView moves its content.
 */
package com.velvidor.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewNoScroll extends HorizontalScrollView {

	public HorizontalScrollViewNoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_SCROLL returns false. Every other action returns true without calling super, so
		// the parent never sees it.
		switch(ev.getAction()) {
        case MotionEvent.ACTION_SCROLL:
            return false;
        default:
            return true;
	    } 
	}
}
