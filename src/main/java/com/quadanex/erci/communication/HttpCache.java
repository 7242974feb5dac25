/*
 * Keeps response bodies in a process-wide map keyed by a file name derived from the URL, and
 * mirrors each non-empty entry to a private app file of that name. The singleton starts itself as
 * a thread on first use. Its run reads back every file with the prefix, so entries from earlier
 * runs appear only as that load proceeds, and containsKey may miss until then. Each put updates
 * memory at once and writes the file on a new background thread.
 */
package com.quadanex.erci.communication;

import android.content.Context;
import android.util.Log;

import com.quadanex.erci.ERCApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores HTTP cache data in memory and persists it in files.
 */
public class HttpCache extends Thread {

    private static final String LOG_TAG = "HttpCache";
	private static final String ENCODING = "UTF8";
    private static HttpCache INSTANCE;
	private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();
	private static final String FILE_PREFIX = "httpcache";
	
	/**
     * Get singleton instance.
     *
     * @return instance
     */
    public static synchronized HttpCache getInstance() {
      
      // Synchronized creation gives a single instance, so the disk load runs once per process.
      if (INSTANCE == null) {
        INSTANCE = new HttpCache();
      }
      
      return INSTANCE;
    }
    
    private HttpCache() {
    	// Because the thread starts in the constructor, the first getInstance call also begins
    	// reading the stored files.
    	start();
    }
    
    public String get(String url) {
        return cache.get(getFilename(url));
    }

    public void put(String url, String body) {
    	String filename = getFilename(url);
    	cache.put(filename, body);
    	persist(filename);
    }

    public boolean containsKey(String url) {
        return cache.containsKey(getFilename(url));
    }
    
    public void run() {
    	// Uses ERCApp's context, which has to exist before the first getInstance call.
    	final String[] files = ERCApp.getContext().fileList();
    	for (String file: files) {
    		if (file.startsWith(FILE_PREFIX)) {
    			try {
					// Entries loaded from disk do not overwrite newer puts made while loading runs.
					cache.putIfAbsent(file, loadCacheFile(file));
				} catch (FileNotFoundException e) {
					Log.e(LOG_TAG, "Could not open file for reading " + file + ": " + e.getMessage());
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Could not decode index file " + file + ": " + e.getMessage());
				} catch (IOException e) {
					Log.e(LOG_TAG, "Could not read from index file " + file + ": " + e.getMessage());
				}
    		}
    	}
    }
    
    private String loadCacheFile(String file) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		BufferedReader reader = getReader(file);
		StringBuffer jsonString = new StringBuffer();
		String line;
		try {
			// Lines are joined with no separator, so the line breaks of a stored body are dropped.
			while((line = reader.readLine()) != null) {
				jsonString.append(line);
			}
		} finally {
			reader.close();
		}
		return jsonString.toString();
	}
    
    /**
     * Persist the cached content to its file in a background thread.
     *
     * @param filename the cache file name
     */
    private synchronized void persist(final String filename) {
		new Thread() {
			@Override
			public void run() {
				// One write at a time, so two puts for one file do not write it at once.
				synchronized (cache) {
					// The body is read when the thread runs, so when several puts queue writes,
					// each one writes the latest value.
					if (cache.containsKey(filename)) {
						String body = cache.get(filename);
						// An empty body leaves any earlier file unchanged.
						if (body != null && body.length() > 0) {
							try {
								BufferedWriter writer = getWriter(filename);
								if (writer != null) {
									try {
										writer.write(body);
										writer.flush();
									} finally {
										writer.close();
									}
								}
							} catch (FileNotFoundException e) {
								Log.e(LOG_TAG, "Could not open file for writing " + filename);
							} catch (IOException e) {
								Log.e(LOG_TAG, "Could not write to file " + filename);
							}
						}
					}
				}
			}
		}.start();
    }
    
    private BufferedReader getReader(String filename) throws UnsupportedEncodingException, FileNotFoundException {
        return new BufferedReader(new InputStreamReader(ERCApp.getContext().openFileInput(filename), ENCODING), HttpConnection.BUFFER_SIZE);
    }
    
    private BufferedWriter getWriter(String filename) throws UnsupportedEncodingException, FileNotFoundException {
    	return getWriter(filename, false);
    }
    
    private BufferedWriter getWriter(String filename, boolean append) throws UnsupportedEncodingException, FileNotFoundException {
    	// MODE_PRIVATE replaces the file's contents and MODE_APPEND adds to them; the one-argument
    	// getWriter always replaces.
    	int mode = (append) ? Context.MODE_APPEND: Context.MODE_PRIVATE;
        return new BufferedWriter(new OutputStreamWriter(ERCApp.getContext().openFileOutput(filename, mode), ENCODING));	
    }
    
    private String getFilename(String url) {
    	return FILE_PREFIX + "_" + url.replace("http://www.events.example/services/index.php?method=", "").replace("http://", "").replace("https://", "").replace("/", "").replace(":", "").replace("?", "").replace("&", "");
    }

}
