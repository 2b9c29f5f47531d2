/*
 * Shows the comment list for one dash item. onCreate reads the item id, name and description from
 * the intent extras and builds a CommentsFragment with them. It adds that fragment over the whole
 * content area and puts the name into a custom action bar title. The activity gets the fragment's
 * comment count through the setCommentsCount callback. Pressing back returns the item id to the
 * caller as an OK result.
 */
package com.velvidor.android.ui.commentlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velvidor.android.R;

public class CommentsActivity extends SherlockFragmentActivity implements CommentsFragment.setCommentsCount {

	private CommentsFragment commentsFragment;
	private int mDashItemId;
	private String mDashName;
	private String mDashItemDesc;
	private int mCommentCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No fragment is restored: the one added below is built again from the intent's extras.
		super.onCreate(null);
		// The extras are read through getExtras() with no null check, so the launching intent must
		// carry a Bundle; a missing id reads as 0.
		mDashItemId = getIntent().getExtras().getInt("com.velvidor.android.DASH_ITEM_ID");
		mDashName = getIntent().getExtras().getString("com.velvidor.android.DASH_NAME");
		mDashItemDesc = getIntent().getExtras().getString("com.velvidor.android.DASH_ITEM_DESC");

		commentsFragment = new CommentsFragment(mDashItemId, mDashName, mDashItemDesc, this);

		if (mDashName != null) {
			setTitleBarText(mDashName);
		}

		getSupportFragmentManager().beginTransaction().add(android.R.id.content, commentsFragment).commit();
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		// The caller gets back the same item id it passed in, under the same extra key.
		resultIntent.putExtra("com.velvidor.android.DASH_ITEM_ID", mDashItemId);
		setResult(RESULT_OK, resultIntent);
		super.onBackPressed();
		finish();
	}

	@Override
	public void setCommentCount(int count) {
		this.mCommentCount = count;

	}

	/**
	 * Replaces the action bar with the dash_text_titlebar layout and hides its add-contacts,
	 * groups and settings buttons, leaving only the title text; the views are looked up after
	 * setCustomView has attached that layout.
	 */
	public void setTitleBarText(String text) {
		getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.dash_text_titlebar);
		TextView textTitle = (TextView) findViewById(R.id.dash_text);
		Button buttonAddContacts = (Button) findViewById(R.id.button_add_contacts);
		buttonAddContacts.setVisibility(View.GONE);
		Button buttonGroups = (Button) findViewById(R.id.button_group);
		buttonGroups.setVisibility(View.GONE);
		Button buttonSettings = (Button) findViewById(R.id.button_settings);
		buttonSettings.setVisibility(View.GONE);
		textTitle.setText(text);

	}
}
