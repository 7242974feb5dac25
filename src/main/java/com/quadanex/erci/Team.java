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

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.adapters.ActionItem.TYPE;
import com.quadanex.erci.adapters.ActionItemListAdapter;
import com.quadanex.erci.common.WebServiceFragment;
import com.quadanex.erci.communication.WebService;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class Team extends WebServiceFragment{

	private LinearLayout layout;
	
	List<ActionItem> items = new ArrayList<ActionItem>();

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
		
		getActivity().getActionBar().setTitle(R.string.team);
		
		layout = (LinearLayout)inflater.inflate(R.layout.team, container, false);
		
		refreshData();
		return layout;
	}
	
	/**
	 * Requests the team list from the web service.
	 */
	@Override
	protected void callWebService(boolean forceRefresh) {
		WebService.getTeam(this,forceRefresh);
		
	}

	
	/**
	 * draw the team view:
	 */
	@Override
	protected void display(JsonNode jsonRoot) {
		// Only a non-empty array replaces the content; anything else leaves the current view
		// untouched.
		if (jsonRoot.isArray()) {
			// Recieved a correct response (at least:)
			if (jsonRoot.size()>0) {
				items.clear();
				for (JsonNode node : jsonRoot) {
					// Every child represents a section
					items.add(new ActionItem(null, TYPE.SEPARATOR));
					// and a title
					items.add(new ActionItem(node.get("title").getTextValue(), TYPE.SECTION_TITLE));
					// and has a data array in it:
					items.add(new ActionItem(null, TYPE.SEPARATOR));
					for (JsonNode datoNode : node.get("data")) {
						// Create team item; a missing title, subtitle or image stays empty
						ActionItem item = new ActionItem(datoNode.path("title").getTextValue(),
								 datoNode.path("subtitle").getTextValue(), datoNode.path("image").getTextValue());
						// id and title are handed to the detail fragment as its arguments when the
						// entry is clicked.
						Bundle bundle = new Bundle();
						if (datoNode.get("id") != null) {
							bundle.putString("id", datoNode.get("id").getTextValue());
						}
						if (datoNode.get("title") != null) {
							bundle.putString("title", datoNode.get("title").getTextValue());
						}
						item.setExtras(bundle);
						items.add(item);
					}
					
				}
				// add the list view 
				layout.removeAllViews();
				layout.addView(new TeamView(getActivity(), items),FILL_WRAP);
			}
		}
		
	}

	/**
	 * The team list view.
	 */
	private class TeamView extends ListView implements OnItemClickListener{

		private ActionItemListAdapter listAdapter;
		public TeamView(Activity activity, List<ActionItem> items) {
		    super(activity);
			listAdapter = new ActionItemListAdapter(activity,items);
		    setLayoutParams(FILL_WRAP);
		    // add adapter and events to list view 
		    setAdapter(listAdapter);
		    setOnItemClickListener(this);
		}
		
		/**
		 * Event handler that handles the on click of a list item.
		 */
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			// Positions index items directly, which works because the adapter was built from this
			// same list, separators and section titles included.
			ActionItem item = items.get(position);
			// Navigation needs a detail fragment and a MainActivity host; otherwise the click is
			// ignored.
			if (detailFragment != null && getActivity() instanceof MainActivity) {
				MainActivity main = (MainActivity)getActivity();
				detailFragment.setArguments(item.getExtras());
				main.replaceFragment(detailFragment);
			}
		}
		
	}
}
