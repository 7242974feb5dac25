package com.quadanex.erci;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.common.WebServiceFragment;

import clubserver.ClubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in the tests and the start: the replacement server, MainActivity launched as its
 * user launches it, taps, and what the screen shows.
 */
public abstract class ClubHost {

	protected ClubServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		serve(new File("stubs/server"));
		// the host has no media device: every stream and sound lasts a minute and loads in 0.5 s
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 500);
			}
		});
	}

	private void serve(File root) throws Exception {
		server = new ClubServer(root);
		// Set anew whenever a server starts, so the property names the one running.
		System.setProperty("erci.server", server.getAddress());
	}

	/**
	 * Serves a copy of the server's files, which the test may change; returns the copy's data folder.
	 */
	protected File copyOfData() throws Exception {
		File root = Files.createTempDirectory("clubserver").toFile();
		for (String folder : new String[] { "data", "images" }) {
			// Only the data and images folders are copied; listFiles gives null for a missing
			// source folder, and the loop then throws.
			new File(root, folder).mkdir();
			for (File file : new File("stubs/server", folder).listFiles()) {
				Files.copy(file.toPath(), new File(root, folder + "/" + file.getName()).toPath());
			}
		}
		// The first server stops before the copy is served, and serve points erci.server at the
		// copy.
		server.stop();
		serve(root);
		return new File(root, "data");
	}

	protected static void edit(File file, String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Every occurrence is replaced; with no match the file is written back unchanged.
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Moves a screen's last refresh back in time; the app takes its times from the real clock.
	 */
	protected static void age(WebServiceFragment fragment, long millis) throws Exception {
		Field field = WebServiceFragment.class.getDeclaredField("lastRefreshDate");
		field.setAccessible(true);
		// For example, millis 16000 makes the last refresh 16 s old.
		field.set(fragment, new Date(new Date().getTime() - millis));
	}

	/**
	 * Ends the activity too, so that no timer of its screens asks the next test's server.
	 */
	@After
	public void stop() {
		if (controller != null) {
			// Tests that end the activity themselves set controller to null so it is not ended
			// twice.
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	protected static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * Launches MainActivity and lets the splash pass.
	 */
	protected MainActivity launch(Intent intent) {
		// setup() runs create, start, resume and makes the activity visible.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// 4 s of looper time, not real time.
		idleFor(4000);
		return activity;
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper until the condition holds, while the app's worker threads answer.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 10000);
	}

	protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// real time: the app's worker threads run on it
		for (long end = new Date().getTime() + millis; new Date().getTime() < end;) {
			// Each pass moves looper time 10 ms and then sleeps 10 ms of real time, so callbacks
			// posted by worker threads get run.
			idleFor(10);
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		// Reached only when the condition never held before the deadline.
		fail("timed out");
	}

	/**
	 * How often the server was asked for the method.
	 */
	protected int requests(String method) {
		return Collections.frequency(new ArrayList<String>(server.requests), method);
	}

	protected Callable<Boolean> hasRows() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !rows().isEmpty();
			}
		};
	}

	protected void tapTab(int index) {
		((RadioGroup) activity.findViewById(R.id.bottomMenu)).getChildAt(index).performClick();
		// Runs the main looper briefly so the tap's result is on screen.
		idleFor(10);
	}

	/**
	 * The first list on the screen shown.
	 */
	protected ListView list() {
		return find(activity.currentFragment.getView(), ListView.class);
	}

	/**
	 * Titles of the rows in the list, headers left out; null for rows without one.
	 */
	protected List<String> rows() {
		ListView list = list();
		List<String> titles = new ArrayList<String>();
		// No list gives no titles. Counting starts after the header views, whose items are not
		// ActionItems.
		for (int i = list == null ? 0 : list.getHeaderViewsCount(); list != null && i < list.getCount(); i++) {
			titles.add(((ActionItem) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	protected void tapRow(String title) {
		ListView list = list();
		// Finds the first row with this title; rows() leaves headers out, so their count is added
		// back.
		int position = list.getHeaderViewsCount() + rows().indexOf(title);
		// With a null view the click goes straight to the list's item listener.
		list.performItemClick(null, position, position);
		idleFor(10);
	}

	/**
	 * Texts on screen below the action bar, list rows through their adapter, a web page's address.
	 */
	protected static List<String> texts(View view, List<String> texts) {
		// Views that are not visible are left out together with their children.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Empty texts are skipped, and a TextView's children, if any, are not searched.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof WebView) {
			texts.add(((WebView) view).getUrl());
		} else if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// Rows come fresh from the adapter, so rows off screen are counted too.
				texts(adapter.getView(i, null, (ViewGroup) view), texts);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View view, Class<T> type) {
		// Depth first, the view itself before its children; null when nothing matches.
		if (type.isInstance(view)) {
			return (T) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
