package com.velvidor.android.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.aviary.android.feather.widget.SwipeView;
import com.velvidor.android.R;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.ui.dashlist.DashesInterface;
import com.velvidor.android.util.ContactsAPIUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the contacts of one group with the title "<group> (<count>)". When all contacts are shown,
 * it also reports the total to the host.
 */
public class ContactsListFragment extends ListFragment implements ContactsAPIUtils.GetContactsListener
{
	private static final String TAG = "ContactsListFragment";
	private static final String ALL_CONTACTS = "All Contacts";
	
	private ImageButton mButtonBottomMenu;
	private TitleBar mTitleContacts;
	private ContactsAdapter mAdapter;
	private String mCurrentGroupName;

	private DashesInterface mDashesInterfaceListener;
	private setTitleBar mSetTitleBarListener;
	private OnAllContactsUpdated mOnAllContactsListener;
	private ArrayList<Person> mPersonList;
	
	private Context mContext;
	
	SwipeView.OnSwipeListener onListItemSwipe = new SwipeView.OnSwipeListener()
	{
		@Override
		public void onSwipe(boolean fromLeftToRight)
		{
		}
	};
    
	public ContactsListFragment() {
		super();
	}
	
    /**
     * The context is used for the adapter and the API calls. The no-argument constructor leaves it
     * null until onAttach sets it to the host activity.
     */
    public ContactsListFragment(Context context) {
    	super();
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	mPersonList = new ArrayList<Person>();
    	// An empty adapter is set here so the list has an adapter before the first response
    	// arrives.
    	mAdapter = new ContactsAdapter(mContext, 0, mPersonList);
    	setListAdapter(mAdapter);
	}
	
    @Override
    public void onResume() {

    	// Reset the bottom menu
    	mDashesInterfaceListener.resumeFragment(this);
     	    	
        super.onResume();
    }
    
    @Override
    public void onAttach(Activity activity) {
        // The host must implement DashesInterface, setTitleBar and OnAllContactsUpdated. A failed
        // cast is rethrown with the host's name.
        try {
            mDashesInterfaceListener = (DashesInterface) activity;
            mSetTitleBarListener = (setTitleBar) activity;
            mOnAllContactsListener = (OnAllContactsUpdated) activity;
            mContext = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactImageClick and setTitleBar.");
        }
        super.onAttach(activity);
    }

	public ImageButton getBottomMenu() {
		return mButtonBottomMenu;
	}

	public void setBottomMenu(ImageButton bottomMenu) {
		mButtonBottomMenu = bottomMenu;
	}
	
	/**
	 * Group id 0 with no name requests all contacts.
	 */
	public void getContacts() {
		// Get the contact list, and setup the listener.
		getContacts(0, null);
	}
	
	
	public TitleBar getTitleBar() {
		return mTitleContacts;
	}

	public void setTitleBar(TitleBar titleBar) {
		mTitleContacts = titleBar;
	}

	public void getContacts(int groupId, String groupName) {
		// A null or empty name becomes "All Contacts". gotContacts compares against that string,
		// so any group named exactly "All Contacts" also reports its count as the total.
		if (TextUtils.isEmpty(groupName))
		{
			mCurrentGroupName = ALL_CONTACTS;
		}
		else
		{
			mCurrentGroupName = groupName;
		}
		
		ContactsAPIUtils contactsUtils = new ContactsAPIUtils();
		contactsUtils.GetContactsAsyncTask(mContext, this, groupId, 0).execute();
	}
	
