/*
 * An ArrayAdapter over ContributorSearchFragment.User that exposes each row's persona and
 * participant ids by position. It draws a new contributor_row for every call, showing the user's
 * name and, for contributing users, a checked green toggle.
 */
package com.velvidor.android.ui.contributors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvidor.android.R;

import java.util.List;

/**
 * One contributor_row per user found by a search. A row's toggle is checked when that user
 * already contributes to the dash.
 */
public class ContributorSearchAdapter extends ArrayAdapter<ContributorSearchFragment.User> {

	public ContributorSearchAdapter(Context context, int resource, List<ContributorSearchFragment.User> users) {
		super(context, resource, users);
	}

	public int getPersonaId(int pos) {
		// Both getters expect pos within the list; getItem throws otherwise.
		return getItem(pos).personaId;
	}

	public int getParticipantId(int pos) {
		return getItem(pos).participantId;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The passed-in view is not reused; a new row is inflated each time, so a checked toggle
		// never carries over to a row for a non-contributor.
		convertView = inflater.inflate(R.layout.contributor_row, null);

		ContributorSearchFragment.User user = getItem(pos);

		TextView nameTextView = (TextView) convertView.findViewById(R.id.follower_name);
		nameTextView.setText(user.name);

		// Non-contributors keep the layout's default toggle state and look.
		if (user.contributing) {
			ToggleButton checkBox = (ToggleButton) convertView.findViewById(R.id.contributing_checkbox);
			checkBox.setChecked(true);
			checkBox.setText(R.string.null_string);
			checkBox.setBackgroundResource(R.drawable.btn_green_check);
		}

		return convertView;
	}
}
