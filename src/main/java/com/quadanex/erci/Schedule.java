package com.quadanex.erci;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class Schedule extends WebServiceFragment{

	private LinearLayout layout;
	
	ScheduleView view;
	
	SegmentedRadioGroup subnav;
	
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
		
		getActivity().getActionBar().setTitle(R.string.schedule);
		
		layout = (LinearLayout)inflater.inflate(R.layout.schedule, container, false);
		subnav = (SegmentedRadioGroup)layout.findViewById(R.id.schedule_subnav);
		
		subnav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radio = (RadioButton)subnav.findViewById(checkedId);
				if (radio != null && radio.getText() != null && 
						radio.getText().length() > 0) {
					// The radio label is used directly as the map key, so tab texts must match the
					// JSON keys in display() exactly, umlauts included; a tab whose text has no
					// key keeps showing the previous list.
					if (items.containsKey(radio.getText())) {
						List<ActionItem> items = Schedule.this.items.get(radio.getText());
						view.getListAdapter().setItems(items);
					}
				}
			}
		});
		int month = Calendar.getInstance().get(Calendar.MONTH);
		
		// Calendar.MONTH is zero based (January is 0), while getMonthIndex expects 1 to 12.
		month = month + 1;
		int monthIndex = getMonthIndex(month);
		// Checking a tab here fires the listener before the list view exists below; this is
		// harmless only because items is still empty, so containsKey fails and view is never
		// touched.
		subnav.check(subnav.getChildAt(monthIndex).getId());
		
		// add the list view 
		view = new ScheduleView(getActivity(), new ArrayList<ActionItem>());
		layout.addView(view,FILL_WRAP);
		
		// The adapter must exist before refreshData, since display() writes into view's adapter.
		refreshData();
		return layout;
	}
	
	/**
	 * Maps a calendar month (1-12) to the index of its tab, clamped to the available tabs.
	 */
	private int getMonthIndex(int calendarMonth) {
		int index = 0;
		// The season tabs run from August, so January sits at index 5: January gives 1+4=5, June
		// gives 10, August gives 8-8=0 and December gives 4.
		if (calendarMonth<=6) {
			index = calendarMonth + 4;
		} else {
			index = calendarMonth - 8;
		}
		// July gives 7-8=-1, so it falls back to the first tab; months past the last tab clamp to
		// it.
		if (index<0) index = 0;
		if (index>=subnav.getChildCount()) index = subnav.getChildCount() -1;
		return index;
	}

	/**
	 * Requests the schedule from the web service.
	 */
	@Override
	protected void callWebService(boolean forceRefresh) {
		WebService.getSchedule(this,forceRefresh);
		
	}

	
	/**
	 * Displays the schedule by showing only the currently selected month.
	 */
	@Override
	protected void display(JsonNode jsonRoot) {
		// Order matches the tabs, August to April; these strings must equal the tab labels for
		// lookups to succeed.
		String[] keys = new String[] {"Aug","Sept","Okt","Nov","Dez","Jan","Feb","M\u00e4rz","Apr"};
		
		items.clear();
		for (String key : keys){
			// Every key gets an entry, empty when the response lacks it, so switching to such a
			// month clears the list instead of keeping stale rows.
			List<ActionItem> items = new ArrayList<ActionItem>();
			if (jsonRoot.get(key) != null && jsonRoot.get(key).isArray()) {
				// We will now have some section items
				for (JsonNode node : jsonRoot.get(key)) {
					// A node with no text title adds no heading; its games follow straight after the
					// previous section.
					if (node.get("title") != null && node.get("title").getTextValue() != null && node.get("title").getTextValue().length()>0) {
						items.add(new ActionItem(null, TYPE.SEPARATOR));
						items.add(new ActionItem(node.get("title").getTextValue(), TYPE.SECTION_TITLE));
						items.add(new ActionItem(null, TYPE.SEPARATOR));
					}
					if (node.get("games") != null && node.get("games").isArray()) {
						for (JsonNode gameNode : node.get("games")) {
							items.add(new ActionItem(gameNode));
						}
					}
				}
			}
			this.items.put(key, items);
		}
		// Resetting the current list looked into
		RadioButton radio = (RadioButton)subnav.findViewById(subnav.getCheckedRadioButtonId());
		if (radio != null && radio.getText() != null && 
				radio.getText().length() > 0) {
			if (this.items.containsKey(radio.getText())) {
				List<ActionItem> items = this.items.get(radio.getText());
				view.getListAdapter().setItems(items);
			}
		}
	}

	/**
	 * The schedule list view.
	 */
	private class ScheduleView extends ListView implements OnItemClickListener{

		private ActionItemListAdapter listAdapter;
		public ScheduleView(Activity activity, List<ActionItem> items) {
		    super(activity);
			listAdapter = new ActionItemListAdapter(activity,items);
		    setLayoutParams(FILL_WRAP);
		    // add adapter and events to list view 
		    setAdapter(listAdapter);
		    setOnItemClickListener(this);
		}

		/**
		 * return the list view adapter.
		 * @return
		 */
		public ActionItemListAdapter getListAdapter(){
			return listAdapter;
		}
		
		/**
		 * Event handler that handles the on click of a list item.
		 */
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			ActionItem item = listAdapter.getItem(position);
			// Clicks do nothing unless a detail fragment is set and the host is MainActivity.
			if (detailFragment != null && getActivity() instanceof MainActivity) {
				MainActivity main = (MainActivity)getActivity();
				setDetailFragmentArguments(item.getExtras());
				main.replaceFragment(detailFragment);
			}
		}
		
	}


}
