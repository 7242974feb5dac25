package com.quadanex.erci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void splashGivesWayToHomeAndTabsOpenTheirScreens() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		View splash = activity.findViewById(R.id.splashscreen);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertTrue(!activity.getActionBar().isShowing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		assertEquals(View.GONE, splash.getVisibility());
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
		RadioGroup bar = (RadioGroup) activity.findViewById(R.id.bottomMenu);
		assertEquals(12, bar.getChildCount());
		assertSame(activity.home, activity.currentFragment);

		bar.getChildAt(6).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.standings, activity.currentFragment);
		assertEquals(activity.getString(R.string.standings), activity.getActionBar().getTitle());
	}
}
