package com.velvidor.android.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.model.ContactGroup;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.ui.dashlist.DashesInterface;
import com.velvidor.android.util.ContactsAPIUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists contact groups, always with a synthetic "All Contacts" row first. Group JSON arrives
 * asynchronously through gotGroups.
 */
public class ContactGroupsFragment extends ListFragment implements
		ContactsAPIUtils.GetContactGroupsListener {
	private static final String TAG = "ContactGroupsFragment";
	private static final String ALL_CONTACTS = "All Contacts";
	private ImageButton mButtonBottomMenu;
	private TitleBar mTitleBar;
	private ContactGroupsAdapter mAdapter;
	private int mAllContactsCount;
	private int mCurrentGroupId;
	
	private DashesInterface mDashesInterfaceListener;
	private ArrayList<ContactGroup> mGroupList;

	private Context mContext;
	
    /**
     * Host activity callback, notified when a group is selected.
     */
    private GroupContactClick mGroupContactClick;
	
	/**
	 * Opens the "Create Group" screen when "Create Group" is clicked.
	 */
    View.OnClickListener onCreateGroupListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, AddGroupActivity.class);
			// This request code is the one onActivityResult checks to reload the groups after a
			// group is created.
			startActivityForResult(intent, RequestTokens.REQUEST_ADD_CONTACT_GROUP);
		}
	};
	
	public ContactGroupsFragment(Context context) {
		super();
		mContext = context;
	}

	public ContactGroupsFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGroupList = new ArrayList<ContactGroup>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_groups_list, container, false);
        
		TextView textCreateGroup = (TextView) view.findViewById(R.id.text_create_group);
		ImageView imageCreateGroup = (ImageView) view.findViewById(R.id.image_create_group);
		textCreateGroup.setOnClickListener(onCreateGroupListener);
		imageCreateGroup.setOnClickListener(onCreateGroupListener);

        return view;
    }
	
	@Override
	public void onResume() {
		// Reset the bottom menu
		mDashesInterfaceListener.resumeFragment(this);	

		super.onResume();
	}
	
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement both GroupContactClick and DashesInterface. onResume
        // depends on mDashesInterfaceListener being set here.
        try {
            mGroupContactClick = (GroupContactClick) activity;
            mDashesInterfaceListener = (DashesInterface) activity;
            mContext = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GroupContactClick.");
        }
        super.onAttach(activity);
    }
    
	public ImageButton getBottomMenu() {
		return mButtonBottomMenu;
	}

	public void setBottomMenu(ImageButton bottomMenu) {
		mButtonBottomMenu = bottomMenu;
	}
	
	public TitleBar getTitleBar() {
		return mTitleBar;
	}

	public void setTitleBar(TitleBar titleBar) {
		mTitleBar = titleBar;
	}

	/**
	 * Starts an asynchronous fetch. The list is rebuilt later, when gotGroups runs.
	 */
	public void getGroups()
	{
		ContactsAPIUtils contactsUtils = new ContactsAPIUtils();
		contactsUtils.GetContactGroupsAsyncTask(mContext, this).execute();
	}

	/**
	 * Must be set before gotGroups runs, because the "All Contacts" row takes this count only when
	 * the response is parsed.
	 */
	public void setAllContactsCount(int count) {
		mAllContactsCount = count;	
	}
	
	/**
	 * Passed to the adapter only when gotGroups builds a new one, so a later change has no effect
	 * until the next fetch.
	 */
	public void setCurrentGroupId(int groupId) {
		mCurrentGroupId = groupId;
	}
	
	@Override
	public void gotGroups(String jsonResult) {
		if (jsonResult == null)
		{
			// No groups returned; the list keeps only the "All Contacts" row
			mGroupList.clear();
			mGroupList.add(new ContactGroup(0, 0, mAllContactsCount, ALL_CONTACTS, false));
			mAdapter = new ContactGroupsAdapter(mContext, 0, mGroupList);
			mAdapter.setCurrentGroupId(mCurrentGroupId);
			setListAdapter(mAdapter);
		}
		else
		{
	        try {
				// Create a JSONObject so we can parse it.
				JSONObject groupObj = new JSONObject(jsonResult);
				Log.d(TAG, groupObj.toString());
				JSONArray groupArray = groupObj.getJSONArray("result");
				mGroupList.clear();
				
				// Prepend a synthetic "All Contacts" group that selects every contact.
				ContactGroup allContactsGroup = new ContactGroup(0, 0, mAllContactsCount, ALL_CONTACTS, false);			
				// "All Contacts" sits at index 0 with group id 0. Clicking it calls
				// onGroupContactClick(0, "All Contacts"), which ContactsListFragment.getContacts
				// treats as all contacts.
				mGroupList.add(allContactsGroup);

			    for (int i = 0; i < groupArray.length(); i++ )
			    {
			    	// A group missing any of the read keys is skipped, and the remaining groups
			    	// still load.
			    	try {
						JSONObject groupJsonObj = groupArray.getJSONObject(i);
						// Format into the object
						int groupId = groupJsonObj.getInt(Tags.GROUP_ID);
						int ownerPersonaId = groupJsonObj.getInt(Tags.OWNER_PERSONA_ID);
						int contactCount = groupJsonObj.getInt(Tags.CONTACT_COUNT);
						String groupName = groupJsonObj.getString(Tags.GROUP_NAME);
						boolean isSystemDefined = groupJsonObj.getBoolean(Tags.IS_SYSTEM_DEFINED);
						
						ContactGroup contactGroup = new ContactGroup(groupId, ownerPersonaId, contactCount, groupName, isSystemDefined);
						mGroupList.add(contactGroup);
			    	} catch (JSONException e) {
						e.printStackTrace();
					}
			    }

			    mAdapter = new ContactGroupsAdapter(mContext, 0, mGroupList);
		    	mAdapter.setCurrentGroupId(mCurrentGroupId);
		    	setListAdapter(mAdapter);
		    	
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);		
        // The position indexes mGroupList directly. This holds because the adapter wraps the same
        // list, which includes the "All Contacts" row at 0.
        ContactGroup contactGroup = mGroupList.get(position);
        mGroupContactClick.onGroupContactClick(contactGroup.getGroupId(), contactGroup.getGroupName());

	}
	
	// -----------------------------------------------------------------------
	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface GroupContactClick {
	    /**
	     * Callback for when an item has been selected.
	     */
	    public void onGroupContactClick(int id, String name);
	}

	// -----------------------------------------------------------------------
	
	/**
	 * Keys of the group objects in the JSON response.
	 */
	private interface Tags {
		String GROUP_ID = "id";
		String OWNER_PERSONA_ID = "ownerPersonaId";
		String CONTACT_COUNT = "contactCount";
		String CREATED_DATE = "createdDate";
		String GROUP_NAME = "name";
		String IS_SYSTEM_DEFINED = "isSystemDefined";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reload the groups after a group was created.
		if (resultCode == Activity.RESULT_OK)
		{
			// Only a RESULT_OK result for the add-group request reloads the groups. A cancelled create leaves
			// the list as it is.
			switch (requestCode)
			{
			case RequestTokens.REQUEST_ADD_CONTACT_GROUP:
				getGroups();
				break;
			}
			
		}
		
	}
}
