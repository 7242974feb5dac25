package com.quadanex.erci;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.adapters.ActionItemListAdapter;
import com.quadanex.erci.common.WebServiceFragment;
import com.quadanex.erci.communication.WebService;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class Statistics extends WebServiceFragment{

	private LinearLayout layout;
	
	StatisticsView view;
	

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
		
		getActivity().getActionBar().setTitle(R.string.statistics);
		
		layout = (LinearLayout)inflater.inflate(R.layout.statistics, container, false);

		// add the list view 
		view = new StatisticsView(getActivity(), new ArrayList<ActionItem>());
		// The view is created before refreshData so display() always has an adapter to fill.
		layout.addView(view,FILL_WRAP);
		
		refreshData();
		return layout;
	}


	/**
	 * Requests the statistics from the web service.
	 */
	@Override
	protected void callWebService(boolean forceRefresh) {
		WebService.getStatistics(this,forceRefresh);
		
	}

	
	/**
	 * Display the table found in the statistics json response
	 */
	@Override
	protected void display(JsonNode jsonRoot) {
		
		// A non-array response is ignored and the previous list stays visible.
		if (jsonRoot.isArray()) {
			// The whole response is one table, and its first element must be the header row.
			List<ActionItem> items = Standings.getTableListItems(jsonRoot,getActivity());
			// An empty result leaves the old list in place rather than blanking it.
			if (items.size() > 0) {
				view.getListAdapter().setItems(items);
			}
		}
		
	}

	/**
	 * The statistics list view.
	 */
	private class StatisticsView extends ListView {

		private ActionItemListAdapter listAdapter;
		public StatisticsView(Activity activity, List<ActionItem> items) {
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
