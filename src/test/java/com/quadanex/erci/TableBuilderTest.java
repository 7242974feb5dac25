/*
 * Unit tests of how Standings.getTableListItems turns a JSON array into list items. The array's
 * first element is the column descriptor array. It yields a separator, a header row and another
 * separator, then one row of cells per object, and descriptor widths become layout weights.
 * HEADER's last descriptor lacks a column and a type, to show that it yields no data cell.
 */
package com.quadanex.erci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.adapters.ActionItem.TYPE;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of Standings.getTableListItems, which standings and statistics are built with.
 */
@RunWith(RobolectricTestRunner.class)
public class TableBuilderTest {

	private static final String HEADER = "[{\"title\":\"Team\",\"width\":3,\"column\":\"team\",\"type\":\"label\"},"
			+ "{\"title\":\"Pkt.\",\"width\":1,\"column\":\"points\",\"type\":\"label\",\"align\":\"center\"},"
			+ "{\"title\":\"\",\"width\":1,\"column\":\"logo\",\"type\":\"image\"},"
			+ "{\"title\":\"Notiz\",\"width\":1}]";

	/**
	 * Parses with Jackson and builds the views in Robolectric's application context.
	 */
	private static List<ActionItem> table(String json) throws Exception {
		return Standings.getTableListItems(new ObjectMapper().readTree(json), RuntimeEnvironment.getApplication());
	}

	private static LinearLayout row(List<ActionItem> items, int index) {
		return (LinearLayout) items.get(index).getCustomView();
	}

	private static String cell(LinearLayout row, int index) {
		return ((TextView) row.getChildAt(index)).getText().toString();
	}

	@Test
	public void headerFramesTheTableAndCellsShowTextsOrPositiveNumbers() throws Exception {
		List<ActionItem> items = table("[" + HEADER + ",{\"team\":\"Club\",\"points\":12,\"logo\":\"\"},"
				+ "{\"team\":\"Gast\",\"points\":0},{\"team\":\"Dritter\",\"points\":\"n. a.\"}]");

		// Three framing items plus three data rows.
		assertEquals(6, items.size());
		assertEquals(TYPE.SEPARATOR, items.get(0).getType());
		assertEquals(TYPE.SEPARATOR, items.get(2).getType());
		LinearLayout header = row(items, 1);
		assertEquals(4, header.getChildCount());
		assertEquals("Team", cell(header, 0));
		assertEquals("Pkt.", cell(header, 1));
		// The descriptor width 3 becomes the layout weight.
		assertEquals(3f, ((LinearLayout.LayoutParams) header.getChildAt(0).getLayoutParams()).weight, 0f);

		// the descriptor without column and type gives no cell
		LinearLayout club = row(items, 3);
		// The "Notiz" descriptor adds a header cell but no data cell, so a data row has three
		// cells against the header's four.
		assertEquals(3, club.getChildCount());
		assertEquals("Club", cell(club, 0));
		assertEquals("12", cell(club, 1));
		assertTrue(club.getChildAt(2) instanceof ImageView);
		// A points value of 0 shows as empty, while a string is shown as it is.
		assertEquals("", cell(row(items, 4), 1));
		assertEquals("n. a.", cell(row(items, 5), 1));
	}

	@Test
	public void dividerRowsAndHighlightedRowsGetTheirBackground() throws Exception {
		List<ActionItem> items = table("[" + HEADER + ",{\"background\":\"#cccccc\",\"height\":3},"
				+ "{\"team\":\"Club\",\"highlighted\":\"yes\"},{\"team\":\"Gast\",\"highlighted\":\"no\"}]");

		// An object with a background and a height is a divider: no cells, a height of 3 and that
		// colour.
		LinearLayout divider = row(items, 3);
		assertEquals(0, divider.getChildCount());
		assertEquals(3, divider.getLayoutParams().height);
		assertEquals(Color.parseColor("#cccccc"), ((ColorDrawable) divider.getBackground()).getColor());
		// "yes" gives the fixed highlight colour; "no" leaves no background at all.
		assertEquals(Color.parseColor("#c9d1e3"), ((ColorDrawable) row(items, 4).getBackground()).getColor());
		assertNull(row(items, 5).getBackground());
	}

	@Test
	public void withoutAHeaderFirstNoRowIsBuilt() throws Exception {
		// A first element that is an object rather than the descriptor array yields nothing, and
		// so does a lone object instead of an array.
		assertEquals(0, table("[{\"team\":\"Club\"}," + HEADER + ",{\"team\":\"Gast\"}]").size());
		assertEquals(0, table("{\"team\":\"Club\"}").size());
	}
}
