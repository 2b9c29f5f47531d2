/*
 * Supplies a view pager with one fragment per row of a cursor. The row's item type picks a text,
 * image or video fragment, and every fragment gets the privacy flags and participation given to
 * the constructor. Pages are built on demand from the current cursor position. setCursor swaps the
 * rows and makes the pager recount them.
 */
package com.velvidor.android.ui.dashitems;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class DashItemsPagerAdapter extends FragmentStatePagerAdapter {
	
	private Cursor mCursor;
	private int mPrivacyFlags;
	private String mMyParticipation;

	public DashItemsPagerAdapter(Context context, FragmentManager fm, 
			Cursor cursor, int privacyFlags, String myParticipation) {
		super(fm);
		mPrivacyFlags = privacyFlags;
		mMyParticipation = myParticipation;
		mCursor = cursor;
	}

	@Override
	public Fragment getItem(int position) {
		// The cursor is shared across calls, so it is moved to the requested row before any column
		// is read.
		mCursor.moveToPosition(position);
		String itemType = mCursor.getString(DashDetailsFragment.DashItemsQuery.ITEM_TYPE);
		int dashItemId = mCursor.getInt(DashDetailsFragment.DashItemsQuery.DASH_ITEM_ID);
		String dashItemDesc = mCursor.getString(DashDetailsFragment.DashItemsQuery.DESCRIPTION);
		// Only "textItem" and "imageItem" are matched exactly; any other type string, including an
		// unknown one, yields a video fragment.
		return itemType.equals("textItem") ? 
				DashItemTextFragment.newInstance(dashItemId, mPrivacyFlags, mMyParticipation) : 
			(itemType.equals("imageItem") ? 
					DashItemImageFragment.newInstance(dashItemId, dashItemDesc, mPrivacyFlags, mMyParticipation) :
					DashItemVideoFragment.newInstance(dashItemId, dashItemDesc, mPrivacyFlags, mMyParticipation));		
	}

	@Override
	public int getCount() {
	    return mCursor.getCount();
	}
	
	/**
	 * notifyDataSetChanged makes the pager call getCount again, so the page count follows the new
	 * cursor's row count.
	 */
	public void setCursor(Cursor cursor) {
        mCursor = cursor;
        this.notifyDataSetChanged();
    }

}
