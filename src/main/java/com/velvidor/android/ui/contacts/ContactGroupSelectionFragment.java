/*
 * Lets the user choose which contact groups one contact belongs to, and holds every change locally
 * until Done sends it. The contact's current groups come from the JSON array given to
 * setContactGroupList and are parsed in onCreate. The full group list arrives through
 * getContactGroups and gotGroups, which mark each group's membership and rebuild the adapter. Each
 * tap toggles a flag and records the change in mAddedGroups or mRemovedGroups, where an add and a
 * remove of the same group cancel out. Done sends both id lists with mPersonaId in one request.
 */
package com.velvidor.android.ui.contacts;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.velvidor.android.R;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.model.ContactGroup;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.ui.dashlist.DashesInterface;
import com.velvidor.android.util.CommonUtils;
import com.velvidor.android.util.ContactsAPIUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ContactGroupSelectionFragment extends ListFragment implements ContactsAPIUtils.GetContactGroupsListener, ContactsAPIUtils.ChangeContactGroupsListener
{
	
	private ImageButton mButtonBottomMenu;
	private TitleBar mTitleBar;
	/**
	 * All groups from the server, shared with the adapter and rebuilt with new objects on each
	 * gotGroups.
	 */
	private ArrayList<ContactGroup> mGroupList;
	/**
	 * The groups the contact belonged to when the fragment was created, parsed from
	 * mJSONGroupList.
	 */
	private ArrayList<ContactGroup> mContactGroupsList;
	/**
	 * Changes not yet sent. Adding a group first cancels a matching entry in mRemovedGroups, and
	 * removing one first cancels a matching entry in mAddedGroups.
	 */
	private ArrayList<ContactGroup> mAddedGroups;
	private ArrayList<ContactGroup> mRemovedGroups;
	private int mPersonaId;
	private JSONArray mJSONGroupList;
	private Context mContext;
	private static final String TAG = "ContactGroupsFragment";
	private ContactGroupSelectionAdapter mAdapter;
	private OnGroupSelectionComplete mGroupSelectionCompleteListener;
	private DashesInterface mDashesInterfaceListener;
	
	public ContactGroupSelectionFragment(final Context context)
	{	
		this.mContext = context;
	}
	
	public ContactGroupSelectionFragment()
	{
	}
	
	@Override
	public void onResume()
	{
		mDashesInterfaceListener.resumeFragment(this);
		super.onResume();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // The lists must exist before getCurrentContactGroups, which does nothing if
        // mContactGroupsList is null. That parse reads mJSONGroupList, so setContactGroupList must
        // be called before onCreate, or the contact starts with no current groups.
        mGroupList = new ArrayList<ContactGroup>();
        mContactGroupsList = new ArrayList<ContactGroup>();
        mAddedGroups = new ArrayList<ContactGroup>();
        mRemovedGroups = new ArrayList<ContactGroup>();

        // Getting the contact groups associates with this contact
        getCurrentContactGroups();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
			View view = inflater.inflate(R.layout.fragment_contact_groups_list, container, false);
    		    		
    		TextView textCreateGroup = (TextView) view.findViewById(R.id.text_create_group);
    		
    		ImageView imageCreateGroup = (ImageView) view.findViewById(R.id.image_create_group);

    		textCreateGroup.setOnClickListener(onCreateGroupListener);
    		imageCreateGroup.setOnClickListener(onCreateGroupListener);
            
    		return view;
    }
	
	
	View.OnClickListener onCreateGroupListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{	
			Intent createGroup = new Intent(mContext, AddGroupActivity.class);
			// This request code is matched in onActivityResult, so the list reloads only after a
			// group was actually created.
			startActivityForResult(createGroup, RequestTokens.REQUEST_ADD_CONTACT_GROUP);
		}
	};
	
	@Override
	public void onAttach(Activity activity) 
	{
		try
		{
			// Both casts must succeed or attach fails with a ClassCastException. mContext is
			// replaced by the activity, so later Intents, tasks and toasts use it.
			mDashesInterfaceListener = (DashesInterface) activity;
			mGroupSelectionCompleteListener = (OnGroupSelectionComplete) activity;
			mContext = activity;
		}
        catch (ClassCastException e)
        {
        	throw new ClassCastException(activity.toString()
                    + " must implement OnGroupSelectionComplete.");
        }
		super.onAttach(activity);
	}
	
	public ImageButton getBottomMenu() {
		return mButtonBottomMenu;
	}

	public void setBottomMenu(ImageButton mBottomMenu) {
		this.mButtonBottomMenu = mBottomMenu;
	}
	
	public TitleBar getTitleBar() {
		return mTitleBar;
	}

	public void setTitleBar(TitleBar mTitleBar) {
		this.mTitleBar = mTitleBar;
	}
	
	/**
	 * Read only when Done sends the change request, so it must be set before then.
	 */
	public void setPersonaId(int mPersonaId) {
		this.mPersonaId = mPersonaId;
	}
	
	public void setContactGroupList(JSONArray mJSONGroupList) {
		this.mJSONGroupList = mJSONGroupList;
	}
	
    /**
     * The only path that fills mGroupList, because the task's result comes back through gotGroups.
     * In this class it runs only after a group is created, so the first load has to be started by
     * the caller.
     */
    public void getContactGroups()
    {
    	ContactsAPIUtils api = new ContactsAPIUtils();
    	api.GetContactGroupsAsyncTask(mContext, this).execute();
    }

	@Override
	public void gotGroups(String result) 
	{
		// A null result only empties the list; displayContactGroupsSelected is not called.
		if (result == null) {
			mGroupList.clear();
		} else {
			try {
				

				if (mGroupList != null) {
					mGroupList.clear();
				}

				// Expects an object whose "result" array holds groups with id, ownerPersonaId,
				// contactCount, name and isSystemDefined. If the body or that array fails to
				// parse, the outer catch leaves the list cleared and the adapter unchanged.
				JSONObject groupObj = new JSONObject(result);

				Log.d(TAG, groupObj.toString());

				JSONArray groupArray = groupObj.getJSONArray("result");

				for (int i = 0; i < groupArray.length(); i++) {
					JSONObject group;
					// A bad entry is logged and skipped, so the other groups still load.
					try {
						group = groupArray.getJSONObject(i);

						int groupId = group.getInt(Tags.GROUP_ID);
						int ownerPersonaId = group.getInt(Tags.OWNER_PERSONA_ID);
						int contactCount = group.getInt(Tags.CONTACT_COUNT);
						String name = group.getString(Tags.GROUP_NAME);
						boolean isSystemDefined = group
								.getBoolean(Tags.IS_SYSTEM_DEFINED);

						mGroupList.add(new ContactGroup(groupId, ownerPersonaId, contactCount,
								name, isSystemDefined));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				displayContactGroupsSelected();
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void updatedGroups(String result) 
	{

	}
	
	private interface Tags
	{
		static final String GROUP_ID = "id";
		static final String OWNER_PERSONA_ID = "ownerPersonaId";
		static final String GROUP_NAME = "name";
		static final String CONTACT_COUNT = "contactCount";
		static final String CREATED_DATE = "createdDate";
		static final String IS_SYSTEM_DEFINED = "isSystemDefined";
	}
	
	private void getCurrentContactGroups() 
	{
		if (mContactGroupsList != null) {
			mContactGroupsList.clear();
			if (mJSONGroupList != null) {
				for (int i = 0; i < mJSONGroupList.length(); i++) {
					JSONObject group;
					try {
						group = mJSONGroupList.getJSONObject(i);

						int groupId = group.getInt(Tags.GROUP_ID);
						String name = group.getString(Tags.GROUP_NAME);
						// Only the id of these entries is read later, when
						// displayContactGroupsSelected matches groups.
						mContactGroupsList
								.add(new ContactGroup(groupId, 0, 0, name, false));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void displayContactGroupsSelected() 
	{	
		// Marks each fetched group in three passes, and their order matters. Current membership
		// sets the flag, pending adds set it, and pending removals clear it last. Example: group 5
		// is a current group and is also in mRemovedGroups, so it ends up unchecked after a
		// reload.
		if (!mGroupList.isEmpty()) {
			for (int i = 0; i < mGroupList.size(); i++) {
				for (int j = 0; j < mContactGroupsList.size(); j++) {
					if (mGroupList.get(i).getGroupId() == mContactGroupsList
							.get(j).getGroupId()) {
						mGroupList.get(i).setIsContactAdded(true);
					}
				}
				// Taps not yet sent with Done still count, also after the list is reloaded.
				for (int j = 0; j < mAddedGroups.size(); j++) {
					if (mGroupList.get(i).getGroupId() == mAddedGroups.get(j).getGroupId()) {
						mGroupList.get(i).setIsContactAdded(true);
					}
				}
				for (int j = 0; j < mRemovedGroups.size(); j++) {
					if (mGroupList.get(i).getGroupId() == mRemovedGroups.get(j).getGroupId()) {
						mGroupList.get(i).setIsContactAdded(false);
					}
				}
			}
		}

		// A new adapter over mGroupList is set on every call, so the list redraws with the updated
		// flags.
		this.mAdapter = new ContactGroupSelectionAdapter(mContext, 0, mGroupList);
		this.setListAdapter(mAdapter);
	}
	
	/**
	 * Undoes a pending add of the same group if one exists; only otherwise is the group queued for
	 * removal. Example: group 7 starts checked. One tap puts 7 in mRemovedGroups. A second tap
	 * lets addContactToGroup find 7 there and drop it, so Done sees no change.
	 */
	private void removeContactFromGroup(ContactGroup group) 
	{
		boolean softAdded = false;
		for (int i = 0; i < mAddedGroups.size(); i++) {
			if (mAddedGroups.get(i).getGroupId() == group.getGroupId()) {
				mAddedGroups.remove(i);
				softAdded = true;
			}
		}
		if (!softAdded) {
			mRemovedGroups.add(group);
		}
	}

	/**
	 * Works the same way as removeContactFromGroup: it cancels a pending removal of the group,
	 * otherwise it queues an add.
	 */
	private void addContactToGroup(ContactGroup group) 
	{
		boolean softRemoved = false;
		for (int i = 0; i < mRemovedGroups.size(); i++) {
			if (mRemovedGroups.get(i).getGroupId() == group.getGroupId()) {
				mRemovedGroups.remove(i);
				softRemoved = true;
			}
		}
		if (!softRemoved) {
			mAddedGroups.add(group);
		}
	}
	
	private JSONArray makeGroupIdArray(ArrayList<ContactGroup> group) 
	{
		// Collects only the ids, in list order. Groups 3 and 9 give [3,9], and an empty list gives
		// [].
		JSONArray groupIds = new JSONArray();
		for (int i = 0; i < group.size(); i++) {
			groupIds.put(group.get(i).getGroupId());
		}
		return groupIds;
	}
	
	private void DisplayNoChanges() 
	{
		CommonUtils.displayToast(mContext, getString(R.string.text_no_changes), Toast.LENGTH_LONG);
	}
	
	public interface OnGroupSelectionComplete
	{
		public void groupSelectionCompleted();
	}
	
    public View.OnClickListener onDoneClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sends one request only if something is pending; otherwise a toast says there are no
			// changes. In both cases groupSelectionCompleted is called right after the task
			// starts, not when updatedGroups answers.
			if (mAddedGroups.size() > 0 || mRemovedGroups.size() > 0)
			{
				JSONArray addedGroupIds = makeGroupIdArray(mAddedGroups);
				JSONArray removedGroupIds = makeGroupIdArray(mRemovedGroups);
				ContactsAPIUtils api = new ContactsAPIUtils();
				api.ChangeContactGroupsAsyncTask(mContext, ContactGroupSelectionFragment.this, mPersonaId, addedGroupIds, removedGroupIds).execute();
			}
			else
			{
				DisplayNoChanges();
			}
			mGroupSelectionCompleteListener.groupSelectionCompleted();
		}
	};
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
        ImageView buttonCheck = (ImageView) v.findViewById(R.id.image_btn_green_uncheck);
		// Toggle the contact's membership in the tapped group.
		ContactGroup group = mGroupList.get(position);

        // The flag and the pending lists change together, so a later reload through
        // displayContactGroupsSelected shows the same checks the user tapped.
        if (group.getIsContactAdded())
        {
            buttonCheck.setImageResource(R.drawable.btn_green_uncheck);
            removeContactFromGroup(group);
            group.setIsContactAdded(false);
        }
        else
        {
            buttonCheck.setImageResource(R.drawable.btn_green_check);
            addContactToGroup(group);
            group.setIsContactAdded(true);
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		  // Only RESULT_OK with the add-group request code reloads the groups. AddGroupActivity
		  // sends it only after a non-empty server reply, so a cancelled or failed create leaves
		  // the list as it is.
		  if (resultCode == Activity.RESULT_OK)
		  {
			  switch(requestCode)  
			  {
			  case RequestTokens.REQUEST_ADD_CONTACT_GROUP:			   
				  getContactGroups(); 
				  break;			     
			  }
		  }
	}
}
