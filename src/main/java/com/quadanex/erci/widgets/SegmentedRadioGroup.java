package com.quadanex.erci.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.quadanex.erci.R;

/**
 * RadioGroup drawn as one segmented control: the first, middle and last buttons get their own
 * segment backgrounds.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once the children from the layout are in place; buttons added later in code need
		// another call.
		changeButtonsImages();
	}

	/**
	 * Has to run again whenever buttons are added, as Playoffs does.
	 */
	public void changeButtonsImages() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// A group of one button takes only the left background, as the first test wins.
			if (i == 0) {
				getChildAt(i).setBackgroundResource(R.drawable.segment_radio_left);
			} else if (i == count - 1) {
				getChildAt(i).setBackgroundResource(R.drawable.segment_radio_right);
			} else {
				getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
			}
		}
	}
}
