/*
 * Shows images from http or https URLs in ImageViews and can keep each decoded bitmap in a
 * process-wide map of soft references keyed by URL, which the garbage collector may clear when
 * memory runs low. A held bitmap is shown at once. Otherwise the view is hidden, a bitmap request
 * is queued through HttpConnection, and a handler shows the result and stores it when caching is
 * on.
 */
package com.quadanex.erci.communication;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BitmapManager caches Bitmaps by storing them in a Map by URL.
 */
public class BitmapManager {
	
	private static final String LOG_TAG = "BitmapManager";
    protected static final Map<String, SoftReference<Bitmap>> bitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    private static void put(String url, Bitmap bitmap) {
    	bitmapCache.put(url, new SoftReference<Bitmap>(bitmap));
    }
    
    /**
     * Drops an entry whose soft reference has been cleared, so it reads as absent; returns true
     * only while a bitmap is still held.
     */
    private static boolean isCached(String url) {
    	
    	if (bitmapCache.containsKey(url)) {
    		if (bitmapCache.get(url) == null || bitmapCache.get(url).get() == null) {
        		bitmapCache.remove(url);
        		return false;
        	} else {
        		return true;
        	}
    	} else {
    		return false;
    	}
    }
	
	public static void loadBitmap(final String imageURL, final ImageView imageView, final boolean cache) {
        // The prefix test admits both http and https.
        if (imageURL == null || imageView == null || !imageURL.startsWith("http")) {
        	Log.w(LOG_TAG, "Image URL is null or does not start with http or imageView is null - ImageURL: " + imageURL  + ", ImageView: " + imageView);
            return;
        }
        
        // The bitmap is taken once, and a reference cleared after isCached is loaded again below.
        // The view is shown, as an earlier load may have hidden it.
        final Bitmap cached = cache && isCached(imageURL) ? bitmapCache.get(imageURL).get() : null;
        if (cached != null) {
	        imageView.setImageBitmap(cached);
	        imageView.setVisibility(View.VISIBLE);
	        return;
	    }

	    // Load the image
        imageView.setVisibility(View.GONE);

        // The handler binds to the calling thread's looper, so loadBitmap must run on a looper
        // thread such as the UI thread, and the view is updated there.
        final Handler handler = new Handler() {
        	
			@Override
			public void handleMessage( final Message message ) {
                switch (message.what) {
                	
					case HttpConnection.DID_SUCCEED :
					    // Set the image in the ImageView
						final Bitmap bitmap = (Bitmap) message.obj;
						// A body that BitmapFactory cannot decode gives null, and the view then
						// stays hidden.
						if (bitmap != null) {
							if (cache) {
								put(imageURL, bitmap);
							}
							imageView.setImageBitmap(bitmap);
							imageView.setVisibility(View.VISIBLE);
						}
						break;
						
					case HttpConnection.DID_ERROR:
						// message.obj is the exception HttpConnection caught; the DID_START
						// message matches no case and is ignored.
						Log.e(LOG_TAG, "Error downloading " + imageURL + " : " + ((Exception) message.obj).getMessage());
						break;
						
				}
			}
		};
		
		HttpConnection connection = new HttpConnection(handler);
		connection.bitmap(imageURL);
    }
}
