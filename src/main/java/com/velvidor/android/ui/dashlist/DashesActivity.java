/*
 * Hosts the app's main screen: one fragment container that the four bottom tabs and the hosted
 * fragments' callbacks swap between, under a custom action bar built from a TitleBar. Every screen
 * change goes through setCurrentFragment, which replaces the container, pushes a back stack entry
 * and records mCurrentFragment; switches made while paused are held until onResume. When a
 * fragment comes back into view, resumeFragment restores its title and highlighted tab by matching
 * it against the latest instance kept in each field, and an emptied back stack brings up an exit
 * prompt. A getMe request at creation fills in the owner's persona id, which later decides between
 * the owner's and another user's profile, enables QR generation and completes a follow started by
 * a scanned code. Sign-out blanks the tokens and saved login and deletes the cached provider
 * tables before returning to login.
 */
package com.velvidor.android.ui.dashlist;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.velvidor.android.Config;
import com.velvidor.android.R;
import com.velvidor.android.api.DashesApiHelper;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.api.UsersApiHelper;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.ui.auth.LoginActivity;
import com.velvidor.android.ui.commentlist.CommentsActivity;
import com.velvidor.android.ui.contacts.AddContactsFragment;
import com.velvidor.android.ui.contacts.ContactGroupSelectionFragment;
import com.velvidor.android.ui.contacts.ContactGroupsFragment;
import com.velvidor.android.ui.contacts.ContactsListFragment;
import com.velvidor.android.ui.contacts.SendContactEmailInviteFragment;
import com.velvidor.android.ui.contacts.SendContactSMSInviteFragment;
import com.velvidor.android.ui.dashitems.AddDashActivity;
import com.velvidor.android.ui.dashitems.DashDetailsFragment;
import com.velvidor.android.ui.dashitems.DashItemBaseFragment;
import com.velvidor.android.ui.feed.UserFeedFragment;
import com.velvidor.android.ui.search.SearchActivity;
import com.velvidor.android.ui.userprofile.OwnerProfileFragment;
import com.velvidor.android.ui.userprofile.UserProfileFragment;
import com.velvidor.android.util.CommonUtils;
import com.velvidor.android.util.Lists;
import com.velvidor.android.util.Prefs;
import com.velvidor.android.util.UserFeedAPIUtils;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Fragments reach the activity through these interfaces, and many of the implementations below end
 * in setCurrentFragment, so the fragments never replace the container themselves.
 */
