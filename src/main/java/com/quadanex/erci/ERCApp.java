package com.quadanex.erci;

import android.app.Application;
import android.content.Context;

/**
 * The application; hands its context to classes that have none of their own, such as HttpCache.
 */
public class ERCApp extends Application {

	/**
	 * Set in onCreate, so it is null until the application has been created and must not be read
	 * before that.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
