/*
 * Decodes a drawable resource to a bitmap and sets it on an ImageView, in one call on the calling
 * thread.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows an image resource in an ImageView.
 */
final class BitmapHelper {

	/**
	 * Decodes the bitmap resource drawableId and shows it in view.
	 */
	static void setImage(ImageView view, Resources resources, int drawableId) {
		view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId));
	}

}
