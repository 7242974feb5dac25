package com.quadanex.erci;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host against the replacement server (README): launches MainActivity, with a
 * notification's extras -Dtype, -Did, -Dmessage if given, taps the tab -Dtab (default 0 without
 * extras), waits for the data, prints the screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ClubHost {

	@Test
	public void start() throws Exception {
		Intent intent = launcher();
		String type = System.getProperty("type");
		if (type != null) {
			intent.putExtra("type", type);
			if (System.getProperty("id") != null) {
				intent.putExtra("id", System.getProperty("id"));
			}
			if (System.getProperty("message") != null) {
				intent.putExtra("message", System.getProperty("message"));
			}
		}
		launch(intent);
		// Without -Dtab a plain launch taps tab 0, while a notification launch taps none and keeps
		// the screen the notification opened.
		String tab = System.getProperty("tab", type == null ? "0" : null);
		if (tab != null) {
			tapTab(Integer.parseInt(tab));
		}
		// the screen's data and its pictures
		for (int i = 0; i < 30; i++) {
			idleFor(10);
			Thread.sleep(100);
		}

		System.out.println("Titel: " + activity.getActionBar().getTitle());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<String>()));
		}
		for (String text : texts(activity.findViewById(R.id.content_frame), new ArrayList<String>())) {
			System.out.println("  " + text);
		}

		View decor = activity.getWindow().getDecorView();
		// The decor's size comes from the layout pass; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Bild: target/start.png");
	}
}
