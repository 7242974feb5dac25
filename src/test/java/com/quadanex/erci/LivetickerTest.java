/*
 * Robolectric tests of the liveticker tab: its scoreboard, subnavs, web radio, goal sounds and
 * refresh timing. Every MediaPlayer shadow is recorded as it is created, so a test finds a
 * stream's or sound's player by its data source; ClubHost makes each source prepare in 0.5 s,
 * which is why taps are followed by 600 ms of idling. Tests change the answer by editing a copied
 * getTicker.json and then calling refreshLater, which moves the last refresh back past the 15 s
 * limit, refreshes and waits for the new request and its answer.
 */
package com.quadanex.erci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.common.WebServiceFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LivetickerTest extends ClubHost {

	/**
	 * A synchronized list that readers copy before walking it, so the listener's adds and the
	 * test's reads do not clash.
	 */
	private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

	@Before
	public void recordPlayers() {
		// Registered before each test so every player made during it lands in this test's list.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
	}

	private void openTicker() throws Exception {
		launch(launcher());
		tapTab(2);
		waitFor(hasRows());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Refreshes by hand once the 15 s since the last answer have passed, and waits for the answer.
	 */
	private void refreshLater() throws Exception {
		// Counted first, so the wait ends at the first request made after this refresh, whatever
		// the count was.
		final int before = requests("getTicker");
		// 16 s puts the last refresh just past the 15 s limit that otherwise turns the tap into a
		// toast.
		age(activity.liveticker, 16000);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return requests("getTicker") > before;
			}
		});
		// A request being counted only proves the server was asked; these 20 rounds of idling and
		// 10 ms sleeps, at least 200 ms of real time, let the answer be parsed and shown.
		for (int i = 0; i < 20; i++) {
			idleFor(10);
			Thread.sleep(10);
		}
	}

	private List<ShadowMediaPlayer> sounds(int raw) {
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		for (ShadowMediaPlayer player : new ArrayList<ShadowMediaPlayer>(players)) {
			// Raw sounds play from an android.resource address built from the package and the raw
			// id, so an equal data source picks out that sound's players.
			if (DataSource.toDataSource("android.resource://com.quadanex.erci/" + raw).equals(player.getDataSource())) {
				sounds.add(player);
			}
		}
		return sounds;
	}

	/**
	 * The [url, play, stop, loading] tag of the stream row at index among the radio tab's rows.
	 */
	private Object[] tapStream(int index) {
		ListView list = list();
		// The radio tab's first three rows are its section rows (null, Webradio, null), so stream
		// 0 is row 3 after the headers.
		int position = list.getHeaderViewsCount() + 3 + index;
		list.performItemClick(null, position, position);
		idleFor(10);
		// The tag is read after the tap, so its views show the state the click left.
		return (Object[]) ((ActionItem) list.getItemAtPosition(position)).getTag();
	}

	/**
	 * Views in the tag: 1 is play, 2 stop, 3 loading.
	 */
	private static int visibility(Object[] tag, int view) {
		return ((View) tag[view]).getVisibility();
	}

	@Test
	public void tickerShowsTheScoreboardAndTheRadioSubnavWhenStreamsAreGiven() throws Exception {
		File data = copyOfData();
		openTicker();

		assertEquals("Hockey-Club - EV Musterstadt", text(R.id.ticker_teamtitle));
		assertEquals("2:1", text(R.id.ticker_score));
		assertEquals("2. Drittel", text(R.id.ticker_period));
		assertEquals("(1:1, 1:0)", text(R.id.ticker_periodScore));
		assertEquals("Hauptrunde, 30. Spieltag", text(R.id.ticker_gametitle));
		// When streams are given the radio subnav replaces the plain one.
		assertEquals(View.GONE, visibility(R.id.liveticker_subnav));
		assertEquals(View.VISIBLE, visibility(R.id.liveticker_subnav_radio));
		// The default view lists events by period, the latest period first.
		assertEquals(Arrays.asList(null, "2. Drittel", null, "28:12", null, "1. Drittel", null, "15:40", "04:05"), rows());
		RadioGroup subnav = (RadioGroup) activity.findViewById(R.id.liveticker_subnav_radio);
		subnav.check(R.id.liveticker_subnav_radio_tore);
		assertEquals(Arrays.asList(null, "Tore", null, "2:1 M. Muster", "1:1 P. Gast"), rows());
		subnav.check(R.id.liveticker_subnav_radio_radio);
		assertEquals(Arrays.asList(null, "Webradio", null, null, null), rows());

		// Renaming the key takes the streams out of the answer.
		edit(new File(data, "getTicker.json"), "\"radio\"", "\"ohne_radio\"");
		refreshLater();
		assertEquals(View.VISIBLE, visibility(R.id.liveticker_subnav));
		assertEquals(View.GONE, visibility(R.id.liveticker_subnav_radio));

		// goals checked in the hidden subnav do not count once the radio tab shows again
		((RadioGroup) activity.findViewById(R.id.liveticker_subnav)).check(R.id.liveticker_subnav_tore);
		edit(new File(data, "getTicker.json"), "\"ohne_radio\"", "\"radio\"");
		refreshLater();
		assertEquals(Arrays.asList(null, "Webradio", null, null, null), rows());
	}

	@Test
	public void webRadioPlaysStopsAndSwitchesStreams() throws Exception {
		openTicker();
		((RadioGroup) activity.findViewById(R.id.liveticker_subnav_radio)).check(R.id.liveticker_subnav_radio_radio);
		// a tap on the scoreboard does nothing
		list().performItemClick(null, 0, 0);
		assertTrue(players.isEmpty());

		Object[] first = tapStream(0);
		// Right after the tap both stop and loading show while the player prepares.
		assertEquals(View.VISIBLE, visibility(first, 2));
		assertEquals(View.VISIBLE, visibility(first, 3));
		// 600 ms passes the 500 ms preparation, so the stream plays and loading hides.
		idleFor(600);
		// The newest shadow belongs to the stream just started.
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isReallyPlaying());
		assertEquals(DataSource.toDataSource((String) first[0]), player.getDataSource());
		assertEquals(View.GONE, visibility(first, 3));
		assertEquals(View.VISIBLE, visibility(first, 2));

		// A second tap on the playing row stops it and brings back its play view.
		tapStream(0);
		assertFalse(player.isReallyPlaying());
		assertEquals(View.VISIBLE, visibility(first, 1));
		assertEquals(View.GONE, visibility(first, 2));

		tapStream(0);
		idleFor(600);
		// Switching streams reuses the same player with the new address, and the first row returns
		// to play.
		Object[] second = tapStream(1);
		idleFor(600);
		assertTrue(player.isReallyPlaying());
		assertEquals(DataSource.toDataSource((String) second[0]), player.getDataSource());
		assertEquals(View.VISIBLE, visibility(first, 1));
		assertEquals(View.VISIBLE, visibility(second, 2));

		// after a refresh the row of the stream playing stops it and starts it again
		refreshLater();
		Object[] renewed = tapStream(1);
		assertFalse(player.isReallyPlaying());
		assertEquals(View.VISIBLE, visibility(renewed, 1));
		// A further tap starts the stream again.
		tapStream(1);
		idleFor(600);
		assertTrue(player.isReallyPlaying());

		// the stream ends with the screen
		controller.pause().stop().destroy();
		// Cleared so ClubHost's After method does not end the activity a second time.
		controller = null;
		// Ending the activity releases the player, which leaves it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void aFailingStreamShowsTheErrorDialog() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 500);
				// Every source fails 100 ms into playback, after its 500 ms preparation.
				info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				return info;
			}
		});
		openTicker();
		((RadioGroup) activity.findViewById(R.id.liveticker_subnav_radio)).check(R.id.liveticker_subnav_radio_radio);

		Object[] stream = tapStream(0);
		// Enough time for preparation to end and the error to fire.
		idleFor(600);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Fehler", shadowOf(dialog).getTitle());
		// After the error the row shows play again and hides stop.
		assertEquals(View.VISIBLE, visibility(stream, 1));
		assertEquals(View.GONE, visibility(stream, 2));
	}

	@Test
	public void goalSoundPlaysWhenAGoalIsScoredUnlessSwitchedOff() throws Exception {
		File data = copyOfData();
		openTicker();
		// No goal sound on first show, although the score is already 2:1.
		assertEquals(0, sounds(R.raw.torerc).size() + sounds(R.raw.tor).size());

		// One more tore_erc goal plays torerc; one more tore_geg goal below plays tor.
		edit(new File(data, "getTicker.json"), "\"tore_erc\": 2", "\"tore_erc\": 3");
		refreshLater();
		assertEquals(1, sounds(R.raw.torerc).size());
		assertTrue(sounds(R.raw.torerc).get(0).isReallyPlaying());

		edit(new File(data, "getTicker.json"), "\"tore_geg\": 1", "\"tore_geg\": 2");
		refreshLater();
		assertEquals(1, sounds(R.raw.tor).size());

		// With torsound false in the shared preferences a further goal makes no new player, so
		// both counts stay at 1.
		activity.pushNotification.getGCMPreferences().edit().putBoolean("torsound", false).commit();
		edit(new File(data, "getTicker.json"), "\"tore_geg\": 2", "\"tore_geg\": 3");
		refreshLater();
		assertEquals(1, sounds(R.raw.tor).size());
		assertEquals(1, sounds(R.raw.torerc).size());
	}

	@Test
	public void tickerRefreshesItselfEvery30sAndThrottlesManualRefreshes() throws Exception {
		openTicker();
		// Showing the tab makes exactly one request.
		assertEquals(1, requests("getTicker"));

		// A refresh within 15 s of the last answer only shows this toast and asks nothing.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		idleFor(10);
		assertEquals("Du kannst maximal nur alle 15 Sekunden aktualisieren. Der Ticker l\u00e4dt sich automatisch alle 30 Sekunden neu.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, requests("getTicker"));

		refreshLater();
		assertEquals(2, requests("getTicker"));
		// The ticker refreshes itself every 30 s of real time, so each wait allows 40 s; counts 3
		// and 4 prove it repeats.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return requests("getTicker") == 3;
			}
		}, 40000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return requests("getTicker") == 4;
			}
		}, 40000);
	}

	/**
	 * Reads WebServiceFragment's private refresh menu item; the condition holds once the request
	 * count equals the given number and the item is visible again.
	 */
	private Callable<Boolean> refreshShownAfter(final int tickerRequests) throws Exception {
		Field field = WebServiceFragment.class.getDeclaredField("refresh");
		field.setAccessible(true);
		final MenuItem refresh = (MenuItem) field.get(activity.liveticker);
		return new Callable<Boolean>() {
			public Boolean call() {
				return requests("getTicker") == tickerRequests && refresh.isVisible();
			}
		};
	}

	@Test
	public void anAnswerThatCannotBeShownLeavesTheRefreshToTheUser() throws Exception {
		File data = copyOfData();
		// Without a teamtitle key the answer cannot be shown.
		edit(new File(data, "getTicker.json"), "\"teamtitle\"", "\"ohne_teamtitle\"");
		launch(launcher());
		tapTab(2);
		waitFor(refreshShownAfter(1));

		// it does not count as shown, so a refresh by hand is not held back
		edit(new File(data, "getTicker.json"), "\"ticker\"", "ticker");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(refreshShownAfter(2));
	}
}
