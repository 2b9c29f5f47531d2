/*
 * Supplies list rows for followed people, each with a toggle showing whether that person is
 * already a member of the dash. The constructor parses a follower array into followerList and a
 * member array into contributorArray, and setMemberArray rebuilds only the member list. getView
 * matches each follower's personaId against the members and checks the toggle on a match. On a
 * match it also copies the member's id into the follower's participantId, which getParticipantId
 * then returns.
 */
package com.velvidor.android.ui.contributors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvidor.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersAdapter extends BaseAdapter {

	private static final String TAG = "PeopleSearchAdapter";

	private Context mContext;

	/**
	 * Holds one entry per follower parsed without error; row positions given to getPersonaId and
	 * getParticipantId index this list.
	 */
	private ArrayList<Participant> followerList;
	private ArrayList<Participant> contributorArray;

	public FollowersAdapter(Context context, JSONArray followerJSONArray, JSONArray memberJSONArray) {
		super();	
		mContext = context;

		followerList = new ArrayList<Participant>();
		contributorArray = new ArrayList<Participant>();

		parseFollowers(followerJSONArray);
		parseMembers(memberJSONArray);
		
		notifyDataSetChanged();
	}

	/**
	 * A follower missing displayName, personaId or followedByMeLinkId throws JSONException and is
	 * skipped, so later rows shift one position relative to the JSON array. participantId starts
	 * as the follow link id.
	 */
	private void parseFollowers(JSONArray followerJSONArray) {
		// Parse and set followers in array
		for (int i = 0; i < followerJSONArray.length(); i++) {
			try {
				JSONObject followerObj = followerJSONArray.getJSONObject(i);
				String displayName = followerObj.getString("displayName");
				int personaId = followerObj.getInt("personaId");
				int participantId = followerObj.getInt("followedByMeLinkId");
				followerList.add(new Participant(
						participantId, personaId, displayName));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends to contributorArray without clearing it, which is why setMemberArray builds a new
	 * list before calling this.
	 */
	private void parseMembers(JSONArray contributorJSONArray) {
		for (int j = 0; j < contributorJSONArray.length(); j++) {
			try {
				JSONObject contributorObj = contributorJSONArray.getJSONObject(j);
				int personaId = contributorObj.getInt("personaId");
				int contributorId = contributorObj.getInt("id");
				contributorArray.add(new Participant(
						contributorId, personaId));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {
		return followerList.size();
	}

	@Override
	public Object getItem(int pos) {
		return followerList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	public int getPersonaId(int pos) {
		return followerList.get(pos).personaId;
	}

	/**
	 * Returns the member id only after getView has drawn this row as a member; otherwise it is the
	 * follow link id from parsing.
	 */
	public int getParticipantId(int index) {
		return followerList.get(index).participantId;
	}

	/**
	 * Notifying redraws the rows so the checkmarks follow the new membership. A follower no longer
	 * in the list keeps the participantId that getView last copied into it.
	 */
	public void setMemberArray(JSONArray jArray) {
		contributorArray = new ArrayList<Participant>();
		parseMembers(jArray);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// A fresh row is inflated on every call and convertView is ignored, so an unmatched row
		// shows the layout's default toggle.
		convertView = inflater.inflate(R.layout.contributor_row, null);

		String name = followerList.get(pos).name;

		TextView nameTextView = (TextView) convertView.findViewById(R.id.follower_name);
		nameTextView.setText(name);

		// Add checkmark if name is a member of this dash
		int id = followerList.get(pos).personaId;

		// This is a linear scan for each row. With 20 followers and 5 members, a full redraw makes
		// 100 comparisons, and the first matching member wins.
		for (Participant contributor : contributorArray) {
			if (contributor.personaId == id) { // Add checkmark
				ToggleButton checkBox = (ToggleButton) convertView.findViewById(R.id.contributing_checkbox);
				checkBox.setChecked(true);
				checkBox.setText(R.string.null_string);
				checkBox.setBackgroundResource(R.drawable.btn_green_check);

				// Set participant id so we know which one to delete
				followerList.get(pos).participantId = contributor.participantId;
				break;
			}
		}

		return convertView;
	}

	/**
	 * Followers use the three-argument constructor, and members use the two-argument one, which
	 * leaves name null.
	 */
	public class Participant {
		public int participantId;
		public int personaId;
		public String name;

		public Participant(int participantId, int personaId, String name) {
			this.participantId = participantId;
			this.personaId = personaId;
			this.name = name;
		}

		public Participant(int participantId, int personaId) {
			this.participantId = participantId;
			this.personaId = personaId;
		}
	}

}
