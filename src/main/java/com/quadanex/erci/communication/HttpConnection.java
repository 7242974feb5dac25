package com.quadanex.erci.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A class to do HTTP request to an url. 
 * Only the request method is set; no request body is sent.
 *
 */
public class HttpConnection implements Runnable {

	/** 
	 * Return Codes
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	
	public static final String LOG_TAG = "HttpConnection";
	/**
	 * Also used by HttpCache as its reader buffer size.
	 */
	public static final int BUFFER_SIZE = 8192;
	
	/**
	 * HTTP Methods
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int BITMAP = 4;
	
	private final Handler handler;
	private int method;
	private String url;
	private String data;
	
	/**
	 * Default constructor.
	 */
	public HttpConnection() {
		this(new Handler());
	}
	
	/**
	 * Constructor with handler to handle the connection's events 
	 * @param handler The handler to be notified of the connection's events
	 */
	public HttpConnection(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Generic request, queued at the connection manager.
	 * @param method HTTP request method
	 * @param url URL to request
	 * @param data request data
	 */
	public void create(int method, String url, String data ) {
		this.method = method;
		this.url = url;
		this.data = data;
        ConnectionManager.getInstance().push(this);
	}
	
	/**
	 * Convenience method to do a simple GET request
	 * @param url URL to request
	 */
	public void get(String url) {
		create(GET, url, null);
	}
	
	/** 
	 * Convenience method to do a simple POST request
	 * @param url URL to request
	 * @param data request data
	 */
	public void post(String url, String data) {
		create(POST, url, data);
	}

	/**
	 * Convenience method to do a simple PUT request
	 * @param url URL to request
	 * @param data request data
	 */
	public void put(String url, String data) {
		create(PUT, url, data);
	}

	/**
	 * Convenience method to do a simple DELETE request
	 * @param url URL to request
	 */
	public void delete(String url) {
		create(DELETE, url, null);
	}

	/**
	 * Convenience method to do a simple BITMAPGET request
	 * @param url URL to request
	 */
	public void bitmap(String url) {
		create(BITMAP, url, null);
	}

	/**
	 * Implements Runnable interface
	 */
	public void run() {
		
		// Every message goes to the handler's thread, so callers never receive results on the
		// worker thread.
		handler.sendMessage(Message.obtain(handler, HttpConnection.DID_START));
		
		HttpURLConnection connection = null;
		try {
			// For POST and PUT, data is never written to the connection.
			connection = (HttpURLConnection) new URL(this.url).openConnection();
			
			switch (this.method) {
				case GET: 
					connection.setRequestMethod("GET"); 
					break;
				case POST: 
					connection.setRequestMethod("POST"); 
					break;
				case PUT: 
					connection.setRequestMethod("PUT"); 
					break;
				case DELETE: 
					connection.setRequestMethod("DELETE"); 
					break;
				case BITMAP: 
					connection.setRequestMethod("GET"); 
					break;
			}
			
			// Depends on the constant order: GET, POST, PUT and DELETE are below BITMAP and are
			// read as text.
			if (this.method < BITMAP) {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception("HTTP Request failed: " + connection.getResponseCode());
				}
				
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				// Uses the platform default charset, not the response's declared charset.
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder respond = new StringBuilder();
				String line;
				// readLine drops line breaks, so a multi-line body is joined into one line.
				while ((line = reader.readLine()) != null) {
					respond.append(line);
				}
				
				processEntity(respond.toString());
			} else if (this.method == BITMAP) {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception("HTTP Request failed: " + connection.getResponseCode());
				}
				
				processBitmapEntity(connection.getInputStream());
			}
		} catch (Exception e) {
			// Any failure, including a non-200 status, is reported as DID_ERROR with the exception
			// in obj.
			handler.sendMessage(Message.obtain(handler, HttpConnection.DID_ERROR, e));
        } finally {
			// Closes the response stream and frees the socket, after a success or a failure.
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Always reached, even after an error, so the manager is told of every completion.
		ConnectionManager.getInstance().didComplete(this);
	}

    /**
     * Send message to handlers.
     *
     * @param data the response body
     * @throws IllegalStateException
     * @throws IOException
     */
    private void processEntity(String data) throws IllegalStateException, IOException {
		Message msg = Message.obtain(handler, HttpConnection.DID_SUCCEED, data);
		handler.sendMessage(msg);
    }
    
    /**
     * Send message to handlers.
     *
     * @param inputStream the bitmap input stream
     * @throws IOException
     */
    private void processBitmapEntity(final InputStream inputStream) throws IOException {	
    	
		// decodeStream returns null for data it cannot decode, and that null is still sent as
		// DID_SUCCEED.
		final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		Message msg = Message.obtain(handler, HttpConnection.DID_SUCCEED, bitmap);
		handler.sendMessage(msg);
    }
}
