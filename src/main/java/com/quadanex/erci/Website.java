/*
 * Supplies the fixed address and title that the WebViewFragment base class uses. onCreateView only
 * defers to the base class.
 */
package com.quadanex.erci;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanex.erci.common.WebViewFragment;

public class Website extends WebViewFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected String getURL() {
		return "https://www.hockey-club.example";
	}

	@Override
	protected String getTitle() {
		return "Club Website";
	}
}
