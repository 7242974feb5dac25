package com.quadanex.erci.widgets.tabbar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quadanex.erci.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity with a horizontally scrollable tab bar at the bottom. The subclass sets the content
 * view holding R.id.bottomMenu, then calls onCreateTabBar(), addTab() for each tab and commit().
 * A tap on a tab is handed to the delegate; the tab's intent is not started.
 */
public class ScrollableTabActivity extends Activity {

	/**
	 * Icon alpha by shade: 0 dimmed, 1 full.
	 */
	private static final int[] SHADES = { 100, 255 };

	/**
	 * Set by onCreateTabBar; addTab may run before it, but commit and setCurrentTab need it.
	 */
	private RadioGroup bottomMenu;
	private SliderBarActivityDelegate delegate;
	private final List<RadioButton> tabs = new ArrayList<RadioButton>();
	/**
	 * Set while setCurrentTab marks a tab, so the delegate is not told of it.
	 */
	private boolean marking;

	protected void onCreateTabBar() {
		bottomMenu = (RadioGroup) findViewById(R.id.bottomMenu);
		bottomMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// check() in setCurrentTab also fires this listener, and marking keeps that call
				// from the delegate. NO_ID comes when the group is cleared.
				if (!marking && delegate != null && checkedId != View.NO_ID) {
					// The checked id is turned back into the tab's index by its place in the bar.
					delegate.onTabChanged(bottomMenu.indexOfChild(findViewById(checkedId)));
				}
			}
		});
	}

	/**
	 * Makes the tab's button; commit() puts the buttons into the bar, in the order they were added.
	 */
	protected void addTab(String title, int icon, int offShade, int onShade, Intent intent) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_checked }, shade(icon, onShade));
		// The empty state set matches every state. It must come after the checked state, as the
		// first matching entry wins.
		states.addState(new int[] {}, shade(icon, offShade));

		RadioButton button = new RadioButton(this);
		// Each button needs its own id for the group's checked id to point back to it.
		button.setId(RadioButton.generateViewId());
		button.setText(title);
		button.setGravity(Gravity.CENTER);
		button.setButtonDrawable(android.R.color.transparent);
		button.setCompoundDrawablesWithIntrinsicBounds(null, states, null, null);
		button.setBackgroundResource(R.drawable.bottom_bar_highlight);
		button.setPadding(10, 5, 10, 5);
		tabs.add(button);
	}

	protected void commit() {
		// Emptied first, so calling commit again after more addTab calls does not show buttons
		// twice.
		bottomMenu.removeAllViews();
		for (RadioButton button : tabs) {
			bottomMenu.addView(button);
		}
	}

	private Drawable shade(int icon, int shade) {
		// mutate gives this drawable its own state, so the alpha set here does not spread to the
		// other shade of the same icon.
		Drawable drawable = getResources().getDrawable(icon).mutate();
		// offShade and onShade index SHADES, so they must be 0 or 1; other values throw
		// ArrayIndexOutOfBoundsException.
		drawable.setAlpha(SHADES[shade]);
		return drawable;
	}

	/**
	 * Only marks tab index as the current one; the delegate is not called.
	 */
	protected void setCurrentTab(int index) {
		marking = true;
		// index must name a button already in the bar, so commit() has to have run.
		bottomMenu.check(bottomMenu.getChildAt(index).getId());
		marking = false;
	}

	protected void setDelegate(SliderBarActivityDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Told when the user taps a tab.
	 */
	public static abstract class SliderBarActivityDelegate {
		protected void onTabChanged(int index) {
		}
	}
}
