/*
 * Lists the user's activity feed. onAttach casts the host activity to both DashesInterface and
 * onDashClickListener and requests the first 20 items. gotUserFeed takes the raw reply text, reads
 * "total" and the "result" array into UserFeed objects, and creates the adapter the first time
 * entries arrive. mOffset moves forward by the requested count on each request. An item click is
 * handed to the host with the dash id, dash name, item id and whether the entry carries a comment
 * id.
 */
package com.velvidor.android.ui.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.velvidor.android.R;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.model.UserFeed;
import com.velvidor.android.ui.dashlist.DashesInterface;
import com.velvidor.android.util.UserFeedAPIUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedFragment extends SherlockListFragment {

	private static final String TAG = "UserFeedFragment";
	private UserFeedAdapter mAdapter;
	private ArrayList<UserFeed> mUserFeedList;
	private Context mContext;
	private DashesInterface mDashesInterfaceListener;
	private ImageButton mButtonBottomMenu;
	private TitleBar mTitleBar;

	/**
	 * Holds the "total" count read from the last reply.
	 */
	private int mTotalFeed;
	/**
	 * Start index of the next request; it begins at 0 and grows by numItems on every getUserFeed
	 * call.
	 */
	private int mOffset;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_user_feed, container,
				false);
		mUserFeedList = new ArrayList<UserFeed>();
		return rootView;
	}

	public void onResume() {
		// The host is told before super.onResume; the listener was set in onAttach, which runs
		// before onResume.
		mDashesInterfaceListener.resumeFragment(this);
		super.onResume();
	}

	/**
	 * The host activity must implement this; onFeedItemClick is the method called when a feed row
	 * is clicked.
	 */
	public interface onDashClickListener {
		public void onDashClick(int dashId, String dashName, int position,
			String itemName);
		public void onFeedItemClick(int dashId, String dashName, int position,
				String itemName, String dashItemId, boolean isComment);
	}

	private onDashClickListener mListener;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If either cast fails, a new ClassCastException is thrown whose message names the
		// activity.
		try {
			mDashesInterfaceListener = (DashesInterface) activity;
			mListener = (onDashClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onDashClickListener interface.");
		}

		mContext = activity;
		/* get user feed */
		getUserFeed(20);
	}

	public ImageButton getBottomMenu() {
		return mButtonBottomMenu;
	}

	public void setBottomMenu(ImageButton buttonBottomMenu) {
		mButtonBottomMenu = buttonBottomMenu;
	}

	public TitleBar getTitleBar() {
		return mTitleBar;
	}

	public void setTitleBar(TitleBar titleBar) {
		this.mTitleBar = titleBar;
	}

	// request the next set of user feed, starting at the current offset
	public void getUserFeed(int numItems) {
		// The offset and count are sent as strings; with mOffset 0 and numItems 20 the task gets
		// "0" and "20", and mOffset then becomes 20.
		new UserFeedAPIUtils(getActivity()).GetUserFeedAsyncTask(mContext).execute(
				String.valueOf(mOffset),String.valueOf(numItems));
		// The offset grows when the request is sent, not when a reply arrives, so it grows even if
		// no entries come back.
		mOffset += numItems;
	}

	public void gotUserFeed(String result) {
		// A null or whitespace-only reply empties the list and shows the no-activity dialog.
		if (result == null || result.trim().length() == 0) {
			mUserFeedList.clear();
			launchNoUserFeedDialog();
		} else {
			try {
				mUserFeedList.clear();
				JSONObject feedObj = new JSONObject(result);
				Log.d(TAG, feedObj.toString());

				// A missing "total" or "result" throws here, and the outer catch drops the whole
				// reply after the list has already been cleared.
				mTotalFeed = feedObj.getInt("total");
				JSONArray jsonFeedArray = feedObj.getJSONArray("result");

				for (int i = 0; i < jsonFeedArray.length(); i++) {
					// Each entry has its own try, so a bad entry is skipped and the others are
					// kept; i is the entry's index within this reply.
					try {
						JSONObject jsonDash = jsonFeedArray.getJSONObject(i);
						UserFeed newFeed = new UserFeed(jsonDash, i);
						mUserFeedList.add(newFeed);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The first parsed reply creates the adapter over mUserFeedList itself and
				// attaches the scroll listener; later replies go to addToUserFeedList.
				if (mAdapter == null) {
					mAdapter = new UserFeedAdapter(getActivity(),
							R.id.fragment_dash_window, mUserFeedList);
					this.setListAdapter(mAdapter);
					this.getListView().setOnScrollListener(onFeedScroll);
				} else {
					mAdapter.addToUserFeedList(mUserFeedList);
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		UserFeed current_feed = mAdapter.getItem(position);
		// The dash id is parsed from a string, so a non-numeric value throws
		// NumberFormatException.
		int dash_id = Integer.parseInt(current_feed.dashId);
		String dash_name = current_feed.dashName;
		String dash_item_id = current_feed.dashItemId;
		feedComment = current_feed.dashItemCommentId;
		isFeedComment = false;
		// A null comment id throws inside this try and leaves isFeedComment false; an empty id
		// also gives false, and any non-empty id gives true.
		try {
			if (feedComment.length() > 0) {
				isFeedComment = true;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// The host gets 0 as the position and null as the item name.
		mListener.onFeedItemClick(dash_id, dash_name, 0, null, dash_item_id, isFeedComment);
	}

	/**
	 * Both fields are set again on every click.
	 */
	private String feedComment;
	private boolean isFeedComment = false;
	/** Launches the no user feed found alert dialog **/
	private void launchNoUserFeedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.text_no_activity_found);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Both callbacks have empty bodies, so scrolling alone requests no more items.
	 */
	private AbsListView.OnScrollListener onFeedScroll = new AbsListView.OnScrollListener() {


		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
}