	@Override
	public void gotContacts(String jsonResult) {
		// Guards against a response arriving before onCreate has created the list.
		if (mPersonList == null)
		{
			mPersonList = new ArrayList<Person>();
		}
		
		// A null or blank response clears the list, sets a title such as "Work (0)", and shows the
		// no-contacts dialog.
		if (jsonResult == null || jsonResult.trim().length() == 0)
		{
			// There are no contacts, so launch the 'no contacts' dialog and clear the list
			mPersonList.clear();
			mTitleContacts = new TitleBar(mCurrentGroupName + " (0)", 
					  true, true, false, false);
			mSetTitleBarListener.setTitleBarText(mTitleContacts);
			launchNoContactDialog();
		}
		else
		{
			try {
				// Create a JSONObject so we can parse it.
				JSONObject people = new JSONObject(jsonResult);
				Log.d(TAG, people.toString());
				
				// The contacts are in the "result" array.
				JSONArray allPeopleArray = people.getJSONArray("result");
				// The new contacts replace those of an earlier call.
				mPersonList.clear();
			    for (int i = 0; i < allPeopleArray.length(); i++ )
			    {
			    	// An entry missing "displayName" or "personaId" is skipped. The other entries
			    	// still load.
			    	try {
						JSONObject jsonObject = allPeopleArray.getJSONObject(i);
						
						// Format into the object
						String displayName = jsonObject.getString("displayName");
						int personaId = jsonObject.getInt("personaId");
						
						// contactGroups is optional
						JSONArray contactGroups = null;
						if (jsonObject.has("contactGroups"))
						{
							contactGroups = jsonObject.getJSONArray("contactGroups");
						}
						
						// Pull out the avatar url
						String photoUrl = null;
						if (jsonObject.has("profilePhotoUrl"))
						{
							photoUrl = jsonObject.getString("profilePhotoUrl");
						}
						
						// -1 stands for "no link" when the key is absent.
						int followedByMeLinkId = -1;
						if (jsonObject.has("followedByMeLinkId"))
						{
							followedByMeLinkId = jsonObject.getInt("followedByMeLinkId");
						}
						
						// Create the object for use in the list
						Person person = new Person(displayName, personaId, photoUrl, followedByMeLinkId, contactGroups);
						
						// Add the person to the list
						mPersonList.add(person);
						
			    	} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			    	
		    	mAdapter = new ContactsAdapter(mContext, R.id.fragment_dash_window, mPersonList);
		    	setListAdapter(mAdapter);
		    	
		    	// Counts only the entries that parsed. For example, five entries with one lacking
		    	// "personaId" give "Work (4)".
		    	int contactsCount = mAdapter.getCount();
		    	
		    	// Report the count when showing all contacts
		    	if (mCurrentGroupName.equals(ALL_CONTACTS) && (mOnAllContactsListener != null))
		    	{
		    		mOnAllContactsListener.updateAllContactsCount(contactsCount);
		    	}
		    	// Adding the contacts count to the title.
				if(mSetTitleBarListener != null){
					mTitleContacts = new TitleBar(mCurrentGroupName + " (" + String.valueOf(contactsCount) + ")", 
												  true, true, false, false);
					mSetTitleBarListener.setTitleBarText(mTitleContacts);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
		
	private void launchNoContactDialog()
	{
		// Needs an attached activity, because getActivity() supplies the dialog context.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());

		alertDialogBuilder.setTitle(R.string.text_no_contacts_found);

		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		
		alertDialogBuilder.setCancelable(true);
		
		alertDialogBuilder.create().show();
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
        super.onListItemClick(l, v, position, id);
		
	}
	
	// ----------------------------------------------------------------------------------
	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement.
	 */
	public interface setTitleBar {
		
		
		/**
		 * Set the text for Contacts List
		 */
		public void setTitleBarText(TitleBar titleInfo);
	}
	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement.
	 */
	public interface OnAllContactsUpdated {
		/**
		 * Report the number of contacts in All Contacts
		 */
		public void updateAllContactsCount(int count);
	}

	/**
	 * Callback for when a contact image is clicked.
	 */
	public interface OnContactImageClick {
	    /**
	     * Callback for when contact image is clicked in list view
	     */
	    public void showContactProfile(int personaID);
	}
	
	/**
	 * The fields are package-private so ContactsAdapter can read and update them directly.
	 */
	public class Person {
		String displayName;
        int personaId;
		int followedByMeLinkId;
		String photoUrl;
		JSONArray contactGroups;

		public Person(String displayNameFromCreate, int personaIdFromCreate, 
					  String photoUrlFromCreate, int followedByMeLinkIdFromCreate,
					  JSONArray contactGroupsFromCreate) {
			// Basic constructor which expects all params.
			displayName = displayNameFromCreate;
			followedByMeLinkId = followedByMeLinkIdFromCreate;
			personaId = personaIdFromCreate;
			photoUrl = photoUrlFromCreate;
			contactGroups = contactGroupsFromCreate;
		}
	}

}
