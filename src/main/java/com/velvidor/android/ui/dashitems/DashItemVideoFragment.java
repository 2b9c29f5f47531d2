/*
 * Shows a video dash item using the image layout. The base class loads the row, and fillViews
 * shows a fixed placeholder picture and the description and stores the video URL. Tapping the
 * picture chooses a player from the URL: an in-app player activity for the service's own URLs, or
 * otherwise an ACTION_VIEW intent for whatever app handles the URI.
 */
package com.velvidor.android.ui.dashitems;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.android.R;

public class DashItemVideoFragment extends DashItemBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private TextView mTextDescription;
	private ImageView mImageVideoImage;

	private String mVideoUrl;

	/**
	 * Uses the same four argument keys as the image fragment, all read by the base class.
	 */
	public static DashItemVideoFragment newInstance(int dashItemId,
			String dashItemDesc, int privacyFlags, String myParticipation) {
		DashItemVideoFragment f = new DashItemVideoFragment();
		Bundle args = new Bundle();

		args.putInt("com.velvidor.android.DASH_ITEM_ID", dashItemId);
		args.putString("com.velvidor.android.DASH_ITEM_DESC", dashItemDesc);
		args.putInt("com.velvidor.android.PRIVACY_FLAGS", privacyFlags);
		args.putString("com.velvidor.android.MY_PARTICIPATION",
				myParticipation);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the image layout, so the placeholder is shown in img_dashitem_image.
		mViewId = R.layout.fragment_dashitem_image;
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mTextDescription = (TextView) view.findViewById(R.id.text_description);
		mImageVideoImage = (ImageView) view
				.findViewById(R.id.img_dashitem_image);

		return view;
	}

	@Override
	protected void fillViews() {
		super.fillViews();

		String description = mCursor.getString(DashDetailsFragment.DashItemsQuery.DESCRIPTION);
		mVideoUrl = mCursor.getString(DashDetailsFragment.DashItemsQuery.URL);
		// No thumbnail is fetched for videos; every video item shows the same placeholder
		// drawable.
		mImageVideoImage.setImageResource(R.drawable.img_video_placeholder);
		mTextDescription.setText(description);

		mImageVideoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVideoClick();
			}
		});
	}

	private void onVideoClick() {
		Intent intent;
		// Videos hosted on the service play in-app, others go to an external viewer
		if (mVideoUrl.contains("https://ro-api.feedhub.example/api/v1".replace(
				"/api/v1", ""))
				|| mVideoUrl.contains("feedhub.example")) {
			intent = new Intent(getActivity(), VideoPlayActivity.class);
			intent.putExtra("com.velvidor.android.VIDEO_URL", mVideoUrl);
		} else {
			// Uri.parse hands the raw URL to the system, which picks an app that can view it.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoUrl));
		}
		startActivity(intent);
	}

}
