/*
 * Shows another person's profile and their dashes, with a button to follow or unfollow them. The
 * caller sets mPersonaId and mMyPersonaId through the setters before the view is created, because
 * onCreateView requests the profile for mPersonaId right away. The profile reply fills the bio,
 * title and photo, reveals the follow button when the profile is not the viewer's own, and then
 * asks the host to load this person's dashes. Follow and unfollow replies update
 * mFollowedByMeLinkId, which decides the button's label, background and click listener. The host
 * must implement DashesInterface, setTitleBar and getUserProfileDashes.
 */
package com.velvidor.android.ui.userprofile;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.velvidor.android.R;
import com.velvidor.android.api.DashesApiHelper;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.api.UsersApiHelper;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.ui.dashlist.DashesInterface;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

// Fragment to show user's info and list of her/his dashes

public class UserProfileFragment extends SherlockFragment implements ResponseReceiver {
	// Tag for logs
	private final static String TAG = "UserProfileActivity";
	
	// Interface that we should provide
	private setTitleBar mSetTitleListener;
	private getUserProfileDashes mGetUserDashesListener;
	
	private ImageButton mButtonBottomMenu;
	private TitleBar mTitleUserProfile;
	private DashesInterface mDashesInterfaceListener;
	private UsersApiHelper mUsersApiHelper;
	
	// Views associated with user profile 
	private Button mButtonAddPerson;
	private TextView mButtonDashCount;
	private TextView mTextUserBio;
	private ImageView mImageUserPhoto;
	
	private DashesApiHelper mDashesApiHelper;	
	private int mFollowedByMeLinkId; // followedByMeLinkId from UserProfile, used to unfollow person
	
	private int mPersonaId = 0;
	private int mMyPersonaId = 0; // My persona Id to follow person
	
	/**
	 * Bundle keys read from a user-profile reply. The follow reply is read with a separate, fully
	 * qualified key instead.
	 */
	private interface Tags {
		public String DISPLAY_NAME = "displayName";
		public String FOLLOWED_BY_ME_LINK_ID = "followedByMeLinkId";
		public String PROFILE_PHOTO_URL = "profilePhotoUrl";
		public String PROFILE_THUMB_URL = "profilePhotoThumbnailUrl";
		public String BIO = "bio";
	}

