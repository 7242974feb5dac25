/*
 * Turns a list of ActionItem rows into views for a list widget: getView picks a layout from each
 * item's TYPE and fills it from the item's fields. Each call inflates a new view and ignores
 * convertView, so no row view is reused. The items list is held by reference; setItems swaps it
 * and notifies observers, while add and clear change it in place without notifying. Whether a row
 * can be selected comes from the item's hasAction.
 */
package com.quadanex.erci.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.erci.R;
import com.quadanex.erci.adapters.ActionItem.TYPE;
import com.quadanex.erci.communication.BitmapManager;

import java.util.List;

import org.codehaus.jackson.JsonNode;

public class ActionItemListAdapter extends BaseAdapter {
	protected static final String LOG_TAG = "DetailListAdapter";

	protected Activity activity;
	protected List<ActionItem> items;

	public ActionItemListAdapter(Activity context, List<ActionItem> objects) {
		super();
		this.activity = context;
		this.items = objects;
	}

	/**
	 * Leaves items null, so getCount reports 0 until setItems is called, and add and clear need a
	 * list to be set first.
	 */
	public ActionItemListAdapter(Activity context) {
		super();
		this.activity = context;
	}

	@Override
	public boolean isEnabled(int position){
		return items.get(position).hasAction();
	}
	
	@Override
	public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	@Override
	public ActionItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot rather than the item after
		// setItems, add or clear.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActionItem currentItem = items.get(position);

		// A stored view is returned as-is only when it exists and no title is set; a CUSTOM_VIEW
		// item that fails either test matches no other branch and is drawn by the final default
		// branch.
		if (currentItem.getType().equals(TYPE.CUSTOM_VIEW)
				&& currentItem.getCustomView() != null
				&& currentItem.getTitle() == null)
			return currentItem.getCustomView();

