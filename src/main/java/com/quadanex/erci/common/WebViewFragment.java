/*
 * Shows a web page in a WebView within the web service fragment base. Loading the page takes the
 * place of the JSON request, so callWebService and display do nothing. Subclasses give the URL to
 * open and a first action bar title, which the page's own title replaces once it is received.
 */
package com.quadanex.erci.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadanex.erci.R;

import org.codehaus.jackson.JsonNode;

@SuppressLint("SetJavaScriptEnabled")
abstract public class WebViewFragment extends WebServiceFragment {

	abstract protected String getURL();
	abstract protected String getTitle();

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		showLoading();
		getActivity().getActionBar().setTitle(getTitle());

		webView = (WebView) inflater.inflate(R.layout.webview, container, false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				// Every resource fetch turns the progress indicator on again, and only a finished
				// page turns it off.
				showLoading();
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideLoading();
				super.onPageFinished(view, url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			 public void onReceivedTitle(WebView view, String title) {
                 try{
					// A title can arrive after the fragment is detached; the failure is then
					// ignored.
					getActivity().getActionBar().setTitle(title);
                 }catch(Exception e){ }
       		}
		});
		webView.loadUrl(getURL());
		return webView;
	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	public void refresh() {
		showLoading();
		// Reloads the page instead of calling the web service, so the refresh item and the
		// autoRefresh flag are not touched. webView is set in onCreateView, which must have run
		// first.
		webView.reload();
	}

	protected void callWebService(boolean forceRefresh) { }
	protected void display(JsonNode json) { }
	
}
