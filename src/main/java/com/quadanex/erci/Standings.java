/*
 * Shows league tables in tabs: the fragment inflates a segmented tab group, adds a list view below
 * the inflated children, then requests standings from the web service. When data arrives, display
 * turns each known JSON section into a list of ActionItems, keeps them in the items map under the
 * section name, and shows the list for the checked tab. Switching tabs later swaps the adapter's
 * items from that map. The static getTableListItems, which builds header and row views from a JSON
 * table, is also called by the statistics screen.
 */
package com.quadanex.erci;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.adapters.ActionItem.TYPE;
import com.quadanex.erci.adapters.ActionItemListAdapter;
import com.quadanex.erci.common.WebServiceFragment;
import com.quadanex.erci.communication.BitmapManager;
import com.quadanex.erci.communication.WebService;
import com.quadanex.erci.widgets.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class Standings extends WebServiceFragment{

	private LinearLayout layout;
	
	/**
	 * Created in onCreateView before refreshData, and dereferenced by both display and the tab
	 * listener, so it must exist before any data is shown.
	 */
	StandingsView view;
	
	SegmentedRadioGroup subnav;
	
	/**
	 * Keyed by JSON section name and looked up by the checked button's label, so a tab shows data
	 * only when its label matches a key exactly.
	 */
	Map<String,List<ActionItem>> items = new HashMap<String, List<ActionItem>>();

	/**
	 * Fragment's lifecycle hook called when it's GUI should be created and initialized.
	 * Here programmaticall fill it with views.
	 * 
	 * @param inflater - use it to inflate pre-designed views from xml layout 
	 * @param container - the parent container of the fragment
	 * @param savedInstanceState - saved state of the fragment
	 * @return the new fragment's view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getActivity().getActionBar().setTitle(R.string.standings);
		
		layout = (LinearLayout)inflater.inflate(R.layout.standings, container, false);
		subnav = (SegmentedRadioGroup)layout.findViewById(R.id.standings_subnav);
		
		// Until display has filled the map, the lookup finds nothing and the list stays as it was.
		subnav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radio = (RadioButton)subnav.findViewById(checkedId);
				if (radio != null && radio.getText() != null && 
						radio.getText().length() > 0) {
					if (items.containsKey(radio.getText())) {
						List<ActionItem> items = Standings.this.items.get(radio.getText());
						view.getListAdapter().setItems(items);
					}
				}
			}
		});

		// add the list view 
		view = new StandingsView(getActivity(), new ArrayList<ActionItem>());
		layout.addView(view,FILL_WRAP);
		
		// Runs last so that the list view and its adapter already exist when the response is
		// shown.
		refreshData();
		return layout;
	}
	
	/**
	 * Method to convert a JsonNode which includes an information for a table to a List of ActionItems
	 * @param jsonRoot
	 * @return
	 */
	public static List<ActionItem> getTableListItems(JsonNode jsonRoot, Context context) {
		// Each element of the array adds one entry, except the header, which adds a separator, a
		// header row and a separator; for [[h1,h2],{row},{row}] the result has five items.
		List<ActionItem> items = new ArrayList<ActionItem>();
		// Counts every array element, including skipped ones, so only the first element can become
		// the header.
		int c = 0;
		JsonNode header = null;
		if (jsonRoot != null && context != null) {
			if (jsonRoot.isArray()) {
				for (JsonNode node : jsonRoot) {
					// If the first element is not a non-empty array, header stays null and every
					// later element is skipped, giving an empty list.
					if (node.isArray() && node.size() > 0 && c==0) {
						// Header for table is the first line
						items.add(new ActionItem(null, TYPE.SEPARATOR));
						// make a section title for the table header
						LinearLayout sectionTitleLayout = new LinearLayout(context);
						sectionTitleLayout.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
						sectionTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
						sectionTitleLayout.setBackgroundResource(R.drawable.section_background);
						// Each header cell gets a column weight from its "width", so widths 1 and
						// 3 split the row 25% and 75%.
						for (JsonNode headerNode : node) {
							TextView sectionTitle = new TextView(context);
							if (headerNode.get("align") != null) {
						    	if ("center".equals(headerNode.get("align").getTextValue())) {
						    		sectionTitle.setGravity(Gravity.CENTER);
						    	}
							}
							sectionTitle.setText(headerNode.get("title").getTextValue());
							DisplayMetrics metrics = ERCApp.getContext().getResources().getDisplayMetrics();
							// Converts 5 dp to pixels for the current screen, for example 10 px at
							// density 2.0; the horizontal padding of 10 is raw pixels.
							int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
							sectionTitle.setPadding(10, padding, 10, padding);
							sectionTitle.setTextColor(context.getResources().getColor(android.R.color.white));
							sectionTitle.setTypeface(null,Typeface.BOLD);
							sectionTitle.setMaxLines(1);
							sectionTitleLayout.addView(sectionTitle, new LinearLayout.LayoutParams(
									0, LayoutParams.WRAP_CONTENT, headerNode.get("width").getIntValue()));
						}
						items.add(new ActionItem(sectionTitleLayout));
						items.add(new ActionItem(null, TYPE.SEPARATOR));
						// Kept so every later row lays out its columns in the header's order and
						// with its weights.
						header = node;
					} else if (c>0 && header!= null) {
						LinearLayout row = new LinearLayout(context);
						row.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
						row.setOrientation(LinearLayout.HORIZONTAL);
						// A row with "background" and "height" becomes a divider in a fixed grey,
						// "height" pixels tall; the colour in "background" itself is not read.
						if (node.get("background") != null && 
								node.get("background").getTextValue() != null &&
								node.get("height") != null) {
							// Draw a line spanning the whole screen
							row.setBackgroundColor(Color.parseColor("#cccccc"));
							row.setLayoutParams(new AbsListView.LayoutParams(
									AbsListView.LayoutParams.MATCH_PARENT, node.get("height").getIntValue()));
							items.add(new ActionItem(row));
						} else {
							// The tint is applied only when "highlighted" is exactly the text
							// "yes".
							if (node.get("highlighted") != null && node.get("highlighted").getTextValue() != null &&
									node.get("highlighted").getTextValue().equals("yes")) {
								row.setBackgroundColor(Color.parseColor("#c9d1e3"));
							}
							// We will have a row now which has columns accorting to the header data
							for (JsonNode columnNode : header){
								if (columnNode.get("column") != null && columnNode.get("column").getTextValue() != null &&
										columnNode.get("type") != null && columnNode.get("type").getTextValue() != null) {
									if ("label".equals(columnNode.get("type").getTextValue())) {
										TextView sectionTitle = new TextView(context);
										sectionTitle.setTextColor(Color.BLACK);
										if (columnNode.get("align") != null) {
									    	if ("center".equals(columnNode.get("align").getTextValue())) {
									    		sectionTitle.setGravity(Gravity.CENTER);
									    	}
										}	
										// A text value is used first. For a number, getTextValue
										// returns null, so the int branch runs, but only for
										// values above zero: {"pts":12} shows "12", while
										// {"pts":0} leaves the cell blank.
										if (node.get(columnNode.get("column").getTextValue()) != null &&
												node.get(columnNode.get("column").getTextValue()).getTextValue() != null) {
											sectionTitle.setText(node.get(columnNode.get("column").getTextValue()).getTextValue());
										} else if (node.get(columnNode.get("column").getTextValue()) != null &&
												node.get(columnNode.get("column").getTextValue()).getIntValue() > 0) {
											sectionTitle.setText(String.valueOf(node.get(columnNode.get("column").getTextValue()).getIntValue()));
										}
										DisplayMetrics metrics = ERCApp.getContext().getResources().getDisplayMetrics();
										int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
										sectionTitle.setPadding(0, padding, 0, padding);
										sectionTitle.setTypeface(null,Typeface.BOLD);
										row.addView(sectionTitle, new LinearLayout.LayoutParams(
												0, LayoutParams.WRAP_CONTENT, columnNode.get("width").getIntValue()));
									} else if ("image".equals(columnNode.get("type").getTextValue())) {
										ImageView image = new ImageView(context);
										int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ERCApp.getContext().getResources().getDisplayMetrics());
										image.setPadding(0, padding, 0, padding);
										image.setScaleType(ScaleType.CENTER_INSIDE);
										if (node.get(columnNode.get("column").getTextValue()) != null &&
												node.get(columnNode.get("column").getTextValue()).getTextValue() != null) {
											BitmapManager.loadBitmap(node.get(columnNode.get("column").getTextValue()).getTextValue(), 
													image, true);
										}
										// MATCH_PARENT lets the image take the row height set by
										// its text cells.
										row.addView(image, new LinearLayout.LayoutParams(
												0, LayoutParams.MATCH_PARENT, columnNode.get("width").getIntValue()));
									}
								}
							}
							items.add(new ActionItem(row));
						}
					}
					// Incremented for every element, whether or not it was used.
					c++;
				}
			}
			
		}
		
		return items;
	}

	/**
	 * Requests the table standings from the web service.
	 */
	@Override
	protected void callWebService(boolean forceRefresh) {
		// Passes this fragment so the request is tied to it; forceRefresh comes straight from the
		// caller.
		WebService.getStandings(this,forceRefresh);
		
	}

	
	/**
	 * Display the tables found in the standings json response
	 */
	@Override
	protected void display(JsonNode jsonRoot) {
		// Keys must match the tab labels; a key that is missing or not an array gets no map entry.
		String[] keys = new String[] {"Gesamt","Heim","Ausw\u00e4rts","Form"};
		
		// Cleared first so that tables from an earlier response do not outlive a new response that
		// lacks them.
		items.clear();
		for (String key : keys){
			if (jsonRoot.get(key) != null && jsonRoot.get(key).isArray()) {
				items.put(key,getTableListItems(jsonRoot.get(key),getActivity()));
			}
		}
		
		// Resetting the current list looked into
		RadioButton radio = (RadioButton)subnav.findViewById(subnav.getCheckedRadioButtonId());
		// Reapplies the checked tab, because the listener fires only on a change. If that tab has
		// no entry, the list keeps its previous items.
		if (radio != null && radio.getText() != null && 
				radio.getText().length() > 0) {
			if (this.items.containsKey(radio.getText())) {
				List<ActionItem> items = this.items.get(radio.getText());
				view.getListAdapter().setItems(items);
			}
		}
	}

	/**
	 * The standings list view.
	 */
	private class StandingsView extends ListView {

		private ActionItemListAdapter listAdapter;
		/**
		 * The adapter starts with the empty list passed in; later content arrives through
		 * setItems.
		 */
		public StandingsView(Activity activity, List<ActionItem> items) {
		    super(activity);
			listAdapter = new ActionItemListAdapter(activity,items);
		    setLayoutParams(FILL_WRAP);
		    // add adapter to list view 
		    setAdapter(listAdapter);
		}

		/**
		 * return the list view adapter.
		 * @return
		 */
		public ActionItemListAdapter getListAdapter(){
			return listAdapter;
		}
	}
}