		// List item that displays a separator
		else if (currentItem.getType().equals(TYPE.SEPARATOR)) {
			return View.inflate(activity, R.layout.list_separator_item, null);
		}
		// List item that displays a title
		else if (currentItem.getType().equals(TYPE.TITLE)) {
			View v = View.inflate(activity, R.layout.list_title_item, null);
			// The root of the title layout is cast to FrameLayout and its first child to TextView,
			// so the layout must keep that shape or these casts throw.
			FrameLayout frame = (FrameLayout) v;
			((TextView) frame.getChildAt(0)).setText(items.get(position)
					.getTitle());
			// A nonzero text color is a color resource id, resolved through the activity's
			// resources.
			if (items.get(position).getTextColor() != 0)
				((TextView) frame.getChildAt(0)).setTextColor(activity
						.getResources().getColor(
								items.get(position).getTextColor()));

			if (items.get(position).getDisclosure() != 0)
				((TextView) frame.getChildAt(0))
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, items
								.get(position).getDisclosure(), 0);
			return v;
		}
		// List item that displays an image
		else if(currentItem.getType().equals(TYPE.IMAGE)){
			View v = View.inflate(activity, R.layout.list_image_item, null);
			ImageView image = (ImageView) v.findViewById(R.id.detail_list_image_item_image);
			// Padding is in pixels: 10 above and 10 below, none at the sides; no bitmap is loaded
			// into this image here.
			image.setPadding(0, 10, 0, 10);
			return v;
		}
		// List item that displays an image with a title and a subtitle
		else if(currentItem.getType().equals(TYPE.DATASET_IMAGE)){
			View v = View.inflate(activity, R.layout.list_dataset_image_item, null);
			
			ImageView image = (ImageView) v.findViewById(R.id.detail_list_dataset_image_item_image);
			// A null or empty URL sets the image to GONE, so it takes no space in the row.
			if(items.get(position).getImageURL() != null && items.get(position).getImageURL().length() != 0)
				BitmapManager.loadBitmap(items.get(position).getImageURL(), image, true);
			else
				image.setVisibility(View.GONE);
			
			TextView title = (TextView) v.findViewById(R.id.detail_list_dataset_image_item_title);
			if(items.get(position).getTitle() != null && items.get(position).getTitle().length() != 0)
				title.setText(items.get(position).getTitle());
			else
				title.setVisibility(View.GONE);
			
			TextView subtitle = (TextView) v.findViewById(R.id.detail_list_dataset_image_item_subtitle);
			if(items.get(position).getSubtitle() != null && items.get(position).getSubtitle().length() != 0)
				subtitle.setText(items.get(position).getSubtitle());
			else
				subtitle.setVisibility(View.GONE);
			
			// Action rows get the disclosure indicator on the right of the title text.
			if(items.get(position).hasAction())
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator, 0);
			return v;			
		}
		// List item that displays an image with a title and a subtitle
		else if(currentItem.getType().equals(TYPE.DATASET_IMAGE_SUBTITLE)){
			// Follows the same rules as DATASET_IMAGE, using the subtitle layout and its own view
			// ids.
			View v = View.inflate(activity, R.layout.list_dataset_image_subtitle_item, null);
			
			ImageView image = (ImageView) v.findViewById(R.id.detail_list_dataset_image_subtitle_item_image);
			if(items.get(position).getImageURL() != null && items.get(position).getImageURL().length() != 0)
				BitmapManager.loadBitmap(items.get(position).getImageURL(), image, true);
			else
				image.setVisibility(View.GONE);
			
			TextView title = (TextView) v.findViewById(R.id.detail_list_dataset_image_subtitle_item_title);
			if(items.get(position).getTitle() != null && items.get(position).getTitle().length() != 0)
				title.setText(items.get(position).getTitle());
			else
				title.setVisibility(View.GONE);
			
			TextView subtitle = (TextView) v.findViewById(R.id.detail_list_dataset_image_subtitle_item_subtitle);
			if(items.get(position).getSubtitle() != null && items.get(position).getSubtitle().length() != 0)
				subtitle.setText(items.get(position).getSubtitle());
			else
				subtitle.setVisibility(View.GONE);
			
			if(items.get(position).hasAction())
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator, 0);
			return v;			
		}
		// Game item: List item which displays a game with teams, date, result and logos
		else if(currentItem.getType().equals(TYPE.GAME)){
			View v = View.inflate(activity, R.layout.list_game_item, null);
			// Each text field is set only when its key exists in the game node; a missing key
			// leaves the layout's default text in place.
			JsonNode game = items.get(position).getGame();
			TextView hteam = (TextView) v.findViewById(R.id.list_game_item_hteam);
			if( game.get("hteam") != null)
				hteam.setText(game.get("hteam").getTextValue());
			
			TextView gteam = (TextView) v.findViewById(R.id.list_game_item_gteam);
			if( game.get("gteam") != null)
				gteam.setText(game.get("gteam").getTextValue());
			
			TextView date = (TextView) v.findViewById(R.id.list_game_item_date);
			if( game.get("date") != null)
				date.setText(game.get("date").getTextValue());
			
			TextView result = (TextView) v.findViewById(R.id.list_game_item_result);
			if( game.get("result") != null)
				result.setText(game.get("result").getTextValue());
			
			ImageView hlogo = (ImageView) v.findViewById(R.id.list_game_item_hlogo);
			// A logo that is missing or not textual, whose getTextValue() is null, hides the
			// image.
			if(game.get("hlogo") != null && game.get("hlogo").getTextValue() != null && game.get("hlogo").getTextValue().length() != 0)
				BitmapManager.loadBitmap(game.get("hlogo").getTextValue(), hlogo, true);
			else
				hlogo.setVisibility(View.GONE);
			
			ImageView glogo = (ImageView) v.findViewById(R.id.list_game_item_glogo);
			if(game.get("glogo") != null && game.get("glogo").getTextValue() != null && game.get("glogo").getTextValue().length() != 0)
				BitmapManager.loadBitmap(game.get("glogo").getTextValue(), glogo, true);
			else
				glogo.setVisibility(View.GONE);
			return v;
		}
		// List item that displays a section header
		else if(currentItem.getType().equals(TYPE.SECTION)){
			View v = View.inflate(activity, R.layout.list_section_item, null);
			TextView title = (TextView) v.findViewById(R.id.list_section_item_title);
			// A null or empty title hides the text view, so the section row shows only the rest of
			// its layout.
			if(items.get(position).getTitle() != null && items.get(position).getTitle().length() != 0)
				title.setText(items.get(position).getTitle());
			else
				title.setVisibility(View.GONE);
			return v;			
		}
		// Section item that displays a title
		else if(currentItem.getType().equals(TYPE.SECTION_TITLE)){
			View v = View.inflate(activity, R.layout.list_section_title_item, null);
			TextView title = (TextView) v.findViewById(R.id.list_section_title_item_title);
			if(items.get(position).getTitle() != null && items.get(position).getTitle().length() != 0)
				title.setText(items.get(position).getTitle());
			else
				title.setVisibility(View.GONE);
			return v;			
		}		
		
		
		
		// Default list item with a title and a value, optionally with the switched layout
		else {
			View v;
			// Both layouts must contain the detail_list_item_title and detail_list_item_value ids
			// looked up below.
			if (currentItem.getType().equals(TYPE.DEFAULT_SWITCHED))
				v = View.inflate(activity, R.layout.list_item_switched, null);
			else
				v = View.inflate(activity, R.layout.list_item, null);
						
			TextView textTitle = (TextView) v.findViewById(R.id.detail_list_item_title);
			if(items.get(position).getTitle() != null && items.get(position).getTitle().length() != 0)
				textTitle.setText(items.get(position).getTitle());
			else
				textTitle.setVisibility(View.GONE);
			
			TextView textValue = (TextView) v.findViewById(R.id.detail_list_item_value);
			// A null or empty value leaves the value view visible with the layout's text, unlike
			// the title, which is hidden.
			if(items.get(position).getValue() != null && items.get(position).getValue().length() != 0){
				// With the title hidden, the value's top padding is set to its bottom padding; for
				// example, top 4 and bottom 12 become 12 and 12.
				if(textTitle.getVisibility() == View.GONE)
					textValue.setPadding(textValue.getPaddingLeft(),
							textValue.getPaddingBottom(),textValue.getPaddingRight(), 
							textValue.getPaddingBottom());
				textValue.setText(items.get(position).getValue());
			}

			// The text color here applies to the value only, not to the title.
			if (items.get(position).getTextColor() != 0)
				textValue.setTextColor(activity.getResources().getColor(
						items.get(position).getTextColor()));
			if(items.get(position).hasAction())
				textValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator, 0);

			return v;
		}
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes show up the next time the
	 * list is redrawn.
	 */
	public void setItems(List<ActionItem> resultsArrayList) {
		this.items = resultsArrayList;
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so the list updates only when the caller triggers a
	 * refresh; items must not be null.
	 */
	public void add(ActionItem item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}

}
