/*
 * Describes one row of a list: the constructors choose a TYPE, which tells ActionItemListAdapter
 * which layout to inflate, and set hasAction, which the adapter returns from isEnabled and uses to
 * draw a disclosure indicator. Fields that a constructor does not set stay null or 0, and the
 * adapter treats null or empty text, or a 0 color or drawable id, as absent. A game row keeps its
 * JSON node and builds a Bundle of extras that describe the game report.
 */
package com.quadanex.erci.adapters;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.codehaus.jackson.JsonNode;

public class ActionItem {

	/**
	 * Each constant selects one branch of ActionItemListAdapter.getView; DEFAULT and
	 * DEFAULT_SWITCHED share the final branch and differ only in the layout inflated.
	 */
	public enum TYPE {
		DEFAULT, DEFAULT_SWITCHED, SECTION, SECTION_TITLE, DATASET_IMAGE, DATASET_IMAGE_SUBTITLE, IMAGE, SEPARATOR, TITLE, CUSTOM_VIEW, GAME
	}
	
	private Object tag;
	private String title;
	private String subtitle;
	private String value;
	private String imageURL;
	private TYPE type;
	private View customView;
	private int identifier;
	/**
	 * Holds a color resource id, not a color value; 0 keeps the layout's own color.
	 */
	private int textColor;
	/**
	 * Holds a drawable resource id drawn to the right of a TITLE row's text; 0 means none.
	 */
	private int disclosure;
	private boolean hasAction;
	private Bundle extras;
	private JsonNode game;

	public ActionItem(String title, String subtitle, String value, String imageURL) {
		this.title = title;
		this.subtitle = subtitle;
		this.value = value;
		this.imageURL = imageURL;
		this.type = TYPE.DATASET_IMAGE;
		this.hasAction = true;
	}
	
	public ActionItem(String title, String subtitle, String imageURL) {
		this.title = title;
		this.subtitle = subtitle;
		this.imageURL = imageURL;
		this.type = TYPE.DATASET_IMAGE_SUBTITLE;
		this.hasAction = true;
	}

	public ActionItem(String title, String value, TYPE type) {
		this.title = title;
		this.value = value;
		this.type = type;
	}

	/**
	 * The single string is stored as the title, so getValue stays null and a default-layout row
	 * shows only the title.
	 */
	public ActionItem(String value, TYPE type) {
		this.title = value;
		this.type = type;
	}
	
	/**
	 * Only a node with an id gets extras and becomes clickable; the title comes from schlagzeile,
	 * else from title, and if both are missing the bundle is still attached without one.
	 */
	public ActionItem(JsonNode game){
		this.game = game;
		this.type = TYPE.GAME;
		// Extras describing the game report
		if(game.get("id") != null){
			Bundle bundle = new Bundle();
			bundle.putString("id", game.get("id").getTextValue());
			bundle.putString("type", "gamereport");
			this.setHasAction(true);
			
			if(game.get("schlagzeile") != null){
				bundle.putString("title",  game.get("schlagzeile").getTextValue());
			}
			else if(game.get("title") != null){
				bundle.putString("title",  game.get("title").getTextValue());
			}
			else
				Log.e("ActionItem", "Schlagzeile is null");
			this.setExtras(bundle);
		}
		
	}

	public ActionItem(View view) {
		this.type = TYPE.CUSTOM_VIEW;
		this.customView = view;
	}

	/**
	 * customView stays null here, so the adapter's custom-view test fails and the row is drawn by
	 * its final branch from title and value.
	 */
	public ActionItem(int resource) {
		this.type = TYPE.CUSTOM_VIEW;
		this.identifier = resource;
	}

	public ActionItem(String title, String value) {
		this.title = title;
		this.value = value;
		this.type = TYPE.DEFAULT;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String iconURL) {
		this.imageURL = iconURL;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public View getCustomView() {
		return customView;
	}

	public void setCustomView(View customView) {
		this.customView = customView;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int resource) {
		this.identifier = resource;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getDisclosure() {
		return disclosure;
	}

	public void setDisclosure(int disclosure) {
		this.disclosure = disclosure;
	}
	
	public boolean hasAction(){
		return this.hasAction;
	}
	
	public void setHasAction(boolean hasAction){
		this.hasAction = hasAction;
	}

	public Bundle getExtras() {
		return extras;
	}

	public void setExtras(Bundle bundle) {
		this.extras = bundle;
	}
	
	@Override
	public String toString(){
		// Example: title Score, value 3:1, type DEFAULT and no action gives Score: 3:1 (DEFAULT).
		if(this.hasAction())
			return this.title + ": " + this.value + " (" + this.type + ", has Action)"; 
		else
			return this.title + ": " + this.value + " (" + this.type + ")";
	}

	public JsonNode getGame() {
		return game;
	}

}
