package com.quadanex.erci;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanex.erci.common.WebViewFragment;

/*
 * Anzeige der Datenschutz-Infos
 */
public class Datenschutz extends WebViewFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState); 
    }
	
	@Override
	protected String getTitle() {
		return "Datenschutz";
	}
	
	@Override
	protected String getURL() {
		// https address loaded by the base class; the title above is the fixed German label
		// shown for it.
		return "https://app.hockeyclub.example/datenschutz.php";
	}
}
