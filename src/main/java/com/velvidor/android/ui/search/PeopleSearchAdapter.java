/*
 * Lists PeopleSearchListFragment.Person results as rows showing a name and a follow button. The
 * button's look depends on whether followedByMeLinkId is -1. A click passes the position, the
 * follow state, the link id and the persona id to followPerson on the SearchActivity context, and
 * setFollowedByMeLinkId lets that side store a new link id for a row.
 */
package com.velvidor.android.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvidor.android.R;

import java.util.ArrayList;

public class PeopleSearchAdapter extends ArrayAdapter<PeopleSearchListFragment.Person>{

	private static final String TAG = "PeopleSearchAdapter";
	private ArrayList<PeopleSearchListFragment.Person> personList;
	private Context mContext;

	public PeopleSearchAdapter(Context context, int textViewResourceId,
			ArrayList<PeopleSearchListFragment.Person> people) {
		super(context, textViewResourceId, people);
		mContext = context;
		this.personList = people;
	}
	
	public int getCount(){
		return this.personList.size();
	}
	public PeopleSearchListFragment.Person getItem(int i) {
		return this.personList.get(i);
	}

	public long getItemId(int i) {
		return 0;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on each call, so the default not-followed button look never
		// needs resetting.
		View row = inflater.inflate(R.layout.person_row, null);
		
		String displayName = personList.get(position).displayName;
		TextView nameTextView = (TextView) row.findViewById(R.id.follower_name);
		nameTextView.setText(displayName);
		
		Button buttonFollowing = (Button)row.findViewById(R.id.button_person_follow);
		final int followedByMeLinkId = personList.get(position).followedByMeLinkId;
		final int personaId = personList.get(position).personaId;
		// -1 means not followed; any other id, such as 42, gives the blue button with the
		// added-person text.
		final boolean followingPerson = followedByMeLinkId == -1 ? false : true;
		if(followingPerson){
			buttonFollowing.setBackgroundResource(R.drawable.btn_blue_rounded);
			buttonFollowing.setText(R.string.text_added_person);
		}
		
		// The listener captures the values from bind time and casts mContext to SearchActivity,
		// which throws ClassCastException for any other context.
		buttonFollowing.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {				
				((SearchActivity) mContext).followPerson(position, followingPerson, followedByMeLinkId, personaId);
			}
		});
		
		return row;
	}
	
	/**
	 * Changes the Person in place; the row shows the new state only after the list redraws and
	 * getView runs again.
	 */
	public void setFollowedByMeLinkId(int position, int followedByMeLinkId){
		getItem(position).followedByMeLinkId = followedByMeLinkId;
	}
}
