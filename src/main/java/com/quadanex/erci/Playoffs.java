/*
 * Shows the playoff rounds as a row of segmented radio buttons, one per round, with a list below
 * showing the games of the checked round. onCreateView inflates the layout, wires a listener that
 * swaps the list's rows by the checked button's text, adds an empty PlayoffsView and calls
 * refreshData. callWebService requests the playoffs from WebService, and display rebuilds the
 * buttons and the items map from the JSON array, then re-checks a button and refreshes the list.
 * The map is keyed by round title, which is also each button's label, so the listener and display
 * find a round's rows through the text shown.
 */
package com.quadanex.erci;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.adapters.ActionItem.TYPE;
import com.quadanex.erci.adapters.ActionItemListAdapter;
import com.quadanex.erci.common.WebServiceFragment;
import com.quadanex.erci.communication.WebService;
import com.quadanex.erci.widgets.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class Playoffs extends WebServiceFragment
{
	SegmentedRadioGroup subnav;
	PlayoffsView view;
	/**
	 * If two rounds share a title, both get a button, but the later round's rows replace the
	 * earlier ones under that key.
	 */
	Map<String, List<ActionItem>> items = new HashMap<String, List<ActionItem>>();
	private LinearLayout layout;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		getActivity().getActionBar().setTitle(R.string.playoffs);

		layout = (LinearLayout)inflater.inflate(R.layout.playoffs, container, false);

		subnav = (SegmentedRadioGroup)layout.findViewById(R.id.playoffs_subnav);
		subnav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(final RadioGroup group, final int checkedId)
			{
				final RadioButton button = (RadioButton)subnav.findViewById(checkedId);
				if (button != null && button.getText() != null && button.getText().length() > 0 && items.containsKey(button.getText()))
				{
					final List<ActionItem> itemsList = items.get(button.getText());
					view.getListAdapter().setItems(itemsList);
				}
			}
		});

		view = new PlayoffsView(getActivity(), new ArrayList<ActionItem>());
		// Added after the views inflated from the layout, so the list sits below the subnav.
		layout.addView(view, FILL_WRAP);

		refreshData();
		return layout;
	}

	@Override
	protected void callWebService(final boolean forceDownload)
	{
		WebService.getPlayoffs(this, forceDownload);
	}

	@Override
	protected void display(final JsonNode json)
	{
		if (json.isArray())
		{
			items.clear();
			subnav.removeAllViews();
			// Only accepted rounds advance index, so button ids run 1..n in order and the first
			// round always gets id 1, which the re-check below falls back to.
			int index = 1;
			for (final JsonNode node : json)
			{
				// A round needs a non-empty title and a non-empty "data" array; any other node
				// gets neither a button nor a map entry.
				if (node.get("title") != null && node.get("title").getTextValue() != null && node.get("title").getTextValue().length() > 0 && node.get("data") != null && node.get("data").isArray()
						&& node.get("data").size() > 0)
				{
					final List<ActionItem> itemsList = new ArrayList<ActionItem>();
					final Resources r = getActivity().getResources();
					// Converts density-independent units to pixels; at a density of 2.0, 33 dip
					// gives 66 px and the 5 dip padding gives 10 px.
					final int buttonSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, r.getDisplayMetrics()));
					final int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()));

					final RadioButton btn = new RadioButton(getActivity());
					btn.setText(node.get("title").getTextValue());
					btn.setId(index);
					btn.setMinimumWidth(buttonSize);
					btn.setMinimumHeight(buttonSize);
					// A transparent button drawable hides the radio circle, leaving only the text
					// as a segment.
					btn.setButtonDrawable(android.R.color.transparent);
					btn.setPadding(padding, 0, padding, 0);
					btn.setTextSize(15);
					btn.setGravity(Gravity.CENTER);
					btn.setTextColor(getActivity().getResources().getColor(R.color.radio_colors));
					subnav.addView(btn);
					for (final JsonNode matchGroup : node.get("data"))
					{
						// Each match group is a separator, an optional title and another
						// separator, then its games; rows with both teams are built from the whole
						// node, and rows with title and subtitle pass the subtitle first.
						itemsList.add(new ActionItem(null, TYPE.SEPARATOR));
						if (matchGroup.get("title") != null)
							itemsList.add(new ActionItem(matchGroup.get("title").getTextValue(), TYPE.SECTION_TITLE));
						itemsList.add(new ActionItem(null, TYPE.SEPARATOR));
						if (matchGroup.get("games") != null && matchGroup.get("games").isArray() && matchGroup.get("games").size() > 0)
						{
							for (final JsonNode row : matchGroup.get("games"))
							{
								if (row.get("hteam") != null && row.get("gteam") != null)
								{
									itemsList.add(new ActionItem(row));
								}
								else if (row.get("title") != null && row.get("subtitle") != null)
								{
									itemsList.add(new ActionItem(row.get("subtitle").getTextValue(), row.get("title").getTextValue()));
								}
							}
						}
					}
					items.put(node.get("title").getTextValue(), itemsList);
					index++;
				}
			}
		}

		// Runs once all buttons of this response have been added.
		subnav.changeButtonsImages();
		// The round checked before is checked again while its button is there, else the first round
		// is selected; if no button has id 1 nothing is found and the list is unchanged.
		final int checked = subnav.getCheckedRadioButtonId();
		// RadioGroup.check ignores an id that is already checked, so clearing first makes
		// re-checking the same round fire the listener again.
		subnav.clearCheck();
		subnav.check(subnav.findViewById(checked) != null ? checked : 1);

		// Refreshes the list for the checked button, as the listener does when check fires.
		final RadioButton button = (RadioButton)subnav.findViewById(subnav.getCheckedRadioButtonId());
		if (button != null && button.getText() != null && button.getText().length() > 0 && items.containsKey(button.getText()))
		{
			final List<ActionItem> itemsList = items.get(button.getText());
			view.getListAdapter().setItems(itemsList);
		}
	}

	/**
	 * Starts with an empty list; display and the subnav listener then swap in a round's rows
	 * through setItems.
	 */
	private class PlayoffsView extends ListView
	{
		private ActionItemListAdapter listAdapter;

		public PlayoffsView(final Activity activity, final List<ActionItem> items)
		{
			super(activity);
			listAdapter = new ActionItemListAdapter(activity, items);
			setLayoutParams(FILL_WRAP);
			setAdapter(listAdapter);
		}

		public ActionItemListAdapter getListAdapter()
		{
			return listAdapter;
		}
	}
}
