/*
 * Checks MainActivity's navigation and ProgressView's drawing against the stub server. The start
 * shows the box's table of contents under the app title, a folder opens its own level under its
 * name, and Back returns. ProgressView is checked to swap and rotate its image layers as progress
 * passes one half. Native graphics mode lets the tests read pixel values from the bitmaps.
 */
package com.dallalio.traumachirurgie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestBase {
	@Test
	public void startsOnTheBoxTableOfContents() throws Exception {
		startAppWithBoxes();

		assertEquals("Traumachirurgie", mActivity.getTitle());
		assertEquals(5, list().getCount());
		assertEquals("Bovenste extremiteit", rowText(0));
		assertEquals("Claviculafractuur|Behandelprotocol", rowText(1));
	}

	@Test
	public void folderOpensItsLevelUnderItsTitleAndBackReturns() throws Exception {
		startAppWithBoxes();

		// Row 2 is the folder row, and its title becomes the back stack entry's name.
		click(2);
		assertEquals("Pols", mActivity.getTitle());
		assertEquals(1, list().getCount());
		assertEquals("Distale radiusfractuur|Gipsbehandeling", rowText(0));

		mActivity.onBackPressed();
		finishBackgroundWork();
		assertEquals("Traumachirurgie", mActivity.getTitle());
		assertEquals(5, list().getCount());
	}

	@Test
	public void progressViewPutsTheRightHalvesInFrontAndRotatesTheFills() throws Exception {
		ProgressView view = new ProgressView(startApp(), null);
		ImageView back = view.findViewById(R.id.fill_back_image_view);
		ImageView front = view.findViewById(R.id.fill_front_image_view);
		ImageView mask = view.findViewById(R.id.mask_image_view);
		int theme = mActivity.getResources().getColor(R.color.theme_color);
		// A fixed opaque grey that the view is expected to use beside the theme colour.
		int grey = 0xFFBDBDBD;
		view.setProgress(0);
		// Measured without constraints and laid out at its own size, so the image views have
		// matrices to check.
		view.measure(0, 0);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		// First half: the coloured left half turns out from under the grey left mask
		view.setProgress(0.25f);
		assertEquals(theme, pixel(back, 0.25f));
		assertEquals(grey, pixel(front, 0.75f));
		assertEquals(grey, pixel(mask, 0.25f));
		assertEquals(0, pixel(mask, 0.75f));
		assertRotatedBy90(back, front);

		// Second half: the coloured right half turns over the grey left half
		view.setProgress(0.75f);
		assertEquals(grey, pixel(back, 0.25f));
		assertEquals(theme, pixel(front, 0.75f));
		// In the second half the mask shows the very same bitmap as the front.
		assertSame(bitmap(front), bitmap(mask));
		assertRotatedBy90(back, front);

		// Child order is drawing order, so the mask, as the last child, is drawn over the front
		// fill.
		assertSame(mask, view.getChildAt(2));
		assertSame(front, view.getChildAt(1));
	}

	private static android.graphics.Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static int pixel(ImageView view, float x) {
		android.graphics.Bitmap bitmap = bitmap(view);
		// Samples at a fraction of the width on the middle row; for example, 0.25 on a
		// 100-pixel-wide bitmap reads column 25.
		return bitmap.getPixel((int) (x * bitmap.getWidth()), bitmap.getHeight() / 2);
	}

	private static void assertRotatedBy90(ImageView... views) {
		for (ImageView view : views) {
			float[] values = new float[9];
			view.getImageMatrix().getValues(values);
			// A scale X of 0 with a skew Y of 1 means the matrix maps x onto y, which is a quarter
			// turn.
			assertEquals(0, values[Matrix.MSCALE_X], 0.001);
			assertEquals(1, values[Matrix.MSKEW_Y], 0.001);
		}
	}
}