	public static UserProfileFragment newInstance() {
		return new UserProfileFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {

		View mMyView = inflater.inflate(R.layout.fragment_user_profile, container, false);
		
		// Views associated with user's info
		mImageUserPhoto = (ImageView) mMyView.findViewById(R.id.image_user_photo);
		mButtonDashCount = (TextView) mMyView.findViewById(R.id.button_dashes_count);
		mButtonAddPerson = (Button) mMyView.findViewById(R.id.button_add_person);
		mTextUserBio = (TextView) mMyView.findViewById(R.id.text_user_bio);
		
		// Hidden until the profile has loaded
		mButtonAddPerson.setVisibility(View.GONE);
				
		// Load the user's profile
		mUsersApiHelper = new UsersApiHelper(getActivity(), this);
		// The request goes out as soon as the view exists, and the reply arrives in
		// onRequestSuccess. With mPersonaId still at its default of 0, persona 0 is requested.
		mUsersApiHelper.getUser(mPersonaId);

		return mMyView;
	}
	
	// On resume method - calls fragment resume to set action bar based on that
	@Override
	public void onResume() {
		// When activity is recreated and resumed, the action bar
		// may need to be reconfigured.
		mDashesInterfaceListener.resumeFragment(this);
	    super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure the host activity implements DashesInterface, setTitleBar and getUserProfileDashes.
		try {
			mDashesInterfaceListener = (DashesInterface) activity;
			mSetTitleListener = (setTitleBar) activity;
			mGetUserDashesListener = (getUserProfileDashes) activity;
		} catch (ClassCastException e) {
			// The first cast that fails stops the remaining ones from being assigned. The rethrown
			// message names the activity.
			throw new ClassCastException(activity.toString()
					+ " must implement corresponding interfaces");
		}
	}

	public ImageButton getBottomMenu() {
		return mButtonBottomMenu;
	}

	public void setBottomMenu(ImageButton buttonBottomMenu) {
		this.mButtonBottomMenu = buttonBottomMenu;
	}

	public TitleBar getTitleBar() {
		return mTitleUserProfile;
	}

	public void setTitleBar(TitleBar titleBarText) {
		this.mTitleUserProfile = titleBarText;
	}

	/**
	 * Must be called before the view is created, since onCreateView uses this id for the profile
	 * request and LoadUserDashes uses it for the dash list.
	 */
	public void setPersonaId(int personaId) {
		this.mPersonaId = personaId;
	}
	
	/**
	 * Compared with mPersonaId to tell whether this is the viewer's own profile, and sent as the
	 * follower id in a follow request.
	 */
	public void setMyPersonaId(int myPersonaId) {
		this.mMyPersonaId = myPersonaId;
	}
	
	View.OnClickListener followListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mDashesApiHelper = new DashesApiHelper(getActivity(), UserProfileFragment.this);
			// No follow is sent for one's own profile or when no persona id has been set.
			if ((mPersonaId != mMyPersonaId) && (mPersonaId != 0)) {
				mDashesApiHelper.followPerson(mPersonaId, mMyPersonaId);
			}
		}
	};
	
	View.OnClickListener unfollowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mDashesApiHelper = new DashesApiHelper(getActivity(), UserProfileFragment.this);
			// SetAddPersonButton attaches this listener only while the link id is nonzero.
			mDashesApiHelper.unfollowPerson(mFollowedByMeLinkId);
		}
	};
	
	// ResponseReceiver
	@Override
	public void onRequestSuccess(int token, Response response) {
		switch (token) {
		// Each follow change stores the new link id (0 after an unfollow) and redraws the button,
		// so it flips between add and added without reloading the profile.
		case RequestTokens.REQUEST_FOLLOW_PERSON:
			mFollowedByMeLinkId = response.getResults().getInt("com.velvidor.android.FOLLOWED_BY_ME_LINK_ID");
			SetAddPersonButton();
			break;
		case RequestTokens.REQUEST_UNFOLLOW_PERSON:
			mFollowedByMeLinkId = 0;
			SetAddPersonButton();
			break;
		// Once the profile fields are shown, the host is asked to fill the dash list for the same
		// persona.
		case RequestTokens.REQUEST_GET_USER_PROFILE:
			LoadUserInfo(response);
			LoadUserDashes();
			break;	
		default:
			break;
		}
	}
	
	private void LoadUserInfo(Response response) {
		Bundle bundle = response.getResults();
		String displayName = bundle.getString(Tags.DISPLAY_NAME);
		String bio = bundle.getString(Tags.BIO);
		// A reply without this key reads as 0, which SetAddPersonButton treats as not followed.
		mFollowedByMeLinkId = bundle.getInt(Tags.FOLLOWED_BY_ME_LINK_ID);
		String profileThumbUrl = bundle.getString(Tags.PROFILE_THUMB_URL);
		
		if (!TextUtils.isEmpty(bio))
			mTextUserBio.setText(bio);
		
		// Set title
		mTitleUserProfile = new TitleBar(displayName, false, false, false, false);
		mSetTitleListener.setTitleBarText(mTitleUserProfile);
		
		String userBio = bundle.getString(Tags.BIO);
		if (!TextUtils.isEmpty(userBio))
			mTextUserBio.setText(userBio);
		
		// If this is not my profile, set up the add person button
		if (mPersonaId != mMyPersonaId) {
			// The button is shown only on another person's profile; on one's own it stays hidden
			// from onCreateView. For example, with mPersonaId 42 and mMyPersonaId 7 the button is
			// set up and shown.
			SetAddPersonButton();
			mButtonAddPerson.setVisibility(View.VISIBLE);
		}
		
		// Load photo
		if (!TextUtils.isEmpty(profileThumbUrl)) {
			String accessToken = Prefs.getString(getActivity(), "com.velvidor.android.ACCESS_TOKEN");
			// Call AuthorizedImageLoader after getting Access Token
			AuthorizedImageLoader.getInstance(getActivity()).displayImage(
			        profileThumbUrl, mImageUserPhoto, accessToken);
		} else {
			mImageUserPhoto.setImageResource(R.drawable.test_dash_image);
		}
	}
	
	// Depending on whether the current profile is followed we set up the add person button
	private void SetAddPersonButton() {
		// Any nonzero link id counts as followed, so the button offers to unfollow; 0 offers to
		// follow.
		if (mFollowedByMeLinkId != 0) {
			mButtonAddPerson.setText(R.string.text_added_person);
			mButtonAddPerson
					.setBackgroundResource(R.drawable.btn_blue_rounded);
			mButtonAddPerson.setOnClickListener(unfollowListener);
		} else {
			mButtonAddPerson.setText(R.string.text_add_person);
			mButtonAddPerson
					.setBackgroundResource(R.drawable.img_button_grey);
			mButtonAddPerson.setOnClickListener(followListener);
		}
	}
	
	private void LoadUserDashes() {
		// The host fills the given container with the dashes of mPersonaId.
		mGetUserDashesListener.getUserDashes(mPersonaId, R.id.fragment_user_dash_list); 
	}

	@Override
	public void onRequestError(int token, Exception e) {
		
	}
	
	public int getPersonaId()
	{
		return mPersonaId;
	}
	
	public void UpdateDashCount(int dashCount) {
		// For 5 this shows "Dashes (5)". It needs onCreateView to have run, since the view is
		// looked up there.
		mButtonDashCount.setText("Dashes (" + dashCount + ")");
	}
	
	//public interface for setting title bar
	public interface setTitleBar {
		public void setTitleBarText(TitleBar titlebar);
	}
	
	//public interface for retrieving user dashes
	public interface getUserProfileDashes {
		/**
		 * viewId is the container the host should put the dash list in; this fragment passes
		 * R.id.fragment_user_dash_list.
		 */
		public void getUserDashes(int personaId, int viewId);
	}
}
