/*
 * Shows a list of people matching a search query, built from the JSON reply of a user lookup.
 * sendSearch starts an asynchronous request through UsersAPIUtils with this fragment as listener,
 * and gotUsers later receives the raw reply string, clears the shared mPersonList, refills it from
 * the reply's result array and binds a fresh adapter over it. An empty or unparseable reply leaves
 * the list empty and shows a dialog saying no users were found. The request task is built with the
 * context given to the one-argument constructor; the no-argument constructor leaves mContext null.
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
import com.velvidor.android.util.UsersAPIUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleSearchListFragment extends ListFragment implements UsersAPIUtils.GetUsersListener, SearchListFragment  {
	private Context mContext;
	private static final String TAG = "PeopleSearchListFragment";
	private PeopleSearchAdapter mAdapter;
	private ArrayList<Person> mPersonList;
	
	public PeopleSearchListFragment(Context context) {
		mContext = context;
	}
	
	public PeopleSearchListFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mPersonList and mAdapter are first created here, so gotUsers, clearResults and
		// toggleFollowButton depend on onCreate having run.
		mPersonList = new ArrayList<Person>();
		mAdapter = new PeopleSearchAdapter(getActivity(), 0, mPersonList);
		setListAdapter(mAdapter);
	}
	
	public void sendSearch(String query) {	
		// A new UsersAPIUtils is made for each search with this fragment as listener, so each
		// reply arrives in gotUsers.
		UsersAPIUtils getUsersAPI = new UsersAPIUtils(this);
		getUsersAPI.GetGetUsersAsyncTask(mContext).execute(query);
	}
	
	public void clearResults() {
		// Called by the activity whenever the query text changes.
		mAdapter.clear();
	}
	
	@Override
	public void gotUsers(String result) {
		// A null, empty or whitespace-only reply, such as "   ", counts as no matches: the list is
		// emptied, the view refreshed and the dialog shown.
		if (result == null || result.trim().length() == 0) {
			mPersonList.clear();
			mAdapter.notifyDataSetChanged();
	        launchNoUserDialog();
			return;
		}
		JSONObject personObj;
		try {
			mPersonList.clear();
			personObj = new JSONObject(result);
			Log.d(TAG, personObj.toString());
			// The reply must be an object holding a "result" array. If that key is missing,
			// getJSONArray throws and the outer catch treats it like a blank reply. The list was
			// already cleared above, so no earlier results remain.
			JSONArray personArray = personObj.getJSONArray("result");
			for (int i = 0; i < personArray.length(); i++) {
				// Each entry is parsed on its own. An entry that lacks displayName or personaId,
				// or has a non-integer id, is logged and skipped while the rest still load. For
				// example, three entries where the second lacks personaId give two Persons.
				try {
					JSONObject person = personArray.getJSONObject(i);
					String displayName = person.getString("displayName");
					int personaId = person.getInt("personaId");
					// -1 is used only when the entry has no followedByMeLinkId key; any value that
					// is present, including 0, is kept as given.
					int followedByMeLinkId = -1;
					if (person.has("followedByMeLinkId")) {
						followedByMeLinkId = person.getInt("followedByMeLinkId");
					}
					mPersonList.add(new Person(displayName, personaId, followedByMeLinkId));
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A new adapter is bound over the refilled list and replaces the one from onCreate, so
			// later toggleFollowButton and clearResults calls act on this newest adapter.
			mAdapter = new PeopleSearchAdapter(getActivity(), R.id.search_result_list, mPersonList);
			setListAdapter(mAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
			// An unreadable reply leaves the list empty, as a blank one does.
			mAdapter.notifyDataSetChanged();
			launchNoUserDialog();
		}
	}
	
	/**
	 * position is an index into the current result list; the row is redrawn with the new link id.
	 */
	public void toggleFollowButton(int position, int followedByMeLinkId) {
		mAdapter.setFollowedByMeLinkId(position, followedByMeLinkId);
		mAdapter.notifyDataSetChanged();
	}
	
	/*
     * No User alert dialog
     */
    private void launchNoUserDialog(){
         // The dialog is built on the host activity, so this must run while the fragment is
         // attached. OK or back dismisses it.
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
          
         builder.setTitle(R.string.text_no_users_found);
        
         builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}           
        	});
         
         builder.setCancelable(true);
         builder.create().show();
    }
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Holds one parsed search hit. Its fields are package-private, so classes in this package read
	 * them directly.
	 */
	public class Person {
		public Person(String displayName,
				int personaId,
				int followedByMeLinkId) {
			this.displayName = displayName;
			this.followedByMeLinkId = followedByMeLinkId;
			this.personaId = personaId;
		}
		String displayName;
		int followedByMeLinkId;
		int personaId;
	}
	
}
