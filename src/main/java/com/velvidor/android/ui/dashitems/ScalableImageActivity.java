/*
 * Shows one image in a pinch-zoomable ImageViewTouch. The URL comes from the intent and the stored
 * access token goes to the authorized loader. Unlike the zoom activity, it passes false as the
 * loader's fourth flag.
 */
package com.velvidor.android.ui.dashitems;

import android.app.Activity;
import android.os.Bundle;

import com.velvidor.android.R;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.Prefs;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ScalableImageActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_scalable);
		ImageViewTouch imageView = (ImageViewTouch) findViewById(R.id.image);
		String imageUrl = getIntent().getExtras().getString("com.velvidor.android.IMAGE_URL");
		String accessToken = Prefs.getString(this, "com.velvidor.android.ACCESS_TOKEN");
		// The view is tagged with its URL before the load is requested.
		imageView.setTag(imageUrl);
		AuthorizedImageLoader.getInstance(this).displayImage(imageUrl, imageView, true, false, accessToken);
	}

}
