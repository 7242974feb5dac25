/*
 * Receives one request's outcome, JSON flagged as cached or fresh, or a failure message; its
 * resources supply screen metrics.
 */
package com.quadanex.erci.common;

import android.content.res.Resources;

import org.codehaus.jackson.JsonNode;

public interface IWebServiceCallback {
	public Resources getResources();
	public void requestFinished(JsonNode json, boolean fromCache);
	public void requestFailed(String message);
}
