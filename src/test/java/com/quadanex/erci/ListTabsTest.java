/*
 * Robolectric tests that drive MainActivity through its bottom tabs against the test server and
 * check what each list, subnav and web page shows. Each test launches the app through ClubHost,
 * taps a tab by index, waits in real time for rows to arrive from the app's worker threads, then
 * reads titles or texts from the current fragment's list. Some tests first copy the server data
 * and edit one JSON file, so only that test sees the changed answer. ClubHost's After method ends
 * the activity and the server between tests.
 */
package com.quadanex.erci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quadanex.erci.common.WebViewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListTabsTest extends ClubHost {

	/**
	 * Waits up to ten seconds of real time for the first rows, failing the test if none appear,
	 * because the tab's data comes from a worker thread.
	 */
	private void openTab(int index) throws Exception {
		launch(launcher());
		tapTab(index);
		waitFor(hasRows());
	}

	private RadioGroup subnav(int id) {
		return (RadioGroup) activity.findViewById(id);
	}

	/**
	 * If no button is checked the id is -1, no view is found and the call fails with a
	 * NullPointerException, which fails the test.
	 */
	private String checkedText(RadioGroup subnav) {
		return ((RadioButton) subnav.findViewById(subnav.getCheckedRadioButtonId())).getText().toString();
	}

	/**
	 * Only the current list's texts, taken through its adapter, so the action bar title and the
	 * subnav labels never shift the indexes used below.
	 */
	private List<String> screenTexts() {
		return texts(list(), new ArrayList<String>());
	}

	@Test
	public void videoRowStartsThePlayerAndAMissingCategoryIsEmpty() throws Exception {
		openTab(3);
		// A null entry is a row whose ActionItem has no title.
		assertEquals(Arrays.asList(null, "Vereins-TV", null, "Highlights Derby", "Highlights Beispielburg"), rows());

		tapRow("Highlights Derby");
		// Robolectric records the started intent without running it, so the player activity is
		// built from that intent by hand.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(YoutubeVideo.class.getName(), started.getComponent().getClassName());
		ActivityController<YoutubeVideo> player = Robolectric.buildActivity(YoutubeVideo.class, started).setup();
		WebView webView = find(player.get().getWindow().getDecorView(), WebView.class);
		// The closing quote makes sure the embedded video id ends there and is not just the start
		// of a longer one.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("https://www.youtube.com/embed/abc123\""));
		// left by the home button the video pauses; it ends with the activity
		player.pause();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		player.resume();
		// Resumed first, so the back key reaches a running activity, which it must finish.
		player.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.get().isFinishing());
		player.pause().stop().destroy();
		assertTrue(shadowOf(webView).wasDestroyCalled());

		// A category with no entries gives zero rows rather than an error; rows() leaves the
		// header views out.
		subnav(R.id.videos_subnav).check(R.id.videos_subnav_sonstiges);
		assertEquals(0, rows().size());
	}

	@Test
	public void scheduleShowsTheCurrentMonthAndAGameOpensItsReport() throws Exception {
		// a section without a text title and games without logos are shown
		File data = copyOfData();
		// The section title and the home logo become null and the guest logo a number, so the
		// schedule must also cope with logo values that are not strings.
		edit(new File(data, "getSchedule2.json"), "\"Vorbereitung\"", "null");
		edit(new File(data, "getSchedule2.json"), "\"${server}/images/logo_home.png\"", "null");
		edit(new File(data, "getSchedule2.json"), "\"${server}/images/logo_guest.png\"", "17");
		openTab(4);
		// One label per month, indexed by Calendar.MONTH, which counts from 0 for January; several
		// months share a label, so in May or June (4, 5) the April tab must be checked and in July
		// (6) the August tab. The test reads the real clock.
		String[] monthTabs = { "Jan", "Feb", "März", "Apr", "Apr", "Apr", "Aug", "Aug", "Sept", "Okt", "Nov", "Dez" };
		assertEquals(monthTabs[Calendar.getInstance().get(Calendar.MONTH)], checkedText(subnav(R.id.schedule_subnav)));

		subnav(R.id.schedule_subnav).check(R.id.schedule_subnav_9);
		// Text 0 is skipped; the next four are the date, home team, score and guest of that game.
		assertEquals(Arrays.asList("12.09. 19:30", "Hockey-Club", "3:1", "SC Beispielburg"), screenTexts().subList(1, 5));
		subnav(R.id.schedule_subnav).check(R.id.schedule_subnav_12);
		// Position 3 in the click below is a list position with header views included, not an
		// index into this rows list.
		assertEquals(Arrays.asList(null, "Hauptrunde", null, null, null), rows());

		list().performItemClick(null, 3, 3);
		idleFor(10);
		// The game row opens the shared news detail screen, telling it the type and the game's id.
		assertSame(activity.newsDetail, activity.currentFragment);
		assertEquals("gamereport", activity.newsDetail.getArguments().getString("type"));
		assertEquals("101", activity.newsDetail.getArguments().getString("id"));
		assertEquals("Derbysieg vor vollem Haus", activity.getActionBar().getTitle());
	}

	@Test
	public void playoffsGetAButtonPerRoundWithData() throws Exception {
		openTab(5);
		RadioGroup subnav = subnav(R.id.playoffs_subnav);
		// The button count follows the server's answer: one per playoff round with data.
		assertEquals(2, subnav.getChildCount());
		assertEquals("Viertelfinale", checkedText(subnav));
		assertEquals(Arrays.asList(null, "Hockey-Club - EHC Testdorf (4:1)", null, null, null,
				null, "EV Musterstadt - SC Beispielburg (4:3)", null, "EV Musterstadt - SC Beispielburg 2:1"), rows());

		// Reached by position, as the test has no resource id for the second button.
		subnav.getChildAt(1).performClick();
		assertEquals("Halbfinale", checkedText(subnav));
		assertEquals(Arrays.asList(null, "Hockey-Club - EV Musterstadt", null, null), rows());
	}

	@Test
	public void standingsShowEachTable() throws Exception {
		openTab(6);
		assertEquals("Gesamt", checkedText(subnav(R.id.standings_subnav)));
		// Four header cells come first, then the leader's place, team, games and points.
		assertEquals(Arrays.asList("Pl.", "Mannschaft", "Sp.", "Pkt.", "1", "Hockey-Club", "28", "60"), screenTexts().subList(0, 8));

		int[] buttons = { R.id.standings_subnav_home, R.id.standings_subnav_away, R.id.standings_subnav_form };
		String[] leaders = { "14", "EV Musterstadt", "5" };
		for (int i = 0; i < buttons.length; i++) {
			subnav(R.id.standings_subnav).check(buttons[i]);
			// Index 5 is the team name and 6 the games column, so for the away table (i = 1) the
			// leader's name is read and for home and form the games count.
			assertEquals(leaders[i], screenTexts().get(i == 1 ? 5 : 6));
		}
	}

	@Test
	public void statisticsShowItsTable() throws Exception {
		openTab(7);
		// Five header cells precede the first player's name, games, goals, assists and points.
		assertEquals(Arrays.asList("Spieler", "Sp.", "T", "A", "Pkt.", "M. Muster", "28", "17", "12", "29"),
				screenTexts().subList(0, 10));
	}

	@Test
	public void teamPlayerOpensItsDetailAndBackReturnsToTheList() throws Exception {
		// a player without subtitle and an image entry that is no text are shown
		File data = copyOfData();
		// The trailing comma goes with the removed entry so the file stays valid JSON.
		edit(new File(data, "getTeam.json"), "\"subtitle\": \"#8, Stürmer\",", "");
		edit(new File(data, "getTeamDetail_17.json"), "\"${server}/images/goal.png\"", "null");
		openTab(8);
		assertEquals(Arrays.asList(null, "Torhüter", null, "T. Torwart", null, "Stürmer", null, "M. Muster", "K. Beispiel"), rows());

		tapRow("M. Muster");
		// The detail screen becomes current as soon as the row is tapped, before its data arrives,
		// hence the wait for rows after.
		assertSame(activity.teamDetail, activity.currentFragment);
		waitFor(hasRows());
		assertEquals("M. Muster", activity.getActionBar().getTitle());
		assertEquals(Arrays.asList(null, "M. Muster", null, "Position", "Nummer", null, "Statistiken", null, "Tore", "Spiele"), rows());
		// Counts the pager's child views, the pages it has built, not its adapter's items.
		assertEquals(2, ((com.quadanex.erci.widgets.PagerContainer) activity.findViewById(R.id.imageSlider)).getViewPager().getChildCount());

		// Back returns to the team list instead of finishing the activity.
		activity.onBackPressed();
		idleFor(10);
		assertSame(activity.team, activity.currentFragment);
		waitFor(hasRows());
		tapRow("T. Torwart");
		// The detail screen still holds the previous player's rows, so waiting for any rows would
		// pass at once; the wait is for the new player's name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows().contains("T. Torwart");
			}
		});
		assertTrue(screenTexts().contains("Torhüter"));
	}

	@Test
	public void webPagesLoadAndBackWalksTheirHistoryFirst() throws Exception {
		launch(launcher());
		// Tabs 9, 10 and 11 open these three web screens in this order.
		WebViewFragment[] pages = { activity.website, activity.impressum, activity.datenschutz };
		String[] urls = { "https://www.hockey-club.example", "https://app.hockeyclub.example/impressum.php",
				"https://app.hockeyclub.example/datenschutz.php" };
		String[] titles = { "Club Website", "Impressum", "Datenschutz" };
		for (int i = 0; i < pages.length; i++) {
			tapTab(9 + i);
			assertSame(pages[i], activity.currentFragment);
			// The shadow only records the address; each page loads it when first shown.
			assertEquals(urls[i], shadowOf(pages[i].getWebView()).getLastLoadedUrl());
			assertEquals(titles[i], activity.getActionBar().getTitle());
		}

		// a link followed on the page
		WebView webView = activity.datenschutz.getWebView();
		shadowOf(webView).pushEntryToHistory(urls[2]);
		// With two entries the WebView can go back, so the first back steps back in the page and
		// keeps the screen; after that one entry is left, and the second back pops the screen
		// stack.
		shadowOf(webView).pushEntryToHistory("https://app.hockeyclub.example/kontakt.php");
		activity.onBackPressed();
		idleFor(10);
		assertSame(activity.datenschutz, activity.currentFragment);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		activity.onBackPressed();
		idleFor(10);
		assertSame(activity.impressum, activity.currentFragment);
	}

	@Test
	public void backKeyAndHomeButtonPopTheScreenStack() throws Exception {
		launch(launcher());
		// Three tabs opened in turn build a stack of screens.
		tapTab(1);
		tapTab(7);
		tapTab(4);

		activity.onBackPressed();
		idleFor(10);
		assertSame(activity.statistics, activity.currentFragment);
		// The home button from statistics leads to the news screen, and neither press finishes the
		// activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		idleFor(10);
		assertSame(activity.news, activity.currentFragment);
		assertFalse(activity.isFinishing());
	}
}
