/*
 * A manual run rather than a check. It starts MainActivity twice against a live server: first so
 * the box update gets stored, then as a returning user. It prints the title and every list row,
 * indenting the rows that can be tapped. Finally it draws the window's decor view into a bitmap
 * and saves it as a PNG, asserting nothing.
 */
package com.dallalio.traumachirurgie;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, against the server that server_url names (start stubs/server
 * first, see README), and prints what the screen shows; target/screenshot.png shows it too.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		int boxID = activity.getResources().getInteger(R.integer.box_id);
		// Uses AppTestBase's wait but not its server, so a server must already be answering on
		// server_url.
		AppTestBase.finishBackgroundWork();
		System.out.println("First start, update stored: "
				+ (BoxService.getInstance(activity).getTOCForBox(boxID).length() > 0));

		// Again, as a returning user
		activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// The second start shows what the first one stored, so running the main looper is enough
		// before reading the screen.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Title: " + activity.getTitle());
		ListAdapter adapter = ((android.widget.ListView) activity.findViewById(R.id.list_view)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item = (JSONObject) adapter.getItem(i);
			System.out.println((adapter.isEnabled(i) ? "    " : "")
					+ item.optString("title") + "  " + item.optString("subtitle"));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Written at full quality into target, relative to the working directory.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screenshot.png"));
	}
}
