/*
 * Shows one image full screen with the action bar hidden. The image URL comes from the launching
 * intent, and it is loaded through the authorized loader with the stored access token.
 */
package com.velvidor.android.ui.dashitems;

import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.velvidor.android.R;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.Prefs;

public class ImageZoomActivity extends SherlockActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_image_zoom);
		ImageView imageZoom = (ImageView) findViewById(R.id.image_zoom);
		String imageUrl = getIntent().getExtras().getString("com.velvidor.android.IMAGE_URL");
		String accessToken = Prefs.getString(this, "com.velvidor.android.ACCESS_TOKEN");
		// The view is tagged with the URL it is meant to show before loading starts.
		imageZoom.setTag(imageUrl);
		AuthorizedImageLoader.getInstance(this).displayImage(imageUrl, imageZoom, true, true, accessToken);
	}
}
