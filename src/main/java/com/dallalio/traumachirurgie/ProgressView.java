/*
 * Draws a circular progress indicator from left and right half-circle bitmaps, one theme-tinted
 * pair and one grey pair, all loaded once in the constructor. setProgress clamps its input to 0..1
 * and picks which halves go in the two fill views and in the fixed mask view. It then rotates both
 * fill views by the same angle about the mask's centre and keeps the mask on top.
 */
package com.dallalio.traumachirurgie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ProgressView extends RelativeLayout {
	private Bitmap mLeftColorBitmap;
	private Bitmap mRightColorBitmap;
	private Bitmap mLeftGreyBitmap;
	private Bitmap mRightGreyBitmap;

	private Matrix mMatrix = new Matrix();

	private ImageView mMaskImageView;
	private ImageView mFillFrontImageView;
	private ImageView mFillBackImageView;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_progress, this, true);

		mFillFrontImageView = findViewById(R.id.fill_front_image_view);
		mFillBackImageView = findViewById(R.id.fill_back_image_view);
		mMaskImageView = findViewById(R.id.mask_image_view);

		mLeftColorBitmap = Constants.bitmapTintedWithThemeColor(context,
				R.drawable.progress_left_white);
		mRightColorBitmap = Constants.bitmapTintedWithThemeColor(context,
				R.drawable.progress_right_white);
		mLeftGreyBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.progress_left_grey);
		mRightGreyBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.progress_right_grey);

		// The image matrix set in setProgress only takes effect with the MATRIX scale type.
		mFillBackImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mFillFrontImageView.setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setProgress(float progress) {
		float boundedProgress = Math.min(Math.max(progress, 0.0f), 1.0f);

		if (boundedProgress <= 0.5) {
			mFillBackImageView.setImageBitmap(mLeftColorBitmap);
			mFillFrontImageView.setImageBitmap(mRightGreyBitmap);
			mMaskImageView.setImageBitmap(mLeftGreyBitmap);

			// Each half covers half of the range, so 0.25 gives 0.25 / 0.5 * 180 = 90 degrees. The
			// pivot comes from the mask's current laid-out size.
			mMatrix.setRotate((boundedProgress / 0.5f) * 180.0f,
					mMaskImageView.getWidth() * 0.5f,
					mMaskImageView.getHeight() * 0.5f);
		} else {
			mFillBackImageView.setImageBitmap(mLeftGreyBitmap);
			mFillFrontImageView.setImageBitmap(mRightColorBitmap);
			mMaskImageView.setImageBitmap(mRightColorBitmap);

			// The second half restarts the sweep from zero: 0.75 gives (0.75 - 0.5) / 0.5 * 180 =
			// 90 degrees, now with the coloured right half.
			mMatrix.setRotate(((boundedProgress - 0.5f) / 0.5f) * 180.0f,
					mMaskImageView.getWidth() * 0.5f,
					mMaskImageView.getHeight() * 0.5f);
		}

		// Make sure the correct image view is in front
		mFillFrontImageView.bringToFront();
		// Raised after the front fill so that the mask ends up above both fill views.
		mMaskImageView.bringToFront();

		// Rotate
		mFillBackImageView.setImageMatrix(mMatrix);
		mFillFrontImageView.setImageMatrix(mMatrix);
	}
}
