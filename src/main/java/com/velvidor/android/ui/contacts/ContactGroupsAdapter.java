/*
 * Builds one row per ContactGroup showing the group name with its member count. A checkmark
 * appears only on rows whose group id equals mCurrentGroupId.
 */
package com.velvidor.android.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.model.ContactGroup;

import java.util.ArrayList;

public class ContactGroupsAdapter extends ArrayAdapter<ContactGroup>
{
	private ArrayList<ContactGroup> groupList;
	private Context mContext;
	/**
	 * Holds 0 until setCurrentGroupId is called, so before then only a group with id 0 is marked.
	 */
	private int mCurrentGroupId;
	private static final String TAG = ContactGroupsAdapter.class.getSimpleName();
		
	public ContactGroupsAdapter(Context context, int textViewResourceId,
			ArrayList<ContactGroup> groups) {
		super(context, textViewResourceId, groups);
		mContext = context;
		groupList = groups;
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	public void setCurrentGroupId(int groupId)
	{
		// Only rows built after this call show the new mark; rows already on screen keep theirs
		// until they are redrawn.
		mCurrentGroupId = groupId;
	}
	
	@Override
	public ContactGroup getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Each call inflates a new row and ignores convertView, and the checkmark's visibility is
		// then set in both branches.
		View row = inflater.inflate(R.layout.list_item_contact_group, null);
				
		ContactGroup group = groupList.get(position);
		
		String name = group.getGroupName();
		int count = group.getContactCount();
		int groupId = group.getGroupId();
		
		ImageView imageCheckmark = (ImageView) row.findViewById(R.id.image_icon_checkmark);

        if (groupId == mCurrentGroupId)
        {
        	imageCheckmark.setVisibility(View.VISIBLE);
        }
        else
        {
        	imageCheckmark.setVisibility(View.GONE);
        }
		
		TextView textName = (TextView) row.findViewById(R.id.text_group_name);
		
		// A group named Family with 3 contacts shows as "Family (3)".
		textName.setText(name + " (" + count + ")");
		
		return row;
		
	}
}
