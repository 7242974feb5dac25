/*
 * Parses a JSON string into a Jackson tree on a thread that the constructor starts. The tree is
 * posted to the handler as a PARSED_JSON message whose arg1 carries the caller's cached flag
 * unchanged. Null data or a parse failure still posts a message with a null tree, so the receiver
 * gets an answer; only a null handler means nothing is posted.
 */
package com.quadanex.erci.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonParser extends Thread {
	/** 
	 * Return Codes
	 */
	public static final int PARSED_JSON = 1;
	private static final String LOG_TAG = "JsonParser";
	/**
	 * One mapper is shared by all parser threads; Jackson's ObjectMapper allows concurrent reads
	 * once it is configured.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	private Handler handler;
	private String data;
	private int cached = 0;

	public JsonParser(Handler handler, String data, int cached) {
		this.handler = handler;
		this.data = data;
		this.cached = cached;
        start();
	}
	
	public void run() {
		if (data != null && handler != null) {
			JsonNode json = parseJson();
			Message msg = Message.obtain(handler, JsonParser.PARSED_JSON, json);
			msg.arg1 = cached;
			handler.sendMessage(msg);
		} else if (data == null) {
			Log.e(LOG_TAG, "Data was null");
			Message msg = Message.obtain(handler, JsonParser.PARSED_JSON, null);
			msg.arg1 = cached;
			handler.sendMessage(msg);
		} else if (handler == null) {
			Log.e(LOG_TAG, "Handler was null");
		}
	}
	
    /**
     * Parse response to a json node.
     *
     * @return the parsed node or null
     */
    private JsonNode parseJson() {
    	JsonNode node = null;
    	try {
			node = jsonMapper.readTree(data);
		} catch (JsonProcessingException e) {
			Log.e(LOG_TAG, "parseJson() Error processing JSON from input stream: " + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, "parseJson() Error reading input stream: " + e.getMessage());
		}
        return node;
    }
	
}
