/*
 * Lists a dash's current members and lets the user remove one by tapping a checked row. The
 * two-argument constructor stores the dash id and context and starts a member request for that
 * dash right away. A row click reads the row's toggle. If the toggle is checked, it switches the
 * toggle to the unchecked look and sends a delete request with the participant id mAdapter holds
 * for that position.
 */
package com.velvidor.android.ui.contributors;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.velvidor.android.R;
import com.velvidor.android.util.MemberAPIUtils;

import org.json.JSONArray;

public class ExistingMembersListFragment extends ListFragment {

	private static final String TAG = "ExistingMembersListFragment";

	private FollowersAdapter mAdapter;
	private int mDashId;

	// Utilities
	private MemberAPIUtils mMemberAPIUtils;
	private Context mContext;

	public ExistingMembersListFragment(int dash_id, Context c) {
		super();

		// Instantiate dash id
		mDashId = dash_id;
		mContext = c;

		// API call
		mMemberAPIUtils = new MemberAPIUtils();
		mMemberAPIUtils.getMembersAsyncTask(c, this, dash_id).execute();
	}

	/**
	 * This form leaves mDashId at 0 and the context and utility null, so no member request is
	 * made.
	 */
	public ExistingMembersListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Get checkbox from view and remove member if it is checked
		ToggleButton checkBox = (ToggleButton) v.findViewById(R.id.contributing_checkbox);

		// Only a checked row leads to a delete, and tapping an unchecked row does nothing. The
		// toggle's checked state is not changed here, only its text and background.
		if (checkBox.isChecked()) {
			checkBox.setText(R.string.null_string);
			checkBox.setBackgroundResource(R.drawable.btn_green_uncheck);
			int participantId = mAdapter.getParticipantId(position);
			mMemberAPIUtils.getDeleteContributorAsyncTask(mContext, this).execute(participantId);	
		}

	}

	public void gotParticipants() {
	}
}
