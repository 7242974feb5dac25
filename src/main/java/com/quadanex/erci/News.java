/*
 * Loads the news list through the web service and shows it as section header rows, each followed
 * by its entries. Every non-empty array response rebuilds the shared items list and replaces the
 * list view; tapping an entry hands its id, type and title to the detail fragment and pushes that
 * fragment through MainActivity.
 */
package com.quadanex.erci;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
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

public class News extends WebServiceFragment {

	private class NewsView extends ListView implements OnItemClickListener {

		private ActionItemListAdapter listAdapter; 

		public NewsView(Activity context, List<ActionItem> allItems) {
			super(context);

			listAdapter = new ActionItemListAdapter(context, allItems);

			setLayoutParams(FILL_WRAP);
			setAdapter(listAdapter);
			setOnItemClickListener(this);
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
			// Section header rows take positions too, so pos indexes the same items list the
			// adapter was built from.
			ActionItem item = items.get(pos);
			// Outside MainActivity, or with no detail fragment set, the tap is only logged.
			if (detailFragment != null && getActivity() instanceof MainActivity) {
				MainActivity activity = (MainActivity) getActivity();
				setDetailFragmentArguments(item.getExtras());
				activity.replaceFragment(detailFragment);
			} else if (detailFragment == null) {
				Log.e("News", "detailFragment is null");
			} else {
				Log.e("News", "Activity is not MainActivity");
			}
		}
	}

	List<ActionItem> items = new ArrayList<ActionItem>();

	private LinearLayout layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getActivity().getActionBar().setTitle(R.string.news);

		// Create layout
		layout = (LinearLayout) inflater.inflate(R.layout.news, container, false);

		// Process data
		refreshData();

		// Return current view
		return layout;
	}

	@Override
	protected void callWebService(boolean forceRefresh) {
		// This fragment is passed as the web service's target; forceRefresh is passed through
		// unchanged.
		WebService.getNews(this, forceRefresh);

	}

	@Override
	protected void display(JsonNode jsonNode) {

		// A non-array or empty response leaves the previously shown list in place.
		if (jsonNode.isArray() && jsonNode.size() > 0) {
			items.clear();
			for (JsonNode element : jsonNode) {
				// Each element needs a title and a data array, and each entry needs title,
				// subtitle and image, since get returns null for a missing field; only the extras
				// are checked first.
				items.add(new ActionItem(element.get("title").getTextValue(), TYPE.SECTION));
				JsonNode node = element.get("data");
				for (JsonNode element2 : node) {

					final ActionItem item = new ActionItem(
							element2.get("title").getTextValue(), 
							element2.get("subtitle").getTextValue(), 
							null, 
							element2.get("image").getTextValue());
					Bundle extras = new Bundle();
					if (element2.get("id") != null) {
						extras.putString("id", element2.get("id").getTextValue());
					}
					if (element2.get("type") != null) {
						extras.putString("type", element2.get("type").getTextValue());
					}
					if (element2.get("title") != null) {
						extras.putString("title", element2.get("title").getTextValue());
					}
					item.setExtras(extras);
					items.add(item);
				}
			}
			// A new list view replaces the one of the previous response.
			layout.removeAllViews();
			layout.addView(new NewsView(getActivity(), items), FILL_WRAP);
		}
	}
}
