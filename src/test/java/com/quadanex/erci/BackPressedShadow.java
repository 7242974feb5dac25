package com.quadanex.erci;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of the back key: Robolectric's own shadow only finishes the activity, while the
 * platform first pops the fragment back stack. This one runs the platform's onBackPressed.
 */
@Implements(Activity.class)
public class BackPressedShadow extends ShadowActivity {

	/**
	 * The activity this shadow stands for, filled in by Robolectric.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected void onBackPressed() {
		// @Direct calls the real Activity.onBackPressed; calling it plainly would come back into
		// this shadow and recurse.
		reflector(PlatformActivity.class, activity).onBackPressed();
	}

	@ForType(Activity.class)
	interface PlatformActivity {
		@Direct
		void onBackPressed();
	}
}
