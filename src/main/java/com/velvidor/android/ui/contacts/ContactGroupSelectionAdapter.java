/*
 * Builds one row per ContactGroup for the selection list, showing the group name and a green check
 * when the contact belongs to that group. It keeps the same ArrayList the fragment passes in, so
 * flags the fragment changes show up the next time a row is drawn.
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

public class ContactGroupSelectionAdapter extends ArrayAdapter<ContactGroup>
{
	private ArrayList<ContactGroup> groupList;
	private Context mContext;
	private static final String TAG = ContactGroupSelectionAdapter.class.getSimpleName();
		
	public ContactGroupSelectionAdapter(Context context, int textViewResourceId,
			ArrayList<ContactGroup> groups) {
		super(context, textViewResourceId, groups);
		mContext = context;
		groupList = groups;
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public ContactGroup getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the fragment resolves clicks by position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A fresh row is inflated on every call and convertView is ignored. Each row starts from
		// the layout's default image, and only groups flagged as added switch to the check.
		View row = inflater.inflate(R.layout.list_item_contact_group_selection, null);
				
		ContactGroup group = groupList.get(position);
		
		String name = group.getGroupName();
		
		TextView textName = (TextView) row.findViewById(R.id.text_group_name);
		
		textName.setText(name);
		
		ImageView buttonCheck = (ImageView) row.findViewById(R.id.image_btn_green_uncheck);
		
		if (group.getIsContactAdded())
		{
			buttonCheck.setImageResource(R.drawable.btn_green_check);
		}
		
		return row;
		
	}
}
