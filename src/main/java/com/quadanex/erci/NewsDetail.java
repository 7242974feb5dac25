/*
 * Shows one news article as a scrolling list whose header holds the title, subtitle, text and an
 * image slider, followed by rows grouped into titled sections. onCreateView inflates the header,
 * wraps it in a NewsDetailView, takes the action bar title from the "title" argument and calls
 * refreshData. callWebService asks WebService for the article named by the "type" and "id"
 * arguments, and display fills the header and rebuilds the rows from the returned JSON. The data
 * field holds the last JSON, and ImageSliderAdapter reads it for its page count and page content,
 * so display stores it before building the slider.
 */
package com.quadanex.erci;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class NewsDetail extends WebServiceFragment
{
	private NewsDetailView listView;
	private LinearLayout layout;
	private JsonNode data;
	/**
	 * The same list instance is handed to the adapter in NewsDetailView, and display clears and
	 * refills it before passing it to setItems.
	 */
	private final List<ActionItem> items = new ArrayList<ActionItem>();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		layout = (LinearLayout)inflater.inflate(R.layout.news_detail, container, false);
		listView = new NewsDetailView(getActivity(), items, layout);
		listView.setLayoutParams(FILL_WRAP);
		final Bundle args = getArguments();
		if (args != null && args.containsKey("title"))
		{
			getActivity().getActionBar().setTitle(args.getString("title"));
		}
		else if (args == null)
		{
			Log.e("NewsDetail", "arguments are null");
		}
		else
		{
			Log.e("NewsDetail", "arguments do not contain title");
		}
		// items is a field that outlives a single onCreateView call, so clearing it here drops
		// rows left from an earlier view of this fragment.
		items.clear();
		refreshData();

		return listView;
	}

	@Override
	protected void callWebService(final boolean forceDownload)
	{
		final Bundle args = getArguments();
		// Without both "type" and "id" no request is made, and the header and list stay empty.
		if (args != null && args.containsKey("type") && args.containsKey("id"))
		{
			WebService.getNewsDetail(args.getString("type"), args.getString("id"), this, forceDownload);
		}
	}

	@Override
	protected void display(final JsonNode json)
	{
		items.clear();
		// Must be stored before the slider adapter below is created, since its getCount and
		// instantiateItem read data rather than json.
		this.data = json;

		final TextView newsTitle = (TextView)layout.findViewById(R.id.news_title);
		final TextView newsSubtitle = (TextView)layout.findViewById(R.id.news_subtitle);
		final TextView textView = (TextView)layout.findViewById(R.id.news_text);

		if (newsTitle != null && json.get("title") != null)
			newsTitle.setText(json.get("title").getTextValue());

		if (newsSubtitle != null && json.get("subtitle") != null)
			newsSubtitle.setText(json.get("subtitle").getTextValue());

		if (textView != null && json.get("text") != null)
			textView.setText(json.get("text").getTextValue().replace("\r", "\n"));

		// if there's at least one image
		if (json.get("images") != null && json.get("images").isArray() && json.get("images").size() > 0)
		{
			final PagerContainer container = (PagerContainer)layout.findViewById(R.id.imageSlider);
			if (container != null)
			{
				// set img height
				final DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Keeps a 320:200 ratio to the screen width; a 1080 px wide screen gives 1080 *
				// 200 / 320 = 675 px.
				final int imgHeight = metrics.widthPixels * 200 / 320;
				container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgHeight));

				container.setVisibility(View.VISIBLE);
				final ImageSliderAdapter imageSliderAdapter = new ImageSliderAdapter();
				final ViewPager pager = container.getViewPager();
				pager.setAdapter(imageSliderAdapter);
				// An offscreen limit equal to the page count keeps every page alive, so a page and
				// its image are not destroyed and rebuilt while swiping.
				pager.setOffscreenPageLimit(imageSliderAdapter.getCount());
				pager.setPageMargin(0);
				pager.setClipChildren(true);
			}
		}

		if (json.get("table") != null && json.get("table").isArray())
		{
			for (final JsonNode row : json.get("table"))
			{
				final String sectionTitle = row.get("title").getTextValue();
				
				// Each section is a separator, its title and another separator, then its rows;
				// rows with title, subtitle and image use the three-argument item, rows with only
				// title and subtitle the two-argument one, and any other row is skipped.
				items.add(new ActionItem(null, TYPE.SEPARATOR));
				items.add(new ActionItem(sectionTitle, TYPE.SECTION_TITLE));
				items.add(new ActionItem(null, TYPE.SEPARATOR));
				
				if (row.get("data") != null && row.get("data").isArray())
				{
					for (final JsonNode subRow : row.get("data"))
					{
						if (subRow.get("title")!=null && subRow.get("subtitle") != null && subRow.get("image")!=null)
						{
							final ActionItem item = new ActionItem(subRow.get("title").getTextValue(), subRow.get("subtitle").getTextValue(), subRow.get("image").getTextValue());
							item.setHasAction(false);
							items.add(item);
						}
						else if (subRow.get("title")!=null && subRow.get("subtitle") != null)
						{
							final ActionItem item = new ActionItem(subRow.get("title").getTextValue(), subRow.get("subtitle").getTextValue());
							item.setHasAction(false);
							items.add(item);
						}
					}
				}
			}
		}

		listView.getListAdapter().setItems(items);
	}

	/**
	 * A ListView whose header is the inflated news layout, so the article text scrolls together
	 * with the section rows.
	 */
	private class NewsDetailView extends ListView
	{
		private final ActionItemListAdapter listAdapter;

		public NewsDetailView(final Activity activity, final List<ActionItem> items, final View headerView)
		{
			super(activity);

			// Replaces the params from inflation with the AbsListView type that a ListView uses
			// for its children.
			headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			addHeaderView(headerView);

			listAdapter = new ActionItemListAdapter(activity, items);
			setLayoutParams(FILL_WRAP);
			setAdapter(listAdapter);
		}

		public ActionItemListAdapter getListAdapter()
		{
			return listAdapter;
		}
	}

	/**
	 * Supplies one page per entry of the "images" array in data; each page is a black
	 * RelativeLayout with the image filling it and a caption bar pinned near the bottom, hidden
	 * until the image is tapped.
	 */
	private class ImageSliderAdapter extends PagerAdapter
	{
		@Override
		public Object instantiateItem(final ViewGroup view, final int position)
		{
			final RelativeLayout layout = new RelativeLayout(getActivity());

			final LinearLayout textContainer = new LinearLayout(getActivity());
			textContainer.setLayoutParams(FILL_WRAP);
			textContainer.setOrientation(LinearLayout.VERTICAL);
			textContainer.setPadding(10, 5, 10, 5);
			// An alpha of 180 out of 255 makes the caption bar about 70% opaque black, so the
			// image stays faintly visible behind the text.
			textContainer.setBackgroundColor(Color.argb(180, 0, 0, 0));

			final TextView titleTextView = new TextView(getActivity());
			titleTextView.setTextColor(Color.WHITE);
			titleTextView.setTypeface(null, Typeface.BOLD);
			titleTextView.setTextSize(24);
			textContainer.addView(titleTextView);
			textContainer.setVisibility(View.GONE);

			final ImageView imageView = new ImageView(getActivity());
			// Set first, so a page whose entry has no image URL keeps this drawable.
			imageView.setImageResource(R.drawable.home_image_back);
			imageView.setLayoutParams(FILL_FILL);
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					// if the image has a description
					if (titleTextView.getText() != null && titleTextView.getText().length() > 0)
					{
						// show text on image, if not visible, and vice-versa
						if (textContainer.getVisibility() == View.GONE)
							textContainer.setVisibility(View.VISIBLE);
						else
							textContainer.setVisibility(View.GONE);
					}
				}
			});

			layout.addView(imageView);
			final RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			titleLP.setMargins(0, 0, 0, 15);
			layout.addView(textContainer, titleLP);

			if (data != null && data.get("images") != null && data.get("images").isArray())
			{
				// position runs from 0 to getCount() - 1, so it always indexes an existing array
				// entry.
				final JsonNode item = data.get("images").get(position);
				if (item.get("image") != null && item.get("image").getTextValue() != null && item.get("image").getTextValue().length() > 0)
					BitmapManager.loadBitmap(item.get("image").getTextValue(), imageView, true);
				if (item.get("description") != null && item.get("description").getTextValue() != null && item.get("description").getTextValue().length() > 0)
					titleTextView.setText(item.get("description").getTextValue());
			}

			layout.setBackgroundColor(Color.argb(0xff, 0x00, 0x00, 0x00));
			// The page view itself is returned as its key, which isViewFromObject compares by
			// identity and destroyItem removes from the pager.
			view.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(final ViewGroup view, final int position, final Object object)
		{
			view.removeView((View)object);
		}

		@Override
		public int getCount()
		{
			// Returns 0 before the first display call, when data is still null.
			if (data != null && data.get("images") != null && data.get("images").isArray())
				return data.get("images").size();
			else
				return 0;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object)
		{
			return view == object;
		}
	}
}
