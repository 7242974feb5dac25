package com.quadanex.erci.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quadanex.erci.MainActivity;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers the device with the push service and keeps the registration id, the device id and the
 * push choices in the app's preferences.
 */
public class PushNotification {

	private static final String LOG_TAG = "PushNotification";
	// Sender this app is registered under at the push service
	private static final String SENDER_ID = "erci";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_DEVICE_ID = "device_id";

	private final Context context;

	public PushNotification(Context context) {
		this.context = context;
	}

	/**
	 * The preferences shared with MainActivity and Liveticker.
	 */
	public SharedPreferences getGCMPreferences() {
		// The file is keyed by MainActivity's simple name, so renaming that class would leave the
		// stored ids and choices behind.
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * @return the stored registration id, or "" if the device has not registered yet
	 */
	public String getRegistrationId() {
		return getGCMPreferences().getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Gets a registration id from the push service on a background thread and stores it.
	 */
	public void registerBackground() {
		new Thread() {
			@Override
			public void run() {
				try {
					// register blocks on the network, which is why this runs on its own thread and
					// not on the caller's.
					String regid = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					// Stored only when register returns; on IOException nothing is written and any
					// earlier id stays. commit writes synchronously on this worker thread.
					getGCMPreferences().edit().putString(PROPERTY_REG_ID, regid).commit();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Registration failed: " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Made once and stored, so it stays the same for this install.
	 */
	public String getUniqueDeviceID() {
		SharedPreferences prefs = getGCMPreferences();
		if (!prefs.contains(PROPERTY_DEVICE_ID)) {
			// commit writes synchronously, so the id is stored before it is returned and later
			// calls find the same one.
			prefs.edit().putString(PROPERTY_DEVICE_ID, UUID.randomUUID().toString()).commit();
		}
		// The key is always set by this point, so the default is not what comes back.
		return prefs.getString(PROPERTY_DEVICE_ID, "");
	}
}
