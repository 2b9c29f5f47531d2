/*
 * A CursorAdapter that inflates list_item_comment for each cursor row and fills two text views
 * from the persona_name and comment_text columns. Auto-requery is off, so the list only changes
 * when a new cursor is swapped in.
 */
package com.velvidor.android.ui.commentlist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvidor.android.R;

/**
 * One list_item_comment per comment row of the cursor, showing its author and text.
 */
public class CommentsCursorAdapter extends CursorAdapter {

	public CommentsCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.list_item_comment, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView username = (TextView) view.findViewById(R.id.text_user_name);
		// Columns are looked up by name on every bind. A cursor lacking either column gives index
		// -1, and reading it fails.
		username.setText(cursor.getString(cursor.getColumnIndex("persona_name")));
		TextView commentText = (TextView) view.findViewById(R.id.text_comment);
		commentText.setText(cursor.getString(cursor.getColumnIndex("comment_text")));
	}
}
