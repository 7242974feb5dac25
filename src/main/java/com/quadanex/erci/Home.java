package com.quadanex.erci;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.adapters.ActionItemListAdapter;
import com.quadanex.erci.common.WebServiceFragment;
import com.quadanex.erci.communication.BitmapManager;
import com.quadanex.erci.communication.WebService;
import com.quadanex.erci.widgets.PagerContainer;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class Home extends WebServiceFragment {
	
	List<ActionItem> items = new ArrayList<ActionItem>();
	
	PagerAdapter adapter;
	ViewPager     pager;
	
	PagerContainer mContainer;
	
	JsonNode data;
	
	View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		getActivity().getActionBar().setTitle(R.string.app_name);
		
		rootView = inflater.inflate(R.layout.home, container, false);
		
	    mContainer = (PagerContainer) rootView.findViewById(R.id.pager_container);
	    
	    if(mContainer != null) {
	    	// get screen size
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// set home fragment size to 200/320 ratio for the pages
			int pager_height = (200*dm.widthPixels)/320;
			
			mContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, pager_height));
			
			pager = mContainer.getViewPager();
						
			adapter = new MyPagerAdapter();
			pager.setAdapter(adapter);
			// Keeps every page alive so swiping never rebuilds pages; the count is 0 here because
			// data is still null.
			pager.setOffscreenPageLimit(adapter.getCount());
			pager.setPageMargin(0);
			pager.setClipChildren(true); //default is true
		}
	    
	    // Loads the home data; display() later needs pager and rootView, so this must run after
	    // they are set.
	    refreshData();
		
		return rootView; 
    }
	
	@Override
	protected void callWebService(boolean refresh) {
		WebService.getHome(this, refresh);
	}
	
	@Override
	protected void display(JsonNode data) {
		this.data = data;
						
		// A fresh adapter is required because getCount depends on data, and the pager must see the
		// new page count.
		adapter = new MyPagerAdapter();
		// pager is set only when pager_container exists, so a layout without it fails here.
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(adapter.getCount());
			
		// Cleared so a repeated display does not append the games twice.
		items.clear();
		
		// prepare list of games, next and prev seperately
		if(data.get("prevgames") != null && data.get("prevgames").isArray() && data.get("prevgames").size() > 0) {
			items.add(new ActionItem(getActivity().getString(R.string.prev_games), ActionItem.TYPE.SECTION));
			for (JsonNode jnode : data.get("prevgames")) {
				items.add(new ActionItem(jnode));
			}
		}
			
		if(data.get("nextgames") != null && data.get("nextgames").isArray() && data.get("nextgames").size() > 0) {
			items.add(new ActionItem(getActivity().getString(R.string.next_games), ActionItem.TYPE.SECTION));
			for (JsonNode jnode : data.get("nextgames")) {
				items.add(new ActionItem(jnode));
			}
		}

		// add listview with the games to the linearlayout below the viewpager
		LinearLayout games_container = (LinearLayout) rootView.findViewById(R.id.games_container);
		// Replaces the list of the previous display call.
		if(games_container != null) {
			games_container.removeAllViews();
			games_container.addView(new HomeView(getActivity(), items), FILL_WRAP);
		}
		
	}	
	
	// listview containing the upcoming and previous games	
	private class HomeView extends ListView implements AdapterView.OnItemClickListener {
		
		private ActionItemListAdapter listAdapter;

		public HomeView(Activity activity, List<ActionItem> items) {
			super(activity);
				
			listAdapter = new ActionItemListAdapter(activity, items);
			
			setLayoutParams(FILL_WRAP);
			setAdapter(listAdapter);
			setOnItemClickListener(this);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads the outer items list, which the list adapter was also built from, so positions
			// include section headers.
			ActionItem item = items.get(position);
							        	
		    // Only navigates when a detail fragment exists and the host is MainActivity.
		    if(detailFragment != null && getActivity() instanceof MainActivity) {
		    	MainActivity activity = (MainActivity) getActivity();
		    	
		    	setDetailFragmentArguments(item.getExtras());
				activity.replaceFragment(detailFragment);
		    }
		}
	}

	// class to provide pagerViewer with the information from the home webservice data and display them, this class dose this using a method
	// according to PagerAdapter requirements
	private class MyPagerAdapter extends PagerAdapter {
				
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// layout containing the actual pagerfragment
			RelativeLayout relativefragment = new RelativeLayout(getActivity());
	    	
			// create layout containing title and subtitle of the pagerfragment
	    	LinearLayout overlay = new LinearLayout(getActivity()); 
	    	overlay.setLayoutParams(FILL_WRAP);
	    	overlay.setOrientation(LinearLayout.VERTICAL);
	    	overlay.setPadding(10, 5, 10, 5);
	    	overlay.setBackgroundColor(Color.argb(180, 0, 0, 0));
	    	
	    	// add subtitle of the pagerfragment 
	    	TextView subtitle_view = new TextView(getActivity());
	    	subtitle_view.setTextColor(Color.argb(255, 128, 179, 230));
	    	subtitle_view.setTypeface(null, Typeface.BOLD);
	    	subtitle_view.setTextSize(18);
	    	overlay.addView(subtitle_view);
	    	
	    	// add title of the pagerfragment
	    	TextView title_view = new TextView(getActivity());
	    	title_view.setTextColor(Color.argb(255, 255, 255, 255));
	    	title_view.setTypeface(null, Typeface.BOLD);
	    	title_view.setTextSize(23);
	    	overlay.addView(title_view);
	
	    	// add background image of the pagerfragment
	    	ImageView image = new ImageView(getActivity());
	    	image.setImageResource(R.drawable.home_image_back);
	    	image.setLayoutParams(FILL_FILL);
	    		
	    	// if a click on the background image happens, an event has to check it the pagerfragment has a detailed view and provide the needed
	    	// information according to the pagerfragment data to the detailed view
	    	image.setOnClickListener(new View.OnClickListener() {
	    		
	        	@Override
	    		public void onClick(View v) {
	        		
	        		if(v.getTag() != null && v.getTag() instanceof JsonNode) {
		        		JsonNode link = (JsonNode) v.getTag(); 
		        																
		        		// title is not needed like type and id; a link without title hands on none.
		        		if(link.get("type") != null && link.get("id") != null && detailFragment != null && getActivity() instanceof MainActivity) {
		        			Bundle bundle = new Bundle();
		        			bundle.putString("type", link.get("type").getTextValue());
		        			bundle.putString("id", link.get("id").getTextValue());
		        			bundle.putString("title", link.path("title").getTextValue());
		        			
		        			setDetailFragmentArguments(bundle);
		        			((MainActivity) getActivity()).replaceFragment(detailFragment);
		        		}
	        		}
	        	}
	        });
	    	
	    	relativefragment.addView(image);
	    	
	    	RelativeLayout.LayoutParams pos = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	pos.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	pos.setMargins(0, 0, 0, 15);
	    	relativefragment.addView(overlay, pos);
	    	
	    	// if the homewebservice has given us jsondata (set earlier in this class) we can fill the layout with the fragmentdata
	    	if(data != null && data.get("news") != null && data.get("news").isArray()) {
	    		
	    		// Position is below getCount, which is the news array size, so the element exists.
	    		JsonNode jnews = data.get("news").get(position);
	    		
	    		// The tag carries the link node for the click handler; null when no link is given.
	    		image.setTag(jnews.get("link"));
	    		
	    		// getTextValue returns null for non-text nodes, so image, title and subtitle are only
	    		// shown when they are JSON strings.
	    		if(jnews.get("image") != null && jnews.get("image").getTextValue() != null && jnews.get("image").getTextValue().length() > 0)
	    			BitmapManager.loadBitmap(jnews.get("image").getTextValue(), image, true);
	    		
	    		if(jnews.get("title") != null && jnews.get("title").getTextValue() != null && jnews.get("title").getTextValue().length() > 0)
	    			title_view.setText(jnews.get("title").getTextValue());
	    		
	    		if(jnews.get("subtitle") != null && jnews.get("subtitle").getTextValue() != null && jnews.get("subtitle").getTextValue().length() > 0)
	    			subtitle_view.setText(jnews.get("subtitle").getTextValue());
	    		
	    	}

	    	relativefragment.setBackgroundColor(Color.argb(255, 0, 0, 0));
	    	
	    	container.addView(relativefragment); 
			return relativefragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// The object returned by instantiateItem is the view itself, so it can be removed
			// directly.
			container.removeView((View) view);
		}

		/**
		 * Returns 0 until data has a news array, so no pages are built before the webservice
		 * answers.
		 */
		@Override
		public int getCount() {
			// getCount has to return the number of the webservice data if given
			if(data != null && data.get("news") != null && data.get("news").isArray())
				return data.get("news").size();
			else return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are identified by their own view, matching what instantiateItem returns.
			return view == object;
		}

	}
}
