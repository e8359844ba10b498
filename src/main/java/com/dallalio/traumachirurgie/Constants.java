/*
 * Shared drawing helper that recolours an image resource. The resource is decoded, then drawn once
 * through an SRC_IN colour filter onto a new ARGB bitmap of the same size, and that bitmap is
 * returned.
 */
package com.dallalio.traumachirurgie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Shared helpers for the app's look.
 */
public class Constants {
	/**
	 * Returns the drawable's bitmap with its shape painted in the theme colour. Transparent parts
	 * stay transparent.
	 */
	public static Bitmap bitmapTintedWithThemeColor(Context context,
			int resourceID) {
		Bitmap source = BitmapFactory.decodeResource(context.getResources(),
				resourceID);
		Bitmap tinted = Bitmap.createBitmap(source.getWidth(),
				source.getHeight(), Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(context.getResources()
				.getColor(R.color.theme_color), PorterDuff.Mode.SRC_IN));
		new Canvas(tinted).drawBitmap(source, 0, 0, paint);

		return tinted;
	}
}
