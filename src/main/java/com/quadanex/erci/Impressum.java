/*
 * Gives the base WebViewFragment a fixed title and page address through the getTitle and getURL
 * overrides, and leaves building the view entirely to the base class.
 */
package com.quadanex.erci;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanex.erci.common.WebViewFragment;

public class Impressum extends WebViewFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the base class's view unchanged.
        return super.onCreateView(inflater, container, savedInstanceState); 
    }
	
	@Override
	protected String getTitle() {
		return "Impressum";
	}
	
	@Override
	protected String getURL() {
		// https address of the Impressum page; the German title above labels it.
		return "https://app.hockeyclub.example/impressum.php";
	}
}
