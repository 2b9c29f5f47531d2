/*
 * Shows four invite options and forwards each button tap to the host activity through
 * OnContactBtnClick, so this fragment does no invite work itself. onAttach binds the activity as
 * both the click handler and the DashesInterface before any view exists. onResume reports the
 * fragment to that interface each time it comes back on screen. It also listens for the OK of the
 * email and SMS invite fragments and sends both to moveBack.
 */
package com.velvidor.android.ui.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.velvidor.android.R;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.ui.dashlist.DashesInterface;

public class AddContactsFragment extends SherlockFragment implements SendContactEmailInviteFragment.OnOkayContactListener, SendContactSMSInviteFragment.OnOkaySmsContactListener
{
	private Button btnDashUsers;
	private Button btnQr;
	private Button btnEmail;
	private Button btnSMS;
	private ImageButton mButtonBottomMenu;
	private TitleBar mTitleBar;
	private OnContactBtnClick mListener;
	private DashesInterface mFragmentResumeListener;
	
	@Override
	public void onResume()
	{
		// The report comes before super.onResume. The listener is set in onAttach, which the
		// framework runs before onResume, so it is not null here.
		mFragmentResumeListener.resumeFragment(this);
		super.onResume();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {   
    	View view = inflater.inflate(R.layout.fragment_add_contacts, container, false);
    	
    	// Search Dash Users
    	btnDashUsers = (Button) view.findViewById(R.id.button_dash_users);
    	// mListener is bound in onAttach, which runs before onCreateView, so each click handler
    	// calls it directly.
    	btnDashUsers.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mListener.sendDashUsers();
			}
		});
    	
    	// Dash Flash (QR)
    	btnQr = (Button) view.findViewById(R.id.button_dash_flash);
    	btnQr.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mListener.sendQr();
			}
		});
    	
    	// Send Email
    	btnEmail = (Button) view.findViewById(R.id.button_email);
    	btnEmail.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mListener.sendEmail();
			}
		});
    	
    	// Send SMS
    	btnSMS = (Button) view.findViewById(R.id.button_sms);
    	btnSMS.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mListener.sendSMS();
			}
		});
    	
		return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
    	super.onSaveInstanceState(bundle);
    }
        
	@Override
	public void onAttach(Activity activity) 
	{
		try
		{
			// Both casts run before super.onAttach. If the activity lacks either interface, the
			// exception is rethrown with the activity named, so a wrong host fails at attach time
			// and not on the first click.
			this.mFragmentResumeListener = (DashesInterface) activity;
			this.mListener = (OnContactBtnClick) activity;
		}
        catch (ClassCastException e)
        {
        	throw new ClassCastException(activity.toString()
                    + " must implement OnContactBtnClick and OnFragmentResume interfaces");
        }
		super.onAttach(activity);
	}
	
	/**
	 * Kept only for callers; nothing else in this class reads the bottom menu or the title bar.
	 */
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
	
	@Override
	public void onOkay() {
		moveBack();
	}
	
	@Override
	public void onSmsOkay() {
		moveBack();
	}
	
	/**
	 * Both invite confirmations end here, and the body is empty, so neither one does anything more
	 * in this fragment.
	 */
	public void moveBack() 
	{
	}
	
	public interface OnContactBtnClick
    {
        public void sendDashUsers();
        public void sendQr();
        public void sendEmail();
        public void sendSMS();
    }
	
}
