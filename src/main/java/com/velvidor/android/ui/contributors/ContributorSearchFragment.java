package com.velvidor.android.ui.contributors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvidor.android.R;
import com.velvidor.android.util.MemberAPIUtils;
import com.velvidor.android.util.UsersAPIUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's followers first, then search results once a search runs. Tapping a row flips
 * its toggle and adds or removes that person as a member of dash mDashId.
 */
public class ContributorSearchFragment extends Fragment 
implements UsersAPIUtils.GetUsersListener, MemberAPIUtils.GotFollowersListener,
		MemberAPIUtils.GotMembersListener, MemberAPIUtils.DashMemberChangedListener {

	private static String TAG = "ContributorSearchFragment";

	// Variables
	private Context mContext;
	private int mDashId;

	// API variables
	private FollowersAdapter mFollowersAdapter;
	private MemberAPIUtils memberAPIUtils;
	private JSONArray mFollowersArray;
	private JSONArray mMembersArray = new JSONArray(); // none known until gotMembers

	// Views
	private ListView mList;

	private ContributorSearchAdapter mContributorSearchAdapter;
	private ArrayList<User> mParticipantList;


	public ContributorSearchFragment(Context c, int dashId) {
		super();

		// Initialize variables
		mContext = c;
		mDashId = dashId;

		// Get followers
		memberAPIUtils = new MemberAPIUtils();
		// Only followers are requested here. gotFollowers then requests members, so members always
		// arrive after followers.
		memberAPIUtils.getFollowersAsyncTask(c, this).execute();

		mParticipantList = new ArrayList<User>();
		// The adapter wraps mParticipantList itself, so clearing and refilling that list plus
		// notifyDataSetChanged updates the rows without a new adapter.
		mContributorSearchAdapter = new ContributorSearchAdapter(mContext, 0, mParticipantList);
	}

	/**
	 * Only the system uses this, when it restores the screen; AddContributorActivity then replaces
	 * this empty instance with one for its dash.
	 */
	public ContributorSearchFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contributors_search, 
				container, false);

		mList = (ListView) v.findViewById(R.id.search_result_list);

		// Text field search
		final EditText searchBox = (EditText) v.findViewById(R.id.user_search_edittext);
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search the user's entries provided by text
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String searchStr = searchBox.getText().toString().trim();

					// Hit up users API
					UsersAPIUtils uau = new UsersAPIUtils(ContributorSearchFragment.this);
					uau.GetGetUsersAsyncTask(mContext).execute(searchStr);
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {

				// Get checkbox from view and add/remove pair upon state
				ToggleButton checkBox = (ToggleButton) v.findViewById(R.id.contributing_checkbox);

				// Toggle checkbox and state
				checkBox.setChecked(!checkBox.isChecked());

				// if checkbox is clicked, start POST
				if (checkBox.isChecked()) {
					checkBox.setText(R.string.null_string);
					checkBox.setBackgroundResource(R.drawable.btn_green_check);
					// Start POST, assuming main content adapter is already set
					int personaId;
					// The list holds either search results or followers. The adapter attached
					// right now decides how pos maps to a persona.
					if (mList.getAdapter() == mContributorSearchAdapter)
						personaId = mContributorSearchAdapter.getPersonaId(pos);
					else {
						personaId = mFollowersAdapter.getPersonaId(pos);
					}
					MemberAPIUtils mau = new MemberAPIUtils();
					mau.getAddContributorAsyncTask(mContext, ContributorSearchFragment.this, mDashId).execute(personaId);
				} else { // else start DELETE
					checkBox.setText(R.string.null_string);
					checkBox.setBackgroundResource(R.drawable.btn_green_uncheck);
					int partId;
					// DELETE takes the membership (participant) id, not the persona id used for
					// POST.
					if (mList.getAdapter() == mContributorSearchAdapter)
						partId = mContributorSearchAdapter.getParticipantId(pos);
					else
						partId = mFollowersAdapter.getParticipantId(pos);

					MemberAPIUtils mau = new MemberAPIUtils();
					mau.getDeleteContributorAsyncTask(mContext, ContributorSearchFragment.this).execute(partId);
				}
			}

		});

		return v;
	}


	public void launchNoUserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.text_no_users_found)
		.setCancelable(true)
		.setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Rebuilds the results from the search response. Then users already in mMembersArray are
	 * marked as contributing, with the member's "id" as participantId. A user entry missing
	 * displayName or personaId is skipped, and the others are kept.
	 */
	private void createParticipantArray(JSONArray userJSONArray) {

		// Remove anything that existed before
		mParticipantList.clear();

		// Loop through each user and parse user name and personaId
		for (int i = 0; i < userJSONArray.length(); i++) {
			try {
				JSONObject userObj = userJSONArray.getJSONObject(i);
				String displayName = userObj.getString("displayName");
				int personaId = userObj.getInt("personaId");

				mParticipantList.add(new User(personaId, displayName)); // Add user to array
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Loop through each member and parse user personaId
		for (int i = 0; i < mMembersArray.length(); i++) {
			try {
				JSONObject contributorObj = mMembersArray.getJSONObject(i);
				int personaId = contributorObj.getInt("personaId");
				int contributorId = contributorObj.getInt("id");

				// Loop through mParticipantList and see if one of the users is a contributor. If so, update contributor status
				for (User user : mParticipantList) {
					// There is no break, so every listed user with this persona id is marked.
					if (user.personaId == personaId) {
						user.contributing = true;
						user.participantId = contributorId;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// At the very end, set adapter
		mContributorSearchAdapter.notifyDataSetChanged();
		// Attaching this adapter replaces the followers view with the search results.
		mList.setAdapter(mContributorSearchAdapter);
	}


	public class User {
		public int personaId;
		public boolean contributing;
		public String name;
		public int participantId;

		public User(int personaId, String name) {
			this.personaId = personaId;
			this.name = name;
			this.contributing = false;
		}
	}

	@Override
	public void gotUsers(String result) {
		// A null or blank response clears the previous results before the dialog is shown.
		if (result == null || result.trim().length() == 0) {
			mParticipantList.clear();
			mContributorSearchAdapter.notifyDataSetChanged();
			launchNoUserDialog();
		} else {
			try {
				JSONObject userObj = new JSONObject(result);
				Log.d(TAG, userObj.toString());
				JSONArray userArray = userObj.getJSONArray("result");
				createParticipantArray(userArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void gotFollowers(JSONArray array) {
		// Kept until the members arrive, because FollowersAdapter needs both arrays.
		mFollowersArray = array;

		// Get members to set followers who are current members as "chosen"
		memberAPIUtils.getMembersAsyncTask(mContext, this, mDashId).execute();
	}

	@Override
	public void gotMembers(JSONArray array) {
		mMembersArray = array;

		// Initialize adapter
		mFollowersAdapter = new FollowersAdapter(getActivity(), 
				mFollowersArray, mMembersArray);
		mList.setAdapter(mFollowersAdapter);
	}

	@Override
	public void dashMemberChanged() {
		// After an add or delete, only members are fetched again. gotMembers then builds a new
		// FollowersAdapter, so the list switches back to followers.
		memberAPIUtils.getMembersAsyncTask(mContext, this, mDashId).execute();
	}

}