public class DashesActivity extends SherlockFragmentActivity implements ResponseReceiver, DashesListFragment.onDashClickListener, OwnerProfileFragment.setTitleBar, UserProfileFragment.setTitleBar,
ContactsListFragment.setTitleBar, DashDetailsFragment.setTitleBar, UserProfileFragment.getUserProfileDashes, OwnerProfileFragment.onQRClick, OwnerProfileFragment.onSignOut, DashItemBaseFragment.OnUserProfileClickedListener,
DashItemBaseFragment.OnCommentsClickedListener, DashesListFragment.onDashCountChanged, UserFeedAPIUtils.GetUserFeedListener, SendContactEmailInviteFragment.OnOkayContactListener, AddContactsFragment.OnContactBtnClick,
SendContactSMSInviteFragment.OnOkaySmsContactListener, ContactsListFragment.OnContactImageClick, ContactGroupsFragment.GroupContactClick, ContactsListFragment.OnAllContactsUpdated, ContactGroupSelectionFragment.OnGroupSelectionComplete,
UserFeedFragment.onDashClickListener, DashesInterface, DashDetailsFragment.openComment {
	
	/* ACTIVITY REQUEST CODES */
	private static final int REQUEST_ADD_DASH = 0;
	/**
	 * Request codes for startActivityForResult. They share one switch in onActivityResult with
	 * RequestTokens.REQUEST_UPDATE_PRIVACY_SETTINGS and IntentIntegrator.REQUEST_CODE, so their
	 * values must differ from those.
	 */
	private static final int REQUEST_CODE_COMMENTS = 1;
	
	/**
	 * Passed as myParticipation, with privacy flags 0, when onActivityResult opens the dash that
	 * AddDashActivity just returned.
	 */
	private static final String OWNER_PARTICIPATION = "O";
	
	//Shared preferences holding the saved login
	private static final String SPF_NAME = "dashlogin";
	
	/* TOKENS FOR FRAGMENTS */
	private interface TAGS {
		String MY_DASHES = "myDashes";
		String CONTACTS_LIST = "contactsList";
		String ADD_CONTACTS = "addContacts";
		String USER_FEED = "userFeed";
		String OWNER_PROFILE = "ownerProfile";
		String CONTACT_GROUP_SELECTION = "contactGroupSelection";
		String USER_PROFILE = "userProfile";
		String DASH_DETAILS = "dashDetails";
		String FEED_DASH = "feedDash";
		String USER_PROFILE_DASHES = "userProfileDashes";
		String CONTACT_GROUPS = "contactGroups";
	}
	//Constant for Fragment window for switching
	private static final int FRAGMENT_WINDOW = R.id.fragment_dash_window;
	
	//Bottom Menu Views
	private ImageButton mButtonMyDashes;
	/**
	 * Bottom tab buttons, found in createMenuButtons. setTabViews highlights one and resets the
	 * rest, and fragments keep one as their bottom menu so that the highlight can be restored when
	 * they resume.
	 */
	private ImageButton mButtonContacts;
	private ImageButton mButtonActivity;
	private ImageButton mButtonProfile;
	
	//Bottom Menu Click Calls
	View.OnClickListener onMyDashesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap builds a fresh list fragment and pushes another back stack entry, even when
			// this tab is already showing.
			selectMyDashes();
		}
	};
	View.OnClickListener onContactsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes group 0 and no name, the same values used after an invite or a group
			// selection finishes, rather than the group remembered in mCurrentGroupId.
			selectContacts(0, null);
		}
	};
	View.OnClickListener onActivityClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectUserFeed();
		}
	};
	View.OnClickListener onProfileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike the other tabs, this reuses one owner profile instance instead of building a
			// new one.
			selectOwnersProfile();			
		}
	};
	/**
	 * Wired to the add contacts action bar button in setTitleBarText, which runs again each time a
	 * new bar is inflated.
	 */
	View.OnClickListener onAddContactsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectAddContacts();
		}
	};
	View.OnClickListener onGroupsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectGroups();
		}
	};

	/**
	 * Attached to the settings button whenever setTitleBarText inflates the bar. An OK result from
	 * DashSettingsActivity comes back under REQUEST_UPDATE_PRIVACY_SETTINGS, and onActivityResult
	 * then asks the current details fragment to update the dash.
	 */
	View.OnClickListener onSettingsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Settings only acts while a dash's details (from My Dashes or the feed) are current;
			// otherwise the click does nothing.
			if (mCurrentFragment instanceof DashDetailsFragment){
				DashDetailsFragment details = (DashDetailsFragment) mCurrentFragment;
				Intent dashSettingsIntent = new Intent(DashesActivity.this, DashSettingsActivity.class);
				dashSettingsIntent.putExtra("com.velvidor.android.DASH_ID", details.getDashId());
				dashSettingsIntent.putExtra("com.velvidor.android.DASH_NAME", details.getDashName());
				dashSettingsIntent.putExtra("com.velvidor.android.PRIVACY_FLAGS", details.getPrivacyFlags());
				dashSettingsIntent.putExtra("com.velvidor.android.MY_PARTICIPATION", details.getMyParticipation());				
				startActivityForResult(dashSettingsIntent, RequestTokens.REQUEST_UPDATE_PRIVACY_SETTINGS);			
			}
			
		}
	};
	
	/* FRAGMENTS */
	private FragmentTransaction mTransaction;
	/**
	 * Each field holds the newest instance of its screen. Every select method overwrites its
	 * field, so getResumedTitleBar and getResumedBottomMenu recognise only the newest fragment of
	 * each kind.
	 */
	private DashesListFragment mDashesListFragment;
	private ContactsListFragment mContactsListFragment;
	private AddContactsFragment mAddContactsFragment;
	private UserProfileFragment mUserProfileFragment;
	private DashDetailsFragment mDashDetailsFragment;
	private DashDetailsFragment mFeedDashFragment;
	private OwnerProfileFragment mOwnerProfileFragment;
	private SendContactEmailInviteFragment mSendContactEmailInvite;
	private SendContactSMSInviteFragment mSendContactSMSInvite;
	private ContactGroupSelectionFragment mContactGroupSelectionFragment;
	private ContactGroupsFragment mGroupsFragment;
	private UserFeedFragment mUserFeedFragment;
	/**
	 * Set on every switch and on every resumeFragment call. The settings, add, comments and feed
	 * callbacks read it to find out what the screen currently holds.
	 */
	private Fragment mCurrentFragment;
	
	/**
	 * Stays 0 until getMe answers. While it is 0, tapping the QR button generates nothing.
	 */
	private int mMyPersonaId = 0;
	/**
	 * Set from a scanned code. When it is non-zero, the next getMe answer follows this persona and
	 * then shows the contacts.
	 */
	private int mFollowingPersonaId = 0;
	
	
	/* UI Variables */

	private TextView mTextTitle;
	
	//Titlebars for resume when back is clicked
	private TitleBar mTitleContacts;
	/**
	 * Rebuilt with the dash's name each time a details screen opens, whether from a list or from
	 * the feed.
	 */
	private TitleBar mTitleDashDetails;
	private TitleBar mTitleAddContacts;
	private TitleBar mTitleContactGroups;
	private TitleBar mTitleContactGroupSelection;
	private TitleBar mTitleUserFeed;
	/**
	 * The last group picked in ContactGroupsFragment, handed to the next groups screen. Tapping
	 * the Contacts tab does not reset it.
	 */
	private int mCurrentGroupId;
	/**
	 * Reported by the contact list through updateAllContactsCount and passed on to the groups
	 * screen. It is 0 until the first report arrives.
	 */
	private int mAllContactsCount;
	/**
	 * True from onPause, or from an add-dash result, until onResume. While it is true,
	 * setCurrentFragment queues its transaction instead of committing it.
	 */
	private boolean mWaitingForOnResume;
	/**
	 * Marks that mTransaction holds an uncommitted transaction. Only the most recent queued
	 * transaction is kept, because each switch overwrites mTransaction.
	 */
	private boolean mPendingCommit;
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because createMenuButtons and setTabViews look up views in this layout.
		setContentView(R.layout.activity_dashes);
		
		//Create titlebars for resume when back is clicked
		createTitleBars();
		
		//Find Menu Buttons and set on click listeners
		createMenuButtons();
		
		// The answer arrives in onRequestSuccess under REQUEST_GET_ME and sets mMyPersonaId. It is
		// sent before the first screen so that the profile and QR checks have an id to compare
		// against.
		new UsersApiHelper(this, this).getMe();
		
		//Select my dashes
		selectMyDashes();
		//offer to exit once the back stack is empty
		getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChanged);
	}
	
	/**
	 * These bars have fixed text, so they are built once and reused. The contacts, details and
	 * group selection bars carry changing text and are built on each visit.
	 */
	private void createTitleBars() {
		//Create the title for Add Contacts
		mTitleAddContacts = new TitleBar(R.string.text_add_contacts, false, false, false, false);
		
		//Create title for Contact Groups
		mTitleContactGroups = new TitleBar(R.string.text_groups_title, false, false, false, false);
		
		//Create title for User Feed
		mTitleUserFeed = new TitleBar(R.string.button_text_activity, false, false, false, false);
	}
	
	/**
	 * Must run before any select method, because setTabViews dereferences all four buttons.
	 */
	private void createMenuButtons() {
		mButtonMyDashes = (ImageButton) findViewById(R.id.button_my_dashes);
		mButtonMyDashes.setOnClickListener(onMyDashesClick);
		
		mButtonContacts = (ImageButton) findViewById(R.id.button_people);
		mButtonContacts.setOnClickListener(onContactsClick);
		
		mButtonActivity = (ImageButton) findViewById(R.id.button_activity);
		mButtonActivity.setOnClickListener(onActivityClick);
		
		mButtonProfile = (ImageButton) findViewById(R.id.button_profile);
		mButtonProfile.setOnClickListener(onProfileClick);
	}
	
	/**
	 * Runs after every back stack change. The count reaches zero when back pops the entry that
	 * onCreate's selectMyDashes pushed first, which leaves the container empty.
	 */
	FragmentManager.OnBackStackChangedListener onBackStackChanged = new FragmentManager.OnBackStackChangedListener() {
	    @Override
		public void onBackStackChanged() {
	        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
	        	displayExitMessage();
	        }
	    }
	};
	
	/**
	 * Yes finishes the activity. No pushes a new My Dashes screen, which brings the back stack
	 * count back to one.
	 */
	public void displayExitMessage() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					selectMyDashes();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(DashesActivity.this);
		// A title of spaces keeps the dialog's title area visible, and that is where the logo icon
		// is drawn.
		builder.setTitle("  ");
		
		//add the logo to alertdialog
		builder.setIcon(R.drawable.dashes_logo);		
		builder.setMessage(R.string.text_exit_message)
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	/**
	 * Clears the background and sets the inactive image on all four tabs, then highlights the
	 * given one. Any button that is not one of the first three ids gets the profile image, so
	 * passing button_people selects img_button_people_active and anything unexpected falls into
	 * the profile case.
	 */
	private void setTabViews(ImageButton activeButton) {
		//Reset all the views to init
		mButtonMyDashes.setBackgroundResource(0);
		mButtonMyDashes.setImageResource(R.drawable.img_button_mydashes_inactive);
		
		mButtonContacts.setBackgroundResource(0);
		mButtonContacts.setImageResource(R.drawable.img_button_people_inactive);
		
		mButtonActivity.setBackgroundResource(0);
		mButtonActivity.setImageResource(R.drawable.img_button_activity_inactive);

		mButtonProfile.setBackgroundResource(0);
		mButtonProfile.setImageResource(R.drawable.img_button_profile_inactive);
		
		//Get the ID and set the view to active
		int btnId = activeButton.getId();
		int resourceId;
		if (btnId == mButtonMyDashes.getId()) {
			resourceId = R.drawable.img_button_mydashes_active;
		} else if (btnId == mButtonContacts.getId()) {
			resourceId = R.drawable.img_button_people_active;
		} else if (btnId == mButtonActivity.getId()) {
			resourceId = R.drawable.img_button_activity_active;
		} else {
			resourceId = R.drawable.img_button_profile_active;
		}
		activeButton.setBackgroundResource(R.drawable.img_tab_highlight);
		activeButton.setImageResource(resourceId);
	}
	
	private Button mButtonGroups;
	private Button mButtonAddContacts;
	private Button mButtonSettings;
	private Button mButtonDone;
	
	/**
	 * Text takes priority over the resource id, and a bar with neither falls back to the logo.
	 * Each call inflates a new custom view, so the four buttons are looked up and their listeners
	 * attached again every time.
	 */
	@Override
	public void setTitleBarText(TitleBar titleBar) {
		// A bar built from a string resource has empty text and a non-zero id, so it still takes
		// this branch. Only a bar with neither shows the logo.
		if(!TextUtils.isEmpty(titleBar.getText()) || titleBar.getResourceId() != 0) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.dash_text_titlebar);
			
			// Check Action Bar Buttons
			mButtonGroups = (Button) findViewById(R.id.button_group);
			mButtonGroups.setOnClickListener(onGroupsClick);
			mButtonGroups.setVisibility(titleBar.displayGroupsButton() ? View.VISIBLE : View.INVISIBLE); 
			
			mButtonAddContacts = (Button) findViewById(R.id.button_add_contacts);
			mButtonAddContacts.setOnClickListener(onAddContactsClick);
			mButtonAddContacts.setVisibility(titleBar.displayAddButton() ? View.VISIBLE : View.INVISIBLE);
			
			mButtonSettings = (Button) findViewById(R.id.button_settings);
			mButtonSettings.setVisibility(titleBar.displaySettingsButton() ? View.VISIBLE :  View.INVISIBLE);
			mButtonSettings.setOnClickListener(onSettingsClick);
			
			// The done button finishes the latest group selection; each call inflates a new bar.
			mButtonDone = (Button) findViewById(R.id.button_done);
			mButtonDone.setVisibility(titleBar.displayDoneButton() ? View.VISIBLE : View.INVISIBLE);
			if (mContactGroupSelectionFragment != null) {
				mButtonDone.setOnClickListener(mContactGroupSelectionFragment.onDoneClickListener);
			}
			
			// Set the title bar text box
			String title;
			if (!TextUtils.isEmpty(titleBar.getText())) {
				title = titleBar.getText();
			} else {
				// Reached only when the resource id is non-zero, which the outer check guarantees.
				title = getString(titleBar.getResourceId());
			}
			mTextTitle = (TextView) findViewById(R.id.dash_text);
			mTextTitle.setText(title);
		} else {
			setTitleBarLogo();
		}
	}
	
	/**
	 * Replacing the custom view removes the action buttons from sight. The mButton fields keep
	 * pointing at the previous bar's views until setTitleBarText runs again.
	 */
	private void setTitleBarLogo() {
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.dash_logo_titlebar);
	}

	
	/**
	 * mCurrentFragment changes at once, even when the commit is deferred, so anything that reads
	 * it before onResume already sees the new fragment.
	 */
	private void setCurrentFragment(int destinationFragment, Fragment frag, String tag) {
		mTransaction = getSupportFragmentManager().beginTransaction().replace(destinationFragment, frag).addToBackStack(null);
		mCurrentFragment = frag;
		// Defer the commit until onResume if the activity is paused
		if(mWaitingForOnResume) {
			mPendingCommit = true;
		} else {
			// The commit only schedules the replacement. Calls that the select methods make right
			// after this, such as getContacts or getGroups, run before the new fragment is
			// attached.
			mTransaction.commit();
		}
	}
	
	/**
	 * Matches by equals against the latest instance held in each field. An older instance still on
	 * the back stack, or a fragment not listed here (the invite screens), yields null.
	 * resumeFragment then shows the logo instead.
	 */
	private TitleBar getResumedTitleBar(Fragment frag) {
		TitleBar titleBar = null;
		if(frag.equals(mDashesListFragment)) {
			titleBar = mDashesListFragment.getTitleBar();
		} else if(frag.equals(mDashDetailsFragment)) {
			titleBar = mDashDetailsFragment.getTitleBar();
		} else if(frag.equals(mAddContactsFragment)) {
			titleBar = mAddContactsFragment.getTitleBar();
		} else if(frag.equals(mContactsListFragment)) {
			titleBar = mContactsListFragment.getTitleBar();
		} else if(frag.equals(mGroupsFragment)) {
			titleBar = mGroupsFragment.getTitleBar();
		} else if(frag.equals(mOwnerProfileFragment)) {
			titleBar = mOwnerProfileFragment.getTitleBar();
		} else if(frag.equals(mUserFeedFragment)) {
			titleBar = mUserFeedFragment.getTitleBar();
		} else if(frag.equals(mContactGroupSelectionFragment)) {
			titleBar = mContactGroupSelectionFragment.getTitleBar();
		} else if(frag.equals(mUserProfileFragment)) {
			titleBar = mUserProfileFragment.getTitleBar();
		} else if(frag.equals(mFeedDashFragment)) {
			titleBar = mFeedDashFragment.getTitleBar();
		}
		return titleBar;
	}
	
	/**
	 * Uses the same equality matching as getResumedTitleBar, but has no branch for
	 * mFeedDashFragment. It returns null for an unmatched fragment, or when the matched fragment's
	 * getBottomMenu returns null, and resumeFragment then highlights My Dashes.
	 */
	private ImageButton getResumedBottomMenu(Fragment frag) {
		ImageButton bottomMenu = null;
		if(frag.equals(mDashesListFragment)) {
			bottomMenu = mDashesListFragment.getBottomMenu();
		} else if(frag.equals(mDashDetailsFragment)) {
			bottomMenu = mDashDetailsFragment.getBottomMenu();
		} else if(frag.equals(mAddContactsFragment)) {
			bottomMenu = mAddContactsFragment.getBottomMenu();
		} else if(frag.equals(mContactsListFragment)) {
			bottomMenu = mContactsListFragment.getBottomMenu();
		} else if(frag.equals(mGroupsFragment)) {
			bottomMenu = mGroupsFragment.getBottomMenu();
		} else if(frag.equals(mOwnerProfileFragment)) {
			bottomMenu = mOwnerProfileFragment.getBottomMenu();
		} else if(frag.equals(mUserFeedFragment)) {
			bottomMenu = mUserFeedFragment.getBottomMenu();
		} else if(frag.equals(mContactGroupSelectionFragment)) {
			bottomMenu = mContactGroupSelectionFragment.getBottomMenu();
		} else if(frag.equals(mUserProfileFragment)) {
			bottomMenu = mUserProfileFragment.getBottomMenu();
		}
		return bottomMenu;
	}
	
	@Override
	protected void onPause() {
		// From this point until onResume, setCurrentFragment queues transactions instead of
		// committing them, since committing after the state is saved throws an
		// IllegalStateException.
		mWaitingForOnResume = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Commits the single transaction held while paused, then clears both flags.
		if(mWaitingForOnResume && mPendingCommit) {
			mTransaction.commit();
			mPendingCommit = false;
		}
		mWaitingForOnResume = false;
		super.onResume();
	}
	
	@Override
	public void onGroupContactClick(int groupId, String groupName) {
		// Remembered so that the next groups screen receives it through setCurrentGroupId.
		mCurrentGroupId = groupId;
		selectContacts(groupId, groupName);
	}
	
	private void selectMyDashes() {
		setTabViews(mButtonMyDashes);
		setTitleBarLogo();
		// Built with persona 0 and these two flags. getUserDashes builds the same class with a
		// real persona id and the two flags reversed.
		mDashesListFragment = new DashesListFragment(0, true, false);		
		setCurrentFragment(FRAGMENT_WINDOW, mDashesListFragment, TAGS.MY_DASHES);
	}
	
	private void selectContacts(int groupId, String groupName) {
		setTabViews(mButtonContacts);
		// Rebuilt on every visit and shown immediately. It is not handed to the fragment, which
		// supplies its own bar through getTitleBar when it resumes.
		mTitleContacts = new TitleBar(R.string.button_text_contacts, true, true, false, false);
		setTitleBarText(mTitleContacts);
		mContactsListFragment = new ContactsListFragment(this);
		mContactsListFragment.setBottomMenu(mButtonContacts);
		setCurrentFragment(FRAGMENT_WINDOW, mContactsListFragment, TAGS.CONTACTS_LIST);
		// Asks for the group's contacts right after the push is scheduled. The tab, invite
		// completion and group selection completion all pass 0 and null here.
		mContactsListFragment.getContacts(groupId, groupName);
	}
	
	private void selectAddContacts() {
		setTabViews(mButtonContacts);
		setTitleBarText(mTitleAddContacts);
		mAddContactsFragment = new AddContactsFragment();
		// The same bar object is both shown and stored on the fragment, so going back to this
		// screen restores an identical bar.
		mAddContactsFragment.setTitleBar(mTitleAddContacts);
		mAddContactsFragment.setBottomMenu(mButtonContacts);
		setCurrentFragment(FRAGMENT_WINDOW, mAddContactsFragment, TAGS.ADD_CONTACTS);
	}
	
	private void selectUserFeed() {
		setTabViews(mButtonActivity);
		mUserFeedFragment = new UserFeedFragment();
		// Shown before the push, and the fragment keeps the same bar for resumeFragment.
		setTitleBarText(mTitleUserFeed);
		mUserFeedFragment.setTitleBar(mTitleUserFeed);
		mUserFeedFragment.setBottomMenu(mButtonActivity);
		setCurrentFragment(FRAGMENT_WINDOW, mUserFeedFragment, TAGS.USER_FEED);
	}
	
	/**
	 * The instance is created once, lazily, and pushed again on every tap. No title bar is set
	 * here, so the bar keeps what was last shown until the fragment or resumeFragment replaces it.
	 */
	private void selectOwnersProfile() {
		setTabViews(mButtonProfile);
		if(mOwnerProfileFragment == null) {
			mOwnerProfileFragment = OwnerProfileFragment.newInstance();
		}
		mOwnerProfileFragment.setBottomMenu(mButtonProfile);
		setCurrentFragment(FRAGMENT_WINDOW, mOwnerProfileFragment, TAGS.OWNER_PROFILE);
	}
	
	/**
	 * The contacts count and current group are given to the fragment before it is pushed, and
	 * getGroups then loads the list.
	 */
	private void selectGroups() {		
		setTabViews(mButtonContacts);
		setTitleBarText(mTitleContactGroups);
		mGroupsFragment = new ContactGroupsFragment(this);
		mGroupsFragment.setTitleBar(mTitleContactGroups);
		mGroupsFragment.setAllContactsCount(mAllContactsCount);
		mGroupsFragment.setCurrentGroupId(mCurrentGroupId);
		mGroupsFragment.setBottomMenu(mButtonContacts);
		setCurrentFragment(FRAGMENT_WINDOW, mGroupsFragment, TAGS.CONTACT_GROUPS);
		mGroupsFragment.getGroups();
	
	}
	
	/*
	 * DashesActivity handles interactions with the different fragments
	 * that are created and destroyed, and implements the callback
	 * interfaces those fragments use.
	 */

	@Override
	public void onDashClick(int dashId, String dashName, int privacyFlags, String myParticipation) {
		// A details screen always highlights My Dashes, no matter which screen the dash was opened
		// from.
		setTabViews(mButtonMyDashes);
		
		mDashDetailsFragment = new DashDetailsFragment();
		mDashDetailsFragment.setDashId(dashId);
		mDashDetailsFragment.setDashName(dashName);
		mDashDetailsFragment.setPrivacyFlags(privacyFlags);
		mDashDetailsFragment.setMyParticipation(myParticipation);
		// Keep the My Dashes tab highlighted when this fragment is resumed
		mDashDetailsFragment.setBottomMenu(mButtonMyDashes);
		
		// The bar is only stored on the fragment here, whereas onFeedItemClick also shows it
		// immediately.
		mTitleDashDetails = new TitleBar(dashName, false, false, true, false);
		mDashDetailsFragment.setTitleBar(mTitleDashDetails);
		setCurrentFragment(FRAGMENT_WINDOW, mDashDetailsFragment, TAGS.DASH_DETAILS);
	}
	
	@Override
	public void onFeedItemClick(int dashId, String dashName, int privacyFlags, String myParticipation, String dashItemId, boolean isFeedComment) {
		// The feed version highlights My Dashes too, but sets no bottom menu on the fragment.
		setTabViews(mButtonMyDashes);
		mFeedDashFragment  = new DashDetailsFragment();
		mFeedDashFragment.setDashId(dashId);
		mFeedDashFragment.setDashName(dashName);
		mFeedDashFragment.setPrivacyFlags(privacyFlags);
		mFeedDashFragment.setMyParticipation(myParticipation);
		mFeedDashFragment.setIsFeedComment(isFeedComment);
		
		// The item id arrives as a string. A non-numeric or null value throws
		// NumberFormatException, which is caught, so the item id stays unset and the dash still
		// opens.
		try {
			mFeedDashFragment.setDashItemId(Integer.parseInt(dashItemId));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		mTitleDashDetails = new TitleBar(dashName, false, false, true, false);
		mFeedDashFragment.setTitleBar(mTitleDashDetails);
		setTitleBarText(mTitleDashDetails);
		setCurrentFragment(FRAGMENT_WINDOW, mFeedDashFragment, TAGS.FEED_DASH);
	}
	
	@Override
	public void onMyQRCodeClick() {
		// getApplicationInfo throws NameNotFoundException when the ZXing scanner package is not
		// installed, which leads to the install prompt. If the package is installed but getMe has
		// not yet answered, nothing happens.
		PackageManager pm = getPackageManager();
		try {
			pm.getApplicationInfo("com.google.zxing.client.android", 0);
			if(mMyPersonaId != 0) {
				generateMyQRCode(String.valueOf(mMyPersonaId));	
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
			
			new AlertDialog.Builder(this)
			.setTitle("WARNING:")
			.setMessage("You don't have Barcode Scanner installed. Please install it.")
			.setCancelable(false)
				    .setNeutralButton("Install it now",
				    new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    	Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
		    			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				    	startActivity(goToMarket);
				    }
			}).show();
			
		}
	}
	
	private void generateMyQRCode(String personaId) {
		Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
		intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		intent.putExtra("ENCODE_DATA", "dashes:///personaId?" + personaId);
		intent.putExtra("ENCODE_SHOW_CONTENTS", false);
		startActivity(intent);		
	}

	
	/**
	 * Receives the owner's user information requested through getMe.
	 */
	@Override
	public void onRequestSuccess(int requestToken, Response response) {
		switch (requestToken) {
			case RequestTokens.REQUEST_GET_ME: {
				// Stored on every getMe answer, including the extra one sent after a scan.
				mMyPersonaId = response.getResults().getInt("com.velvidor.android.PERSONA_ID");
				// A pending follow from a scan. For example, if a scan set 17, the code calls
				// followPerson(17, own id), shows a toast and switches to the contacts screen.
				if(mFollowingPersonaId != 0){
					int myPersonaId = response.getResults().getInt("com.velvidor.android.PERSONA_ID");
					new DashesApiHelper(DashesActivity.this, DashesActivity.this).followPerson(mFollowingPersonaId, myPersonaId);
					
					Toast myToast = Toast.makeText(this, "Added to Contacts", Toast.LENGTH_SHORT);
					myToast.setGravity(Gravity.CENTER, 0, 0);
					myToast.show();
					selectContacts(0, null);
				}
				break;
			}
			
			default:
				break;
		}
	}

	/**
	 * onRequestError is called when a request fails.
	 */
	@Override
	public void onRequestError(int requestToken, Exception e) {
		// Any request made with this activity as receiver shows the exception text in a long
		// toast. Nothing is retried.
		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK are ignored for every request code.
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_ADD_DASH: {
					// The result arrives before onResume, so this makes onDashClick queue the
					// details push, and onResume then commits it.
					mWaitingForOnResume = true;
					int dashId = intent.getExtras().getInt("com.velvidor.android.DASH_ID");
					String dashName = intent.getExtras().getString("com.velvidor.android.DASH_NAME");
					
					this.onDashClick(dashId, dashName, 0, OWNER_PARTICIPATION);
					
					break;
				}
				case REQUEST_CODE_COMMENTS: {
					// A comment author's name or photo was tapped: open that person's profile
					int personaId = intent.getIntExtra("com.velvidor.android.PERSONA_ID", 0);
					// 0 is the default when the extra is missing, and in that case no profile
					// opens.
					if (personaId != 0) {
						onUserProfileClickedListener(personaId);
					}
					break;
				}
				case RequestTokens.REQUEST_UPDATE_PRIVACY_SETTINGS: {
					// Handle Settings Change from DashSettings
					if (mCurrentFragment instanceof DashDetailsFragment) {
						((DashDetailsFragment) mCurrentFragment).updateDash();
					}
					break;
				}
				case IntentIntegrator.REQUEST_CODE: {
					// A scanned Dash Flash code names the person to follow; onRequestSuccess follows
					// them once getMe answers.
					String contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents();
					// Codes without the Dash Flash prefix are ignored. For a prefix followed by
					// 17, the persona to follow is 17.
					if (contents != null && contents.startsWith(Config.DASHFLASH_QR_URL)) {
						mFollowingPersonaId = Integer.parseInt(contents.substring(Config.DASHFLASH_QR_URL.length()));
						// getMe is requested again so that the follow in onRequestSuccess runs
						// with the owner's id from that answer.
						new UsersApiHelper(this, this).getMe();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * The View parameter is not used. When a dash's details are showing, the new item goes to that
	 * dash with its id, flags and participation; otherwise AddDashActivity opens without extras.
	 * In both cases an OK result opens the returned dash's details.
	 */
	public void onAddClick(View view) {
		if (mCurrentFragment instanceof DashDetailsFragment) {
			DashDetailsFragment details = (DashDetailsFragment) mCurrentFragment;
			Intent addDashIntent = new Intent(DashesActivity.this, AddDashActivity.class);
			addDashIntent.putExtra("com.velvidor.android.DASH_ID", details.getDashId());
			addDashIntent.putExtra("com.velvidor.android.PRIVACY_FLAGS", details.getPrivacyFlags());
			addDashIntent.putExtra("com.velvidor.android.MY_PARTICIPATION", details.getMyParticipation());
			startActivityForResult(addDashIntent, REQUEST_ADD_DASH);
		} else {
			Intent addDashIntent = new Intent(DashesActivity.this, AddDashActivity.class);
			startActivityForResult(addDashIntent, REQUEST_ADD_DASH);
		}
	}
	
	/**
	 * Tokens are blanked, then the saved login, then the six cached tables, and only then does
	 * login start and this activity finish. A failed delete is only logged, and sign-out still
	 * completes.
	 */
	@Override
	public void onSignOutClick() {
		//clear access tokens
		Prefs.setString(DashesActivity.this, "com.velvidor.android.ACCESS_TOKEN", "");
		Prefs.setString(DashesActivity.this, "com.velvidor.android.REFRESH_TOKEN", "");
		
		// show login activity
		Intent loginIntent = new Intent(DashesActivity.this, LoginActivity.class);
		SharedPreferences preferences = getSharedPreferences(SPF_NAME, MODE_PRIVATE);
		// commit writes the preferences synchronously, so they are blank before login starts.
		preferences.edit().putString("username", "").putString("password", "").commit();
		
		// Clear the database
		ArrayList<ContentProviderOperation> list = Lists.newArrayList();
		ContentProviderOperation.Builder deleteDashes = ContentProviderOperation.newDelete(VelviDorContract.MyDashes.CONTENT_URI);
		list.add(deleteDashes.build());
		ContentProviderOperation.Builder deleteFilmStrip = ContentProviderOperation.newDelete(VelviDorContract.MyDashesFilmStrips.CONTENT_URI);
		list.add(deleteFilmStrip.build());
		ContentProviderOperation.Builder deleteMyDashItems = ContentProviderOperation.newDelete(VelviDorContract.MyDashesItems.CONTENT_URI);
		list.add(deleteMyDashItems.build());
		ContentProviderOperation.Builder deleteUserProfileDashes = ContentProviderOperation.newDelete(VelviDorContract.UserProfileDashes.CONTENT_URI);
		list.add(deleteUserProfileDashes.build());
		ContentProviderOperation.Builder deleteUserProfileItems = ContentProviderOperation.newDelete(VelviDorContract.UserProfileItems.CONTENT_URI);
		list.add(deleteUserProfileItems.build());
		ContentProviderOperation.Builder deleteUserProfileFilmStrips = ContentProviderOperation.newDelete(VelviDorContract.UserProfileFilmStrips.CONTENT_URI);
		list.add(deleteUserProfileFilmStrips.build());
		applyOperations(list, this.getContentResolver());
		
		startActivity(loginIntent);
		finish();
	}
	
	/**
	 * Returns the number of results, or 0 when the batch fails. The authority string must match
	 * the provider that serves VelviDorContract's URIs.
	 */
	protected int applyOperations(ArrayList<ContentProviderOperation> list, ContentResolver resolver) {
        try {
            ContentProviderResult[] result = resolver.applyBatch("com.velvidor.android.provider", list);
            return result.length;
        } catch (RemoteException e) {
        	Log.e("SignOut", "Cant apply content operations: " + e);
        } catch (OperationApplicationException e) {
        	Log.e("SignOut", "Cant apply content operations: " + e);
        }
        return 0;
    }

	
	@Override
	public void onCommentsClicked(int dashItemId, String dashItemDesc) {
		// The result comes back under REQUEST_CODE_COMMENTS, where a returned persona id opens
		// that person's profile.
		Intent commentsIntent = new Intent(DashesActivity.this, CommentsActivity.class);
		commentsIntent.putExtra("com.velvidor.android.DASH_ITEM_DESC", dashItemDesc);
		// Takes the dash name from the dash details on screen, opened from My Dashes or from the
		// feed.
		commentsIntent.putExtra("com.velvidor.android.DASH_NAME", ((DashDetailsFragment) mCurrentFragment).getDashName());
		commentsIntent.putExtra("com.velvidor.android.DASH_ITEM_ID", dashItemId);
		startActivityForResult(commentsIntent, REQUEST_CODE_COMMENTS);
		
	}

	@Override
	public void onUserProfileClickedListener(int personaId) {
		// The owner's own id leads to the owner profile tab. Any other id gets a new profile
		// fragment with no bottom menu set, unlike showContactProfile.
		if (personaId == mMyPersonaId) {
			selectOwnersProfile();
		} else {
			mUserProfileFragment = UserProfileFragment.newInstance();
			mUserProfileFragment.setPersonaId(personaId);
			mUserProfileFragment.setMyPersonaId(mMyPersonaId);
			setCurrentFragment(FRAGMENT_WINDOW, mUserProfileFragment, TAGS.USER_PROFILE);
		}
	}
	
	@Override
	public void openComments(int dashItemId, String dashItemDesc) {
		onCommentsClicked(dashItemId, dashItemDesc);
	}
	
	@Override
	public void getUserDashes(int personaId , int fragmentWindow) {	
		//show the dashes of the given persona
		mDashesListFragment = new DashesListFragment(personaId, false, true);
		// The container is chosen by the caller. Overwriting mDashesListFragment means the earlier
		// My Dashes list is no longer matched when it resumes.
		setCurrentFragment(fragmentWindow, mDashesListFragment, TAGS.USER_PROFILE_DASHES);
	}
			
	@Override
	public void UpdateDashCount(int dashCount) {
		// Forwards the count to the newest user profile fragment.
		mUserProfileFragment.UpdateDashCount(dashCount);
	}

	@Override
	public void updateAllContactsCount(int count) {
		// Kept until the next selectGroups call passes it on.
		mAllContactsCount = count;
		
	}
	
	@Override
	public void gotUserFeed(String responseString) {
		// Feed results that arrive after the user has left the feed screen are dropped.
		if(mCurrentFragment == mUserFeedFragment){
			mUserFeedFragment.gotUserFeed(responseString);
		}
	}
	
	@Override
	public void sendDashUsers(){
		
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	@Override
	public void sendQr() {
		// initiateScan starts the scanner with startActivityForResult, and the result is handled
		// under IntentIntegrator.REQUEST_CODE in onActivityResult.
		IntentIntegrator integrator = new IntentIntegrator(this);
		Toast loadQrToast = Toast.makeText(this, "Loading QR Scanner", Toast.LENGTH_SHORT);
		loadQrToast.setGravity(Gravity.CENTER, 0, 0);
		loadQrToast.show();
		integrator.initiateScan();
	}

	@Override
	public void sendEmail() {		
		// No title or tab change is made here, so the Add Contacts bar stays on screen.
		mSendContactEmailInvite = new SendContactEmailInviteFragment(this);
		setCurrentFragment(FRAGMENT_WINDOW, mSendContactEmailInvite, TAGS.ADD_CONTACTS);
	}

	@Override
	public void sendSMS() {
		// The SMS invite opens only on devices with telephony. Other devices get a message and
		// stay on the current screen.
		boolean hasTelephony = CommonUtils.deviceHasTelephony(this);
		if(hasTelephony) {
			mSendContactSMSInvite = new SendContactSMSInviteFragment(this);
			setCurrentFragment(FRAGMENT_WINDOW, mSendContactSMSInvite, TAGS.ADD_CONTACTS);
		} else {
			CommonUtils.displayMessage(R.string.text_no_telephony, this);
		}
		
	}

	@Override
	public void onOkay() {
		// toggleSoftInput flips the keyboard's current state, closing the keyboard that the invite
		// form left open before the full contact list is shown.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		selectContacts(0, null);
		
		
		
	}
	
	@Override
	public void onSmsOkay() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		selectContacts(0, null);
		
	}
	
	//Display Contact profile
	@Override
	public void showContactProfile(int personaId) {
		mUserProfileFragment = UserProfileFragment.newInstance();
		mUserProfileFragment.setPersonaId(personaId);
		mUserProfileFragment.setMyPersonaId(mMyPersonaId);
		// Keep the Contacts tab highlighted when this fragment is resumed
		mUserProfileFragment.setBottomMenu(mButtonContacts);
		setCurrentFragment(FRAGMENT_WINDOW, mUserProfileFragment, TAGS.USER_PROFILE);
	}
	
	public void showContactGroupSelection(int personaId, String displayName, JSONArray contactGroups) {
		mContactGroupSelectionFragment = new ContactGroupSelectionFragment(this);
		mContactGroupSelectionFragment.setPersonaId(personaId);
		mContactGroupSelectionFragment.setContactGroupList(contactGroups);
		// The groups are requested before the fragment is pushed.
		mContactGroupSelectionFragment.getContactGroups();
		mTitleContactGroupSelection = new TitleBar(displayName, false, false, false, true);
		// The field is already assigned at this point, so setTitleBarText hooks the new bar's done
		// button to this fragment.
		setTitleBarText(mTitleContactGroupSelection);
		mContactGroupSelectionFragment.setTitleBar(mTitleContactGroupSelection);
		//Hook the done button up to the group selection
		Button doneButton = (Button) findViewById(R.id.button_done);
		doneButton.setOnClickListener(mContactGroupSelectionFragment.onDoneClickListener);
		//Change the view to group selection
		setCurrentFragment(FRAGMENT_WINDOW, mContactGroupSelectionFragment, TAGS.CONTACT_GROUP_SELECTION);
	}

	@Override
	public void groupSelectionCompleted() {
		// Returns to the full contact list, not to the group that was being edited.
		selectContacts(0, null);
	}
	
	// Restores the title bar and bottom menu of a resumed fragment
	@Override
	public void resumeFragment(Fragment fragment) {
		// A null fragment is ignored. Otherwise the bar falls back to the logo and the tab falls
		// back to My Dashes when no match is found.
		if(fragment != null) {
			TitleBar titleBar = getResumedTitleBar(fragment);
			if(titleBar != null) {
				setTitleBarText(titleBar);
			}else {
				setTitleBarLogo();
			}
			ImageButton button = getResumedBottomMenu(fragment);
			if(button != null) {
				setTabViews(button);
			} else {
				setTabViews(mButtonMyDashes);
			}
			// Records the resumed fragment as current, so the settings, add and comments actions
			// apply to what is on screen after going back.
			mCurrentFragment = fragment;
		}
	}
	
}
