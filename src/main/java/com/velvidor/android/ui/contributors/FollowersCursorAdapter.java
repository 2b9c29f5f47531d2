/*
 * A CursorAdapter that inflates contributor_row for each cursor row and shows its dash_name column
 * in the follower_name view. autoRequery is passed straight to the base class.
 */
package com.velvidor.android.ui.contributors;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvidor.android.R;

/**
 * One contributor_row per row of FollowersFragment's cursor, showing its name column.
 */
public class FollowersCursorAdapter extends CursorAdapter {

	public FollowersCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
		super(context, cursor, autoRequery);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.contributor_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView name = (TextView) view.findViewById(R.id.follower_name);
		// The cursor must include dash_name; otherwise getColumnIndex gives -1 and reading it
		// fails.
		name.setText(cursor.getString(cursor.getColumnIndex("dash_name")));
	}
}
