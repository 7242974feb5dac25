package com.quadanex.erci;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanex.erci.common.WebViewFragment;

public class Forum extends WebViewFragment {	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only delegates to WebViewFragment; the page comes from getTitle and getURL below.
        return super.onCreateView(inflater, container, savedInstanceState); 
    }
	
	@Override
	protected String getTitle() {
		return "Forum";
	}
	
	@Override
	protected String getURL() {
		// https address of the forum loaded by WebViewFragment; the title above is shown with
		// it.
		return "https://forum.supporters.example";
	}
}
