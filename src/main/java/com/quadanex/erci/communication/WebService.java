/*
 * Builds request URLs for named service methods and routes each result to an IWebServiceCallback.
 * get appends platform, language and screen parameters. It then either parses the body stored in
 * HttpCache for that exact URL, or, when forced or missing, queues a GET through HttpConnection,
 * parses the response on a JsonParser thread, stores it if it parsed, and reports it through
 * requestFinished as cached or fresh. Failures from the connection reach requestFailed instead.
 */
package com.quadanex.erci.communication;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quadanex.erci.common.IWebServiceCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Provide API to web service methods.
 * 
 */
public class WebService {

	private static final String LOG_TAG = "WebService";
	/**
	 * Taken from the first callback's resources and reused afterwards, so every later URL carries
	 * those first screen values.
	 */
	private static DisplayMetrics display;

	private static final Map<String, String> urls = new HashMap<String, String>();

	/**
	 * The server part of the urls; the setting erci.server replaces it, so a run can point the app
	 * at another server.
	 */
	private static final String SERVER = "https://api.club.example";

	static {
		urls.put("home",
				"https://api.club.example/index.php?method=getHome");
		urls.put("news",
				"https://api.club.example/index.php?method=getNews");
		urls.put("newsDetail",
				"https://api.club.example/index.php?method=getNewsDetail");
		urls.put("ticker",
				"https://api.club.example/index.php?method=getTicker");
		urls.put("schedule",
				"https://api.club.example/index.php?method=getSchedule2");
		urls.put("standings",
				"https://api.club.example/index.php?method=getAdvStandings");
		urls.put("statistics",
				"https://api.club.example/index.php?method=getStatistics");
		urls.put("playoffs",
				"https://api.club.example/index.php?method=getPlayoffs");
		urls.put("team",
				"https://api.club.example/index.php?method=getTeam");
		urls.put("teamDetail",
				"https://api.club.example/index.php?method=getTeamDetail");
		urls.put("videos",
				"https://api.club.example/index.php?method=getVideos");
		urls.put("pushnotification",
				"https://api.club.example/index.php?method=registerPushNotification");
	}

	public static void getHome(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("home"));
	}

	public static void getNews(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("news"));
	}

	public static void getTicker(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("ticker"));
	}

	public static void getNewsDetail(final String type, final String id,
			final IWebServiceCallback callback, boolean forceRefresh) {
		// Parameters are added in order; with type x and a null id this appends &type=x&id= to the
		// base URL.
		String url = appendVar(urls.get("newsDetail"), "type", type);
		url = appendVar(url, "id", id);
		get(callback, forceRefresh, url);
	}

	public static void getSchedule(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("schedule"));
	}

	public static void getStandings(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("standings"));
	}

	public static void getStatistics(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("statistics"));
	}

	public static void getPlayoffs(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("playoffs"));
	}

	public static void getTeam(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("team"));
	}

	public static void getTeamDetail(final String id,
			final IWebServiceCallback callback, boolean forceRefresh) {
		String url = appendVar(urls.get("teamDetail"), "id", id);
		get(callback, forceRefresh, url);
	}

	public static void getVideos(final IWebServiceCallback callback,
			boolean forceRefresh) {
		get(callback, forceRefresh, urls.get("videos"));
	}

	public static void registerPushNotification(
			final IWebServiceCallback callback, final String deviceToken,
			final String uid, final int tickerTore, final int tickerStrafen,
			final int news) {

        // Registration always passes forceRefresh true, so the cache is never read, though a reply
        // that parses is still stored. Integer flags are written as numbers, e.g. tickerTore 1
        // appends &ticker_tore=1.
        String url = appendVar(urls.get("pushnotification"), "deviceToken", deviceToken);
        url = appendVar(url, "uid", uid);
        url = appendVar(url, "ticker_tore", tickerTore);
        url = appendVar(url, "ticker_strafen", tickerStrafen);
        url = appendVar(url, "news", news);

        get(callback, true, url);
	}

	/**
	 * DefaultLocale is suppressed because toUpperCase uses the default locale for the language
	 * code.
	 */
	@SuppressLint("DefaultLocale")
	protected static void get(final IWebServiceCallback callback,
			boolean forceRefresh, final String baseUrl) {

		if (display == null) {
			display = callback.getResources().getDisplayMetrics();
		}

		// Without the erci.server property, SERVER is replaced by itself and the URL is unchanged.
		// With language de and a 1080x1920 display of density 3.0 this appends
		// &platform=android&lang=DE&screen=1080x1920&density=3.0. These values are part of the
		// cache key, so a change of language or screen misses earlier entries.
		final String theUrl = baseUrl.replace(SERVER, System.getProperty("erci.server", SERVER)) + "&platform=android" + "&lang="
				+ Locale.getDefault().getLanguage().toUpperCase() + "&screen="
				+ display.widthPixels + "x" + display.heightPixels
				+ "&density=" + display.density;
		Log.i(LOG_TAG, theUrl);

		// Created on the calling thread's looper, so get must run on a looper thread and the
		// callback is invoked there; arg1 1 marks a cache hit.
		final Handler jsonHandler = new Handler() {
			@Override
			public void handleMessage(final Message message) {
				JsonNode json = (JsonNode) message.obj;
				if (message.arg1 == 1) {
					callback.requestFinished(json, true);
				} else {
					callback.requestFinished(json, false);
				}
			}
		};

		final HttpCache cache = HttpCache.getInstance();

		// The lookup uses the full URL with its parameters, and before HttpCache's disk load
		// completes it can miss and fall through to the network.
		if (!forceRefresh && cache.containsKey(theUrl)) {
			new JsonParser(jsonHandler, cache.get(theUrl), 1);
		} else {

			final Handler httpHandler = new Handler() {

				@Override
				public void handleMessage(final Message message) {

					switch (message.what) {

					case HttpConnection.DID_SUCCEED:

						final String body = (String) message.obj;
						// A response is cached once its JSON has been parsed, so an invalid body
						// is not stored and returned on later cache hits.
						new JsonParser(new Handler() {
							@Override
							public void handleMessage(final Message parsed) {
								if (parsed.obj != null) {
									cache.put(theUrl, body);
								}
								// Called directly rather than sent, so the callback runs on this
								// handler's thread with arg1 0, which marks a fresh answer.
								jsonHandler.handleMessage(parsed);
							}
						}, body, 0);
						break;

					case HttpConnection.DID_ERROR:
						Exception e = (Exception) message.obj;
						Log.e(LOG_TAG, theUrl + " failed: " + e.getMessage(), e);
						// Any exception caught by HttpConnection arrives here, such as a non-200
						// status; its message may be null.
						callback.requestFailed(e.getMessage());
						break;
					}
				}
			};

			HttpConnection connection = new HttpConnection(httpHandler);
			connection.get(theUrl);
		}

	}

	/**
	 * Values are appended as given, with no URL encoding, and a null value gives an empty one,
	 * e.g. &id=.
	 */
	private static String appendVar(String url, String name, final String var) {
        // skip parameters without a name
		if (name == null) {
			return url;
		} else {
			url += "&" + name + "=" + (var != null ? var : "");
		}
		return url;
	}

	/**
	 * Works like the String form with the number written in decimal, e.g. 0 gives &news=0.
	 */
	private static String appendVar(String url, String name, final int var) {
        // skip parameters without a name
		if (name == null) {
			return url;
		} else {
			url += "&" + name + "=" + var;
		}
		return url;
	}

}
