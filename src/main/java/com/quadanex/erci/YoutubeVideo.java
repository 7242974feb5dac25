/*
 * A full-screen activity that plays a single video. It embeds the "youtube_id" intent extra in an
 * iframe page and loads that page into a WebView. Without an ID, it shows a "not available"
 * message page instead. The lifecycle methods forward pause, resume and destroy to the WebView.
 * The back key blanks the page before the activity finishes.
 */
package com.quadanex.erci;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class YoutubeVideo extends Activity {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calls come before setContentView, because window features must be requested before
        // content is set. The result is a full-screen player with no title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        System.gc();
        
        String videoLink = null;
        
        final Bundle extras = getIntent().getExtras();
        if (extras.getString("youtube_id") != null) {
        	// Uri.encode escapes the ID, quotes included, so it stays inside the embed path of the
        	// src attribute.
        	videoLink = "<html><body style=\"background-color: black; margin: 0px; padding: 0px\">"+
                "<iframe style=\"background-color: black\" width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/"+Uri.encode(extras.getString("youtube_id"))+"\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
        } else {
        	videoLink = "<html><body style=\"background-color: black; margin: 0px; padding: 20px; color: white\"><h2>Video nicht verf\u00fcgbar</h2></body></html>";
        }

        webView = new WebView(this);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.loadDataWithBaseURL(null, videoLink, "text/html", "utf-8", null);
        setContentView(webView);
    }  
    
    @Override
    protected void onPause() {
        // Left other than by the back key, e.g. by the home button, the player pauses until the
        // activity is shown again.
        webView.onPause();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
    
    @Override
    protected void onDestroy() {
        // Releases the WebView's resources, so webView must not be used after this call.
        webView.destroy();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Swaps in an empty black page before finishing, so the embedded player stops playing
            // instead of continuing until the WebView is destroyed.
            webView.loadDataWithBaseURL(null, "<html><body style=\"background-color: black; margin: 0px; padding: 20px; color: white\"><h2>&nbsp;</h2></body></html>", "text/html", "utf-8", null);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
