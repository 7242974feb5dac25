package com.quadanex.erci.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame around the ViewPager of an image slider; the pager is its only child.
 */
public class PagerContainer extends FrameLayout {

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPager getViewPager() {
		// Returns null when there is no child, and throws ClassCastException when the first child
		// is not a ViewPager.
		return (ViewPager) getChildAt(0);
	}
}
