/*
 * Shows an image dash item. It supplies its layout id to the base class, then extends fillViews to
 * load the item image with the stored access token, show the description and remember the
 * full-size URL. Tapping the image opens a zoom screen for that full-size URL.
 */
package com.velvidor.android.ui.dashitems;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.Prefs;

public class DashItemImageFragment extends DashItemBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "DashItemImageFragment";
	private static final boolean LOG = true;

	private TextView mTextDescription;
	private ImageView mImageDashImage;

	private String mOriginalUrl;

	/**
	 * Puts all four keys that the base class reads in onCreateView, so instances should be created
	 * through this method.
	 */
	public static DashItemImageFragment newInstance(int dashItemId,
			String dashItemDesc, int privacyFlags, String myParticipation) {
		DashItemImageFragment f = new DashItemImageFragment();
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
		// Must be set before super.onCreateView, which inflates mViewId; the two views below are
		// then found in the inflated tree.
		mViewId = R.layout.fragment_dashitem_image;
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mTextDescription = (TextView) view.findViewById(R.id.text_description);
		mImageDashImage = (ImageView) view
				.findViewById(R.id.img_dashitem_image);

		return view;
	}

	@Override
	protected void fillViews() {
		super.fillViews();

		// The URL column is the picture shown inline, while ORIGINAL_URL is kept only for the zoom
		// screen.
		String imageUrl = mCursor.getString(DashDetailsFragment.DashItemsQuery.URL);
		String description = mCursor.getString(DashDetailsFragment.DashItemsQuery.DESCRIPTION);
		String accessToken = Prefs.getString(getActivity(),
				"com.velvidor.android.ACCESS_TOKEN");
		// As with the avatar, the view is tagged with its URL before the authorized loader fetches
		// it.
		mImageDashImage.setTag(imageUrl);
		AuthorizedImageLoader.getInstance(getActivity()).displayImage(imageUrl,
				mImageDashImage, false, false, accessToken);
		mOriginalUrl = mCursor.getString(DashDetailsFragment.DashItemsQuery.ORIGINAL_URL);
		mTextDescription.setText(description);

		// The listener is attached only after a row has loaded, so taps before then do nothing,
		// and mOriginalUrl has already been read whenever onImageClick runs.
		mImageDashImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onImageClick();
			}
		});
	}

	private void onImageClick() {
		Intent intent = new Intent(getActivity(), ImageZoomActivity.class);
		intent.putExtra("com.velvidor.android.IMAGE_URL", mOriginalUrl);
		startActivity(intent);
	}

}
