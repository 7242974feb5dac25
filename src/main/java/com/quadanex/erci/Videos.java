/*
 * Lists videos in four categories, switched by a segmented radio group. display() builds one row
 * list per category from the fetched JSON and keys each list by its display title. The subnav
 * listener and display() both look up the list whose key equals the checked button's label. They
 * pass that list to the adapter and record it in currentItems. A tap on a row with a youtube_id
 * opens the video, either in the in-app player or through an ACTION_VIEW intent.
 */
package com.quadanex.erci;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

@SuppressLint("ViewConstructor")
public class Videos extends WebServiceFragment {
	
	/**
	 * Maps each category's display title, as shown on the subnav buttons, to its rows. display()
	 * fills it.
	 */
	Map<String, List<ActionItem>> items = new HashMap<String, List<ActionItem>>();
	/**
	 * The rows currently in the adapter. onItemClick indexes into this list with the clicked
	 * position, which works because VideosView has no header.
	 */
	List<ActionItem> currentItems;
	VideosView view;
	private LinearLayout layout;
	SegmentedRadioGroup subnav;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getActionBar().setTitle(R.string.videos);
		
		// inflate main view
		layout = (LinearLayout) inflater.inflate(R.layout.videos, container, false);
		subnav = (SegmentedRadioGroup) layout.findViewById(R.id.videos_subnav);
		subnav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				// The map is keyed by button text. A button's label must equal one of the titles
				// in display() for the list to switch.
				RadioButton button = (RadioButton) subnav.findViewById(checkedId);
				if (null != button && null != button.getText() && button.getText().length() > 0 
						&& items.containsKey(button.getText())) {
					List<ActionItem> items = Videos.this.items.get(button.getText());
					
					currentItems = items;
					view.getListAdapter().setItems(items);
				}
				
			}
			
		});
		// Starts with an empty list. Rows arrive only through setItems, once data or a selection
		// is available.
		view = new VideosView(getActivity(), new ArrayList<ActionItem>());
		layout.addView(view, FILL_WRAP);
				
		// refresh data
		refreshData();

		return layout;
	}

	protected void callWebService(boolean forceRefresh) {
        WebService.getVideos(this, forceRefresh);
    }
	

	@Override
	protected void display(JsonNode data) {
		
	    // types and titles are parallel arrays. The JSON key at index k fills the list stored
	    // under the title at the same index.
	    String[] types = { "spiele", "videowuerfel", "portrait", "sonstiges" };
		String[] titles = { "Spiele", "Videow\u00fcrfel", "Portrait", "Sonstiges" };
		
		items.clear();
		for (int k=0; k<types.length; k++) {	
			List<ActionItem> items = new ArrayList<ActionItem>();
			// A category missing from the data still gets an empty list, so selecting it clears
			// the view instead of keeping the previous rows.
			if (data.get(types[k]) != null && data.get(types[k]).isArray()) {
				items.add(new ActionItem(null, TYPE.SEPARATOR));
				items.add(new ActionItem(getActivity().getResources().getString(R.string.PantherTV), TYPE.SECTION_TITLE));
				items.add(new ActionItem(null, TYPE.SEPARATOR));
						
				for (JsonNode videoData: data.get(types[k])) {
					// Videos without a title, subtitle or image are skipped. youtube_id is
					// optional, and rows without it do nothing when tapped.
					if (videoData.get("title") != null && videoData.get("subtitle") != null && videoData.get("image") != null) {
						ActionItem item = new ActionItem(videoData.get("title").getTextValue(), videoData.get("subtitle").getTextValue(), videoData.get("image").getTextValue());
						Bundle bundle = new Bundle();
						if (videoData.get("youtube_id") != null) {
							bundle.putString("youtube_id", videoData.get("youtube_id").getTextValue());
						}
						item.setExtras(bundle);
						items.add(item);
					}
				}
			}
			this.items.put(titles[k], items);
		}
			
		// Shows the list for whichever segment is already checked. If none is checked, the view
		// stays as it is until the user picks one.
		RadioButton button = (RadioButton) subnav.findViewById(subnav.getCheckedRadioButtonId());
		if (null != button && null != button.getText() && button.getText().length() > 0 
				&& items.containsKey(button.getText())) {
			List<ActionItem> items = this.items.get(button.getText());
			currentItems = items;					
			view.getListAdapter().setItems(items);
		}		
	}
	
	private class VideosView extends ListView implements AdapterView.OnItemClickListener {
		private ActionItemListAdapter listAdapter;
		
		public ActionItemListAdapter getListAdapter() {
			return listAdapter;
		}

		public VideosView (Activity activity, List<ActionItem> items) {
			super(activity);
			listAdapter = new ActionItemListAdapter(activity,items);
			this.setLayoutParams(FILL_WRAP);
			setAdapter(listAdapter);
			
			setOnItemClickListener(this);
		}

		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			if (null != currentItems) {
				ActionItem actionItem = currentItems.get(pos);
				// Only rows with a non-empty youtube_id react; any other row is ignored.
				if (actionItem.getExtras() != null && actionItem.getExtras().getString("youtube_id") != null && actionItem.getExtras().getString("youtube_id").length() > 0) {
					// From API level 14, the in-app YoutubeVideo player is used. Older devices
					// open the video's watch page with ACTION_VIEW instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Intent intent = new Intent(getActivity(), YoutubeVideo.class);
						intent.putExtra("youtube_id", actionItem.getExtras().getString("youtube_id"));
						startActivity(intent);
					} else {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + actionItem.getExtras().getString("youtube_id")));
						startActivity(browserIntent);
					}
				}
			}
		}		
	}
}
