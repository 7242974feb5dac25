/*
 * Shows one team's detail screen. The "id" argument selects the record that WebService fetches,
 * and display() turns the returned JSON into an optional image pager plus list rows. The inflated
 * team layout is the list's header, so the image slider scrolls with the rows. The fragment's
 * items list is shared by reference with the list adapter, and display() refills it before handing
 * it back. ImageSliderAdapter reads the data field, so display() stores the JSON before it creates
 * that adapter.
 */
package com.quadanex.erci;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.adapters.ActionItem.TYPE;
import com.quadanex.erci.adapters.ActionItemListAdapter;
import com.quadanex.erci.common.WebServiceFragment;
import com.quadanex.erci.communication.BitmapManager;
import com.quadanex.erci.communication.WebService;
import com.quadanex.erci.widgets.PagerContainer;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

@SuppressLint("ViewConstructor")
public class TeamDetail extends WebServiceFragment {
	
	/**
	 * Last JSON passed to display(). ImageSliderAdapter reads its "images" array both for the page
	 * count and for each page.
	 */
	private JsonNode data;
	/**
	 * The same list is given to the ActionItemListAdapter in TeamDetailView. display() clears and
	 * refills it, then passes it back through setItems.
	 */
	private List<ActionItem> items = new ArrayList<ActionItem>();
	private LinearLayout layout;
	private TeamDetailView listView;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// give title to action bar
		Bundle bundle = getArguments();
		// Arguments are optional. Without a "title", the action bar keeps its current title.
		if (null != bundle && bundle.containsKey("title") ) {
			getActivity().getActionBar().setTitle(bundle.getString("title"));
		}
		
		// inflate main view
		layout = (LinearLayout) inflater.inflate(R.layout.team_detail, container, false);
		// layout and listView are both assigned before refreshData(), because display() uses them.
		listView = new TeamDetailView(getActivity(), items, layout);
		listView.setLayoutParams(FILL_WRAP);
		
		refreshData();
		
		return listView;
	}
	
	/**
	 * Without an "id" argument, no request is made.
	 */
	protected void callWebService(boolean forceUpdate) {
		Bundle bundle = getArguments();
		if (null != bundle && bundle.containsKey("id") ) {
			WebService.getTeamDetail(bundle.getString("id"), this, forceUpdate);
		}
    }

	protected void display(JsonNode data) {
		// Clearing first means a repeated display, such as after a forced refresh, replaces the
		// rows instead of appending to them.
		items.clear();
		this.data = data;
		
		// setup image slider
		if (data.get("images") != null && data.get("images").isArray() && data.get("images").size() > 0) {
			PagerContainer imageSliderContainer = (PagerContainer) layout.findViewById(R.id.imageSlider);
			if (null != imageSliderContainer) {				
				DisplayMetrics metrics = new DisplayMetrics();
			    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    int width = metrics.widthPixels;
				// Keeps a 320:200 aspect ratio using integer arithmetic. A 720-pixel-wide screen
				// gives 720 * 200 / 320 = 450 pixels.
				int height = width * 200 / 320;
								
				imageSliderContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height));
				
				imageSliderContainer.setVisibility(View.VISIBLE);
				
				ImageSliderAdapter adapter = new ImageSliderAdapter();
				ViewPager pager = imageSliderContainer.getViewPager();
				pager.setAdapter(adapter);
				// Keeps every image page alive, so swiping back does not instantiate a page and
				// start its bitmap load again.
				pager.setOffscreenPageLimit(adapter.getCount());
				pager.setPageMargin(0);
				pager.setClipChildren(true);
			} else {
				Log.e("TeamDetail", "imageslider null");
			}
		} else {
			Log.e("TeamDetail", "No images found");
		}
		
		// setup static text list
		if (data.get("attributes") != null && data.get("attributes").isArray() && data.get("attributes").size() > 0) {
			// The header for the attributes section comes from the "title" argument. Without it,
			// the attribute rows appear with no header.
			Bundle bundle = getArguments();
			if (null != bundle && bundle.containsKey("title") ) {
				items.add(new ActionItem(null, TYPE.SEPARATOR));
				items.add(new ActionItem(bundle.getString("title"), TYPE.SECTION_TITLE));
				items.add(new ActionItem(null, TYPE.SEPARATOR));
			}
			
			for (JsonNode attributeSet: data.get("attributes")) {
				// Entries missing "label" or "value" are skipped.
				if (attributeSet.get("label") != null && attributeSet.get("value") != null) {
					ActionItem item = new ActionItem(attributeSet.get("label").getTextValue(), attributeSet.get("value").getTextValue());
					item.setHasAction(false);
					items.add(item);
				}
			}
		}
		
		if (data.get("stats") != null && data.get("stats").isArray() && data.get("stats").size() > 0) {
			items.add(new ActionItem(null, TYPE.SEPARATOR));
			items.add(new ActionItem("Statistiken", TYPE.SECTION_TITLE));
			items.add(new ActionItem(null, TYPE.SEPARATOR));
			
			for (JsonNode attributeSet: data.get("stats")) {
				if (attributeSet.get("title") != null && attributeSet.get("detail") != null) {
					// Stats use the "title" and "detail" keys and the DEFAULT_SWITCHED row type,
					// unlike the attribute rows.
					ActionItem item = new ActionItem(attributeSet.get("title").getTextValue(), attributeSet.get("detail").getTextValue(), TYPE.DEFAULT_SWITCHED);
					item.setHasAction(false);
					items.add(item);
				}
			}			
		}
		// Runs even when both arrays are absent, which leaves no rows below the header.
		listView.getListAdapter().setItems(items);
	}
	
	private class TeamDetailView extends ListView {
		private ActionItemListAdapter listAdapter;
		
		
		public ActionItemListAdapter getListAdapter() {
			return listAdapter;
		}

		public TeamDetailView (Activity activity, List<ActionItem> items, View headerView) {
			super(activity);
						
			headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addHeaderView(headerView);
			
			listAdapter = new ActionItemListAdapter(activity,items);
			this.setLayoutParams(FILL_WRAP);
			setAdapter(listAdapter);
		}
	}
	
	private class ImageSliderAdapter extends PagerAdapter {		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a black RelativeLayout holding an ImageView that shows the placeholder
			// drawable unless BitmapManager is asked to load a real image.
			RelativeLayout layout = new RelativeLayout(getActivity());
			ImageView view = new ImageView(getActivity());
			view.setImageResource(R.drawable.home_image_back);
			view.setLayoutParams(FILL_FILL);
			layout.addView(view);
			
			if (data != null && data.get("images") != null && data.get("images").isArray()) {
				JsonNode imageData = data.get("images").get(position);
				// An entry without a text "image" keeps the placeholder; getTextValue() on a
				// non-text node yields null.
				if (imageData.get("image") != null && imageData.get("image").getTextValue() != null && imageData.get("image").getTextValue().length() > 0) {
					BitmapManager.loadBitmap(imageData.get("image").getTextValue(), view, true);
				}
			}
			
			layout.setBackgroundColor(Color.argb(255, 0, 0, 0));
			// The page is added to the pager here, and the same layout is returned as its key.
			// isViewFromObject compares that key by identity, and destroyItem removes it.
			container.addView(layout);
			return layout;
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	
		@Override
		public int getCount() {
			// Returns zero when no array is present, so the pager shows no pages.
			if (data != null && data.get("images") != null && data.get("images").isArray()) {
				return data.get("images").size();
			}
			return 0;
		}
		
		
		@Override
	    public boolean isViewFromObject(View view, Object o) {
	        return view == o;
	    }
	}
}
