/*
 * Requests the user's followers in onCreate through DashesApiHelper with an empty string, and this
 * fragment receives the reply as its ResponseReceiver. onCreate also creates a
 * FollowersCursorAdapter with no cursor. The success callback logs the response and its results,
 * and the error callback does nothing. loaderFollowers holds cursor loader callbacks that query
 * the MyDashes content URI, newest activity first, and swap each delivered cursor into the
 * adapter.
 */
package com.velvidor.android.ui.contributors;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.velvidor.android.api.DashesApiHelper;
import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.ui.dashlist.DashesCursorAdapter;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

public class FollowersFragment extends ListFragment implements ResponseReceiver {

	private static final String TAG = "FollowersFragment";
	
	private FollowersCursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load followers
		DashesApiHelper helper = new DashesApiHelper(getActivity(), this);
		helper.getMyFollowers("");
		
		// Initialize adapter
		mAdapter = new FollowersCursorAdapter(getActivity(), null, false);
	}

	@Override
	public void onRequestSuccess(int token, Response response) {
		// The response is only logged; nothing from it reaches mAdapter.
		Log.d(TAG, response.toString());
		Log.d(TAG, response.getResults().toString());
		
	}

	@Override
	public void onRequestError(int token, Exception e) {
		
	}

	/**
	 * These callbacks take effect only once they are passed to a LoaderManager; the projection
	 * comes from DashesCursorAdapter.
	 */
	LoaderManager.LoaderCallbacks<Cursor> loaderFollowers =
			new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
			return new CursorLoader(getActivity(), VelviDorContract.MyDashes.CONTENT_URI,
							DashesCursorAdapter.DashesQuery.PROJECTION,
							null,
							null, "last_activity_date DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// swapCursor returns the previous cursor instead of closing it, because the loader
			// owns and closes the cursors it delivers.
			mAdapter.swapCursor(cursor);
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Dropping the cursor here, before the loader closes it, keeps the adapter from
			// reading a closed cursor.
			mAdapter.swapCursor(null);
		}
	};

}
