/*
 * Runs a dash search and lists the results. sendSearch starts the DashesAPIUtils task with the
 * query and passes this fragment as the listener; gotDashes parses the reply's "result" array into
 * Dash objects and sets a new adapter over them. A blank or unparsable reply leaves the list empty
 * and shows a dialog. The context comes from the one-argument constructor and is used for the
 * adapter, the task and resource lookups.
 */
package com.velvidor.android.ui.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.velvidor.android.R;
import com.velvidor.android.util.DashesAPIUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashSearchListFragment extends ListFragment implements DashesAPIUtils.GetDashesListener, SearchListFragment{

	private static final String TAG = "PeopleSearchListFragment";
	private ArrayList<Dash> mDashList;
	private DashSearchAdapter mAdapter;
	private Context mContext;

	public DashSearchListFragment(Context context) {
		super();
		mContext = context;
	}

	/**
	 * This constructor leaves mContext null.
	 */
	public DashSearchListFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list and adapter are created here, so clearResults and gotDashes expect onCreate to
		// have run.
		mDashList = new ArrayList<Dash>();
		mAdapter= new DashSearchAdapter(mContext, 0, mDashList);
		setListAdapter(mAdapter);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void clearResults(){
		// The adapter shares mDashList, so this also empties the fragment's list.
		mAdapter.clear();
	}
	
	public void sendSearch(String name) {
		new DashesAPIUtils().GetDashesAsyncTask(mContext, this).execute(name);
	}
	
	@Override
	public void gotDashes(String result) {
		// A null or whitespace-only reply empties the list, refreshes the view and shows the
		// no-dashes dialog.
		if (result == null || result.trim().length() == 0) {
			mDashList.clear();
			mAdapter.notifyDataSetChanged();
			launchNoDashDialog();
			
		}
		else {
			try {
				mDashList.clear();
				JSONObject dashObj = new JSONObject(result);
				Log.d(TAG, dashObj.toString());

				JSONArray dashArray = dashObj.getJSONArray(Tags.RESULT);
				for (int i=0; i < dashArray.length(); i++) {
					// Any missing key, including the fields nested under lastActivity, skips only
					// that entry.
					try {
						JSONObject jsonDash = dashArray.getJSONObject(i);
						
						int dashId = jsonDash.getInt(Tags.ID);
						String dashName = jsonDash.getString(Tags.DASH_NAME);
						int ownerPersonaId = jsonDash.getInt(Tags.OWNER_ID);
						String dashImageUrl = jsonDash.getString(Tags.IMAGE_URL);
						String dashThumbUrl = jsonDash.getString(Tags.THUMB_URL);
						JSONArray filmStrip = jsonDash.getJSONArray(Tags.FILM_STRIP);
						
						
						
						JSONObject jsonLastActivity = jsonDash.getJSONObject(Tags.LAST_ACTIVITY);
						String usernameLastActivity = jsonLastActivity.getString(Tags.LAST_ACTIVITY_USERNAME);
						String dateLastActivity = jsonLastActivity.getString(Tags.LAST_ACTIVITY_DATE);
						int typeLastActivity = jsonLastActivity.getInt(Tags.LAST_ACTIVITY_TYPE);
						
						

						Dash newDash = new Dash(dashId, dashName, ownerPersonaId, dashImageUrl, dashThumbUrl, filmStrip, usernameLastActivity, dateLastActivity, typeLastActivity);
						mDashList.add(newDash);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Every parsed reply gets a new adapter over the same list; a reply with an empty
				// "result" shows an empty list and no dialog.
				mAdapter = new DashSearchAdapter(mContext, 0, mDashList);
				setListAdapter(mAdapter);
			} catch (JSONException e2) {
				e2.printStackTrace();
				// An unreadable reply leaves the list empty, as a blank one does.
				mAdapter.notifyDataSetChanged();
				launchNoDashDialog();
			}
		
		}
	}

	/**
	 * Holds one search result; the adapter reads its name, thumbnail URL, film strip and
	 * last-activity fields directly.
	 */
	public class Dash {
		String name;
		String imageUrl;
		String thumbnailUrl;
		int ownerPersonaId;
		int dashId;
		JSONArray filmStrip;
		String lastActivityPersonaName;
		String lastActivityDate;
		int lastActivityType;

		public Dash(int dashId, String name, int ownerPersonaId, String imageUrl, String thumbnailUrl,
				JSONArray filmStrip, String lastActivityPersonaName, String lastActivityDate, int lastActivityType) {
			super();
			this.dashId = dashId;
			this.imageUrl = imageUrl;
			this.thumbnailUrl = thumbnailUrl;
			this.filmStrip = filmStrip;
			this.ownerPersonaId = ownerPersonaId;
			this.lastActivityPersonaName = lastActivityPersonaName;
			this.lastActivityDate = lastActivityDate;
			this.lastActivityType = lastActivityType;
			this.name = name;

		}
	}


	/** Launches an alert dialog notifying the user of no dashes. **/
	private void launchNoDashDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.text_no_dashes_found);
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
	 * JSON keys of a search reply; the last three are read from the nested lastActivity object.
	 */
	private interface Tags {
		String RESULT = "result";
		
		String ID = "id";
		String DASH_NAME = "name";
		String IMAGE_URL = "imageUrl";
		String THUMB_URL = "thumbnailUrl";
		String FILM_STRIP = "filmStrip";
		
		
		
		String OWNER_ID = "ownerPersonaId";
		
		String LAST_ACTIVITY = "lastActivity";
		String LAST_ACTIVITY_USERNAME = "personaName";
		String LAST_ACTIVITY_DATE = "activityDate";
		String LAST_ACTIVITY_TYPE = "activityType";
	}
}
