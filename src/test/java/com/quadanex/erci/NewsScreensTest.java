/*
 * Robolectric tests of the home screen, the news list, the news detail and the failure notice.
 * They launch, tap tabs or rows, and wait until the data from the server shows up in the views.
 * The rows() and texts() helpers read what is on screen. detailTitled waits for the headline of a
 * loaded detail.
 */
package com.quadanex.erci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadanex.erci.widgets.PagerContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest extends ClubHost {

	private Callable<Boolean> detailTitled(final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The title view exists only once the detail layout is shown, so null counts as
				// not yet titled.
				TextView view = (TextView) activity.findViewById(R.id.news_title);
				return view != null && title.equals(view.getText().toString());
			}
		};
	}

	@Test
	public void homeShowsSliderPagesAndBothGameSections() throws Exception {
		// A copy of getHome.json loses the title field of one slider link before launch, so that a
		// link without a title is tested.
		edit(new File(copyOfData(), "getHome.json"), ", \"title\": \"Neuer Stürmer verpflichtet\"}", "}");
		launch(launcher());
		waitFor(hasRows());

		// Two section headers, each followed by one row that has no single text.
		assertEquals(Arrays.asList("Letzte Spiele", null, "Nächste Spiele", null), rows());
		Home home = (Home) activity.home;
		// The texts of both slider pages are collected in page order.
		assertEquals(2, home.pager.getAdapter().getCount());
		assertEquals(Arrays.asList("Heimspiel", "Sieg im Derby", "Transfers", "Neuer Stürmer verpflichtet"),
				texts(home.pager, new ArrayList<String>()));

		// a page's link opens its news, also without a title
		((ViewGroup) home.pager.getChildAt(1)).getChildAt(0).performClick();
		// Although the link carries no title, the detail opens with id 2 and takes its headline
		// from the loaded news.
		idleFor(10);
		assertSame(activity.newsDetail, activity.currentFragment);
		waitFor(detailTitled("Neuer Stürmer verpflichtet"));
		assertEquals("2", activity.newsDetail.getArguments().getString("id"));
	}

	@Test
	public void newsRowOpensItsDetail() throws Exception {
		launch(launcher());
		tapTab(1);
		waitFor(hasRows());
		// Category headers are followed by their news titles in server order.
		assertEquals(Arrays.asList("Aktuell", "Sieg im Derby", "Neuer Stürmer verpflichtet", "Nachwuchs", "U20 gewinnt Turnier"), rows());

		tapRow("Sieg im Derby");
		assertSame(activity.newsDetail, activity.currentFragment);
		waitFor(detailTitled("Sieg im Derby"));

		assertEquals("Sieg im Derby", activity.getActionBar().getTitle());
		assertEquals("Heimspiel am 06.12.", ((TextView) activity.findViewById(R.id.news_subtitle)).getText().toString());
		assertEquals("Vor ausverkauftem Haus gewann der Club das Derby.\nDrei Punkte bleiben daheim.",
				((TextView) activity.findViewById(R.id.news_text)).getText().toString());
		// Below the text, the detail's rows list the scorers under their header.
		assertEquals(Arrays.asList(null, "Torschützen", null, "M. Muster", "K. Beispiel"), rows());

		// a tap on an image toggles its caption, where it has one
		ViewPager slider = ((PagerContainer) activity.findViewById(R.id.imageSlider)).getViewPager();
		assertEquals(2, slider.getAdapter().getCount());
		// In each slider page, child 0 is the image and child 1 is the caption; only a page with a
		// caption shows it on a tap, and a second tap hides it.
		ViewGroup captioned = (ViewGroup) slider.getChildAt(0);
		captioned.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, captioned.getChildAt(1).getVisibility());
		assertEquals(Arrays.asList("Jubel nach dem 4:2"), texts(captioned, new ArrayList<String>()));
		captioned.getChildAt(0).performClick();
		assertEquals(View.GONE, captioned.getChildAt(1).getVisibility());
		ViewGroup plain = (ViewGroup) slider.getChildAt(1);
		plain.getChildAt(0).performClick();
		assertEquals(View.GONE, plain.getChildAt(1).getVisibility());
	}

	@Test
	public void homeGameOpensItsReport() throws Exception {
		launch(launcher());
		waitFor(hasRows());

		// Position 0 is the "Letzte Spiele" header, so position 1 is the first game, whose report
		// is id 101.
		list().performItemClick(null, 1, 1);
		idleFor(10);

		assertSame(activity.newsDetail, activity.currentFragment);
		assertEquals("gamereport", activity.newsDetail.getArguments().getString("type"));
		assertEquals("101", activity.newsDetail.getArguments().getString("id"));
		waitFor(detailTitled("Derbysieg vor vollem Haus"));
		assertEquals(Arrays.asList(null, "Drittelergebnisse", null, "1. Drittel", "2. Drittel", "3. Drittel"), rows());
	}

	@Test
	public void serverDownGivesTheNotice() throws Exception {
		// With the server stopped, every request fails.
		server.stop();
		launch(launcher());
		// the first load is an automatic one and fails silently; a refresh by hand tells
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});

		assertEquals("Daten konnten nicht geladen werden. Bitte prüfen Sie die Internetverbindung.", ShadowToast.getTextOfLatestToast());
		assertSame(activity.home, activity.currentFragment);
	}
}
