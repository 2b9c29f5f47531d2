/*
 * Shows the signed-in user's own profile. When the view is created it requests the current user,
 * and the reply fills the bio, the photo and the title. onAttach casts the host activity to
 * DashesInterface, setTitleBar, onQRClick and onSignOut, and the QR, sign-out, title and resume
 * steps call back into it. Replies arrive through onRequestSuccess, which either stores the follow
 * link id after a follow or unfollow, or loads the profile from a get-me or user-profile reply.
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

public class OwnerProfileFragment extends SherlockFragment implements ResponseReceiver {
	// Tag for logs
	private final static String TAG = "UserProfileFragment";

	private Button buttonSignOut;
	private setTitleBar mSetTitleListener;
	// Dash interface listener
	private DashesInterface mDashesInterfaceListener;
	private ImageButton mButtonBottomMenu;
	private TitleBar mTitleOwnerProfile;
	private UsersApiHelper usersApiHelper;
	private onQRClick mQrListener;
	
	//Owner info views
	private TextView textMyQrCode;
	private ImageButton buttonQrCode;
	private ImageView ivUserPhoto;
	private Button buttonDashCount;
	
	private onSignOut mSignOutListener;
	private DashesApiHelper dashesApiHelper;
	private int mFollowedByMeLinkId; // followedByMeLinkId from UserProfile, used to unfollow person
	
	private TextView textBio;
	private int mPersonaId = 0;
	private int mMyPersonaId = 0; // My persona Id to follow person
	
	
	
	// Creates a new owner profile fragment
	public static OwnerProfileFragment newInstance() {
		return new OwnerProfileFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_owner_profile, container, false);
		//OwnerProfile views
		ivUserPhoto = ((ImageView) v.findViewById(R.id.image_owner_photo));
		//   Bio
		textBio = ((TextView) v.findViewById(R.id.text_owner_bio));
		//   QRCodeShow Button
		textMyQrCode = ((TextView) v.findViewById(R.id.text_qrcode));
		buttonQrCode = ((ImageButton)v.findViewById(R.id.button_qrcode));
		//    Signout
		buttonSignOut = ((Button) v.findViewById(R.id.button_logout));
				
		//button column setup
		textMyQrCode.setOnClickListener(qrCodeClick);
		// The QR text and the QR button share one listener, so either one opens the QR code
		// through the host.
		buttonQrCode.setOnClickListener(qrCodeClick);
		buttonSignOut.setOnClickListener(signOutClick);
				
		// Load the owner's profile
		usersApiHelper = new UsersApiHelper(getActivity(), this);
		// getMe is asynchronous. Its reply comes back to onRequestSuccess and fills the views
		// found above, so those lookups must happen first.
		usersApiHelper.getMe();
		
		return v;
	}
	
	View.OnClickListener qrCodeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// mQrListener is set in onAttach, which runs before onCreateView, so it is already set
			// whenever this click can happen.
			mQrListener.onMyQRCodeClick();
		};
	};
	
	View.OnClickListener signOutClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mSignOutListener.onSignOutClick();
		};
	};
	
	View.OnClickListener followListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dashesApiHelper = new DashesApiHelper(getActivity(), OwnerProfileFragment.this);
			// No follow is sent for one's own profile or when no persona id is set.
			if ((mPersonaId != mMyPersonaId) && (mPersonaId != 0)) {
				dashesApiHelper.followPerson(mPersonaId, mMyPersonaId);
			}
		}
	};
	
	View.OnClickListener unfollowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dashesApiHelper = new DashesApiHelper(getActivity(), OwnerProfileFragment.this);
			// The link id comes from the last profile or follow reply and is 0 after an unfollow.
			dashesApiHelper.unfollowPerson(mFollowedByMeLinkId);
		}
	};
	
	public interface onQRClick {
		public void onMyQRCodeClick();
	}
	
	public interface setTitleBar {
		public void setTitleBarText(TitleBar titlebar);
	}

	public interface onSignOut {
		public void onSignOutClick();
	}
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
		// Make sure the host activity implements the interfaces this fragment needs.
		try {
			mDashesInterfaceListener = (DashesInterface) activity;
			mSetTitleListener = (setTitleBar) activity;
			mQrListener = (onQRClick) activity;
			mSignOutListener = (onSignOut) activity;
		} catch (ClassCastException e) {
			// The first cast that fails stops the remaining ones from being assigned. The rethrown
			// message names the activity through its toString.
			throw new ClassCastException(activity.toString()
					+ " must implement corresponding interface");
		}
	}

	public ImageButton getBottomMenu() {
		return mButtonBottomMenu;
	}

	public void setBottomMenu(ImageButton buttonBottomMenu) {
		this.mButtonBottomMenu = buttonBottomMenu;
	}

	public TitleBar getTitleBar() {
		return mTitleOwnerProfile;
	}

	public void setTitleBar(TitleBar titleBarText) {
		this.mTitleOwnerProfile = titleBarText;
	}

	/**
	 * Writes the count as "Dashes (n)", so 12 gives "Dashes (12)".
	 */
	public void UpdateDashCount(int dashCount) {
		// fragment_owner_profile has no dash-count button, so buttonDashCount stays unset there.
		if (buttonDashCount != null)
			buttonDashCount.setText("Dashes (" + dashCount + ")");
	}
	
	// ResponseReceiver
	@Override
	public void onRequestSuccess(int token, Response response) {
		switch (token) {
		// After a follow, the new link id is kept so that a later unfollow can name it; after an
		// unfollow it drops to 0.
		case RequestTokens.REQUEST_FOLLOW_PERSON:
			mFollowedByMeLinkId = response.getResults().getInt("com.velvidor.android.FOLLOWED_BY_ME_LINK_ID");
			break;
		case RequestTokens.REQUEST_UNFOLLOW_PERSON:
			mFollowedByMeLinkId = 0;
			break;
		// A get-me reply and a user-profile reply are read the same way, from the same bundle
		// keys.
		case RequestTokens.REQUEST_GET_ME:
		case RequestTokens.REQUEST_GET_USER_PROFILE:
			LoadUserInfo(response);
			break;	
		default:
			break;
		}
	}
	
	private void LoadUserInfo(Response response) {
		// A missing link id key reads as 0. A missing bio or photo URL reads as null, which the
		// isEmpty checks below handle.
		Bundle bundle = response.getResults();
		String displayName = bundle.getString("com.velvidor.android.DISPLAY_NAME");
		String bio = bundle.getString("com.velvidor.android.BIO");
		mFollowedByMeLinkId = bundle.getInt("com.velvidor.android.FOLLOWED_BY_ME_LINK_ID");
		String profileThumbUrl = bundle.getString("com.velvidor.android.PROFILE_PHOTO_THUMBNAIL_URL");
		
		// An empty bio leaves whatever text the layout already had.
		if (!TextUtils.isEmpty(bio))
			textBio.setText(bio);
		
		// Set title
		mTitleOwnerProfile = new TitleBar(displayName, false, false, false, false);
		// The title carries only the display name with all four flags false. It is kept for
		// getTitleBar and also pushed to the host.
		mSetTitleListener.setTitleBarText(mTitleOwnerProfile);

		// Load photo
		if (!TextUtils.isEmpty(profileThumbUrl)) {
			// The stored access token is passed to the image loader together with the thumbnail
			// URL.
			String accessToken = Prefs.getString(getActivity(), "com.velvidor.android.ACCESS_TOKEN");
			// Call AuthorizedImageLoader after getting Access Token
			AuthorizedImageLoader.getInstance(getActivity()).displayImage(
			        profileThumbUrl, ivUserPhoto, accessToken);
		} else {
			// With no thumbnail URL, a bundled drawable fills the photo.
			ivUserPhoto.setImageResource(R.drawable.test_dash_image);
		}
	}
	
	@Override
	public void onRequestError(int token, Exception e) {
		
	}
	
	public int getPersonaId()
	{
		return mPersonaId;
	}
}
