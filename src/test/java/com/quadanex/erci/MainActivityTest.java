/*
 * Robolectric tests that drive MainActivity through launches, tab taps, menu clicks, new intents
 * and lifecycle steps. They check the current fragment, the checked tab, the action bar title and
 * dialogs, along with the push preferences and the requests and registrations the inherited server
 * records. Within a test, a second launch sees what the first one stored, such as a dismissed
 * hint. The Callable helpers are conditions handed to waitFor for work that finishes off the main
 * thread.
 */
package com.quadanex.erci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ClubHost {

	/**
	 * Holds once push registration has produced a non-empty id; the tests wait on it before they
	 * read or write the push preferences.
	 */
	private Callable<Boolean> registered() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.pushNotification.getRegistrationId().length() > 0;
			}
		};
	}

	/**
	 * Holds once the server has recorded a registerPushNotification call, so entry 0 of its
	 * registrations can be read.
	 */
	private Callable<Boolean> choicesSent() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !server.registrations.isEmpty();
			}
		};
	}

	/**
	 * A null id or message leaves that extra out entirely, so the tests can launch notifications
	 * that lack a field.
	 */
	private static Intent notification(String type, String id, String message) {
		Intent intent = launcher();
		intent.putExtra("type", type);
		if (id != null) {
			intent.putExtra("id", id);
		}
		if (message != null) {
			intent.putExtra("message", message);
		}
		return intent;
	}

	/**
	 * Turns the checked button's id back into its child position, which counts tabs the same way
	 * tapTab's index does.
	 */
	private int checkedTab() {
		RadioGroup bar = (RadioGroup) activity.findViewById(R.id.bottomMenu);
		return bar.indexOfChild(bar.findViewById(bar.getCheckedRadioButtonId()));
	}

	@Test
	public void splashGivesWayToHomeAndTabsOpenTheirScreens() {
		// Built with setup() here so that the splash state right after creation can be asserted
		// before any idle time passes.
		controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		activity = controller.get();
		View splash = activity.findViewById(R.id.splashscreen);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertFalse(activity.getActionBar().isShowing());

		idleFor(4000);

		assertEquals(View.GONE, splash.getVisibility());
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
		// The navigation hint dialog is up once the splash is gone.
		assertEquals("Hinweis zur Navigation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		RadioGroup bar = (RadioGroup) activity.findViewById(R.id.bottomMenu);
		// The bottom bar holds twelve tabs, and index 6 is the standings.
		assertEquals(12, bar.getChildCount());
		assertSame(activity.home, activity.currentFragment);

		tapTab(6);
		assertSame(activity.standings, activity.currentFragment);
		assertEquals(activity.getString(R.string.standings), activity.getActionBar().getTitle());
	}

	@Test
	public void navigationHintShowsUntilItsOkIsPressedOnce() {
		launch(launcher());
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		// OK is pressed once, then the activity is torn down completely; reset clears the
		// latest-dialog record, so the null check after the second launch only sees dialogs made
		// by that launch.
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		controller.pause().stop().destroy();
		ShadowAlertDialog.reset();

		launch(launcher());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsAreTickedFromTheStoredChoicesEachTickIsStoredAndOkSendsThem() throws Exception {
		launch(launcher());
		waitFor(registered());
		SharedPreferences prefs = activity.pushNotification.getGCMPreferences();
		// Stores 1 for the penalties ticker, whose default is 0 according to the next test, so the
		// dialog must tick from stored values.
		prefs.edit().putInt("push_ticker_strafen", 1).commit();

		shadowOf(activity).clickMenuItem(R.id.menu_preferences);
		idleFor(10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = dialog.getListView();
		boolean[] ticked = new boolean[4];
		for (int i = 0; i < 4; i++) {
			ticked[i] = choices.isItemChecked(i);
		}
		assertArrayEquals(new boolean[] { true, true, true, true }, ticked);

		// Each tap is written to the preferences at once, before OK: item 0 sets push_news to 0
		// and item 3 sets torsound to false.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(3);
		assertEquals(0, prefs.getInt("push_news", 1));
		assertFalse(prefs.getBoolean("torsound", true));
		// OK sends every stored choice: news 0, goals left at 1, penalties 1 from the stored
		// value, plus the token and the device id.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(choicesSent());

		Map<String, String> sent = server.registrations.get(0);
		assertEquals("0", sent.get("news"));
		assertEquals("1", sent.get("ticker_tore"));
		assertEquals("1", sent.get("ticker_strafen"));
		assertEquals(activity.pushNotification.getRegistrationId(), sent.get("deviceToken"));
		assertEquals(activity.pushNotification.getUniqueDeviceID(), sent.get("uid"));
	}

	@Test
	public void firstResumeRegistersAndLaterOnesSendTheDefaultChoices() throws Exception {
		launch(launcher());
		waitFor(registered());
		SharedPreferences prefs = activity.pushNotification.getGCMPreferences();
		// After the first resume only registration has run: no choice is stored and nothing has
		// been sent.
		assertFalse(prefs.contains("push_news"));
		assertTrue(server.registrations.isEmpty());

		// A second resume stores the defaults (goals 1, penalties 0, news 1) and sends those same
		// values.
		controller.pause().resume();
		assertEquals(1, prefs.getInt("push_ticker_tore", -1));
		assertEquals(0, prefs.getInt("push_ticker_strafen", -1));
		assertEquals(1, prefs.getInt("push_news", -1));
		waitFor(choicesSent());
		assertEquals("1", server.registrations.get(0).get("ticker_tore"));
		assertEquals("0", server.registrations.get(0).get("ticker_strafen"));
		assertEquals("1", server.registrations.get(0).get("news"));
	}

	@Test
	public void launchFromANotificationOpensTheTickerOrTheNews() throws Exception {
		// A "ticker" type alone opens the live ticker with tab 2 checked; it needs neither an id
		// nor a message.
		launch(notification("ticker", null, null));
		assertSame(activity.liveticker, activity.currentFragment);
		assertEquals(2, checkedTab());
		controller.pause().stop().destroy();

		// A game report needs its id; the message becomes the title at once, and the headline
		// follows when the report has loaded.
		launch(notification("gamereport", "101", "Derbysieg!"));
		assertSame(activity.newsDetail, activity.currentFragment);
		assertEquals("Derbysieg!", activity.getActionBar().getTitle());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Derbysieg vor vollem Haus".equals(((TextView) activity.findViewById(R.id.news_title)).getText().toString());
			}
		});
	}

	@Test
	public void newIntentOpensTheNewsListWithTheDetailOnTop() throws Exception {
		launch(launcher());
		// The id and type to open come from the nested "open" bundle, while the title comes from
		// the outer message.
		Bundle open = new Bundle();
		open.putString("id", "2");
		open.putString("type", "news");
		Intent intent = notification("news", null, "Neuer Stürmer!");
		intent.putExtra("open", open);

		controller.newIntent(intent);
		idleFor(10);
		assertSame(activity.newsDetail, activity.currentFragment);
		// The news tab is checked and the detail is stacked above the news list, so back returns
		// to that list.
		assertEquals(1, checkedTab());
		assertEquals("Neuer Stürmer!", activity.getActionBar().getTitle());
		assertEquals("2", activity.newsDetail.getArguments().getString("id"));

		activity.onBackPressed();
		idleFor(10);
		assertSame(activity.news, activity.currentFragment);
	}

	@Test
	public void aNotificationMissingIdTypeOrMessageLeavesTheScreen() throws Exception {
		// Without an id, a launch notification leaves home current.
		launch(notification("news", null, "Ohne Id"));
		assertSame(activity.home, activity.currentFragment);

		// Each row drops one field: the bundle's id, the bundle's type, or the outer message. Each
		// case must keep home current with an empty back stack.
		String[][] opens = { { null, "news", "Nachricht" }, { "2", null, "Nachricht" }, { "2", "news", null } };
		for (String[] fields : opens) {
			Bundle open = new Bundle();
			open.putString("id", fields[0]);
			open.putString("type", fields[1]);
			Intent intent = notification("news", null, fields[2]);
			intent.putExtra("open", open);
			controller.newIntent(intent);
			idleFor(10);
			assertSame(activity.home, activity.currentFragment);
			assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
		}
	}

	@Test
	public void refreshReloadsTheScreenShownBypassingTheCache() throws Exception {
		launch(launcher());
		tapTab(1);
		waitFor(hasRows());
		final ListView before = list();
		final ViewGroup news = (ViewGroup) activity.currentFragment.getView();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The refreshed list is added as the last child of the fragment's root; the condition
		// waits until that child is no longer the old list.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return news.getChildAt(news.getChildCount() - 1) != before;
			}
		});
		// Two getNews requests, one for the tab and one for the refresh, show that the refresh
		// bypassed the stored answer.
		assertEquals(2, requests("getNews"));
		// the new answer's list replaces the earlier one
		assertEquals(1, news.getChildCount());

		// Tab 9 shows a web view; there a refresh reloads the page once instead of requesting
		// data.
		tapTab(9);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals(1, shadowOf(activity.website.getWebView()).getReloadInvocations());
	}

	@Test
	public void aTabShownAgainWithinThreeHoursShowsItsStoredAnswer() throws Exception {
		launch(launcher());
		waitFor(hasRows());
		tapTab(1);
		waitFor(hasRows());
		tapTab(0);
		waitFor(hasRows());

		// Home, then news, then home again makes only one getHome request, because the second
		// showing uses the stored answer.
		assertEquals(1, requests("getHome"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Stored answers are files whose names start with httpcache_ and contain the
				// method name.
				for (String file : activity.fileList()) {
					if (file.startsWith("httpcache_") && file.contains("getHome")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void aStoredAnswerIsShownOnlyWhileItIsYoungerThanThreeHours() throws Exception {
		launch(launcher());
		waitFor(hasRows());
		// The ages are 10,740,000 ms (one minute under three hours), exactly 10,800,000 ms, and
		// -60000. The expected running totals 1, 2, 3 mean that the first age makes no new
		// request, while exactly three hours and the negative age each fetch anew.
		long[] ages = { 3 * 60 * 60 * 1000 - 60000, 3 * 60 * 60 * 1000, -60000 };
		int[] expected = { 1, 2, 3 };
		for (int i = 0; i < ages.length; i++) {
			tapTab(1);
			age(activity.home, ages[i]);
			tapTab(0);
			// Copied into a final local so that the anonymous Callable can read it.
			final int count = expected[i];
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return requests("getHome") == count && !rows().isEmpty();
				}
			});
		}
	}
}
