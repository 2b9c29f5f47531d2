/*
 * Shows a dash's settings in the create-dash layout: its name and two privacy toggles, members can
 * share content and members can add members. A padlock icon follows the toggles. Only the owner
 * (participation "O") can edit and save; other users see a member message and no save button. Save
 * compares the current values with those from the intent, starts one async update per changed
 * setting, then returns RESULT_OK and finishes.
 */
package com.velvidor.android.ui.dashlist;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.velvidor.android.R;
import com.velvidor.android.util.CommonUtils;
import com.velvidor.android.util.DashesAPIUtils;

public class DashSettingsActivity extends SherlockActivity {
	
	/**
	 * Participation code that marks the current user as the dash owner.
	 */
	private static final String OWNER_PARTICIPATION = "O";
	
	private int mDashId;
	private int mPrivacyFlags;
	private String mDashName;
	private String mMyParticipation;
	private ImageView mImagePadLock;
	/**
	 * This and mCanShare hold the live toggle state. Save compares them with mPrivacyFlags, which
	 * is never modified, so they always reflect the state at launch.
	 */
	private boolean mCanAddMembers;
	private boolean mCanShare;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        mDashId = extras.getInt("com.velvidor.android.DASH_ID");
        mDashName = extras.getString("com.velvidor.android.DASH_NAME");
        mPrivacyFlags = extras.getInt("com.velvidor.android.PRIVACY_FLAGS");
        // The participation extra must be present: initViews calls equals on it.
        mMyParticipation = extras.getString("com.velvidor.android.MY_PARTICIPATION");
        setContentView(R.layout.activity_add_dash_new);
        initViews();
	}
	
	private void initViews() {
		final boolean isOwner = mMyParticipation.equals(OWNER_PARTICIPATION);
		mCanAddMembers = DashesAPIUtils.membersCanAddMembers(mPrivacyFlags);
		mCanShare = DashesAPIUtils.membersCanShareContent(mPrivacyFlags);
		
        TextView textHeader = (TextView) findViewById(R.id.text_header);
        // The header and the add-items section of the create layout are hidden so it fits the
        // settings use.
        textHeader.setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_add_items).setVisibility(View.GONE);
        final Button buttonSave = (Button) findViewById(R.id.button_create);
        final TextView textDashName = (TextView) findViewById(R.id.edit_dash_name);
        TextView textMemberMessage = (TextView) findViewById(R.id.text_member_message);
        final ToggleButton toggleCanShare = (ToggleButton) findViewById(R.id.toggle_can_share);
        final ToggleButton toggleCanAddMembers = (ToggleButton) findViewById(R.id.toggle_can_add);
        mImagePadLock = (ImageView) findViewById(R.id.img_padlock);
        
        // The explanatory member message appears only for non-owners.
        textMemberMessage.setVisibility(isOwner ? View.GONE : View.VISIBLE);
        textDashName.setText(mDashName);
        buttonSave.setText(R.string.text_save);
        
        // Non-owners get disabled controls, so the toggle listeners below only fire for the owner.
        textDashName.setEnabled(isOwner);
        toggleCanShare.setEnabled(isOwner);
        toggleCanAddMembers.setEnabled(isOwner);
        
        toggleCanShare.setChecked(mCanShare);
        toggleCanAddMembers.setChecked(mCanAddMembers);
        // The icon is set once to match the launch flags; the toggle listeners keep it in step
        // afterwards.
        updatePadLock();
        
        toggleCanShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCanShare = toggleCanShare.isChecked();
				updatePadLock();
			}
		});
        
        toggleCanAddMembers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCanAddMembers = toggleCanAddMembers.isChecked();
				updatePadLock();
			}
		});
        
        if (isOwner) {
        	buttonSave.setEnabled(true);
        	
        	buttonSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String dashName = textDashName.getText().toString();
					// Example: the flags allow adding, then the owner unchecks the toggle.
					// mCanAddMembers becomes false, which differs from the decoded true, so
					// canAddChanged is true.
					boolean canAddChanged = mCanAddMembers == DashesAPIUtils.membersCanAddMembers(mPrivacyFlags)? false : true;
					boolean canShareChanged = mCanShare == DashesAPIUtils.membersCanShareContent(mPrivacyFlags)? false : true;
					// With nothing changed only a toast is shown, but execution still reaches
					// setResult and finish below.
					if (dashName.equals(mDashName) && !canAddChanged && !canShareChanged) {
						CommonUtils.displayToast(DashSettingsActivity.this, getString(R.string.text_no_changes), Toast.LENGTH_LONG);
						
					} else {
						if (!dashName.equals(mDashName)) {
							// Each changed setting gets its own request. The success toast is
							// shown right after the task starts, before its outcome is known.
							DashesAPIUtils dashesAPIUtils = new DashesAPIUtils();
							dashesAPIUtils.UpdateDashNameAsyncTask(DashSettingsActivity.this, mDashId, dashName).execute();
							// mDashName takes the new name at once, so a second save in the same
							// session would see no name change.
							mDashName = dashName;
							CommonUtils.displayToast(DashSettingsActivity.this, R.string.text_dash_name_updated, Toast.LENGTH_LONG);
						}
						if (canAddChanged) {
							DashesAPIUtils dashesAPIUtils = new DashesAPIUtils();
							dashesAPIUtils.UpdateMembersCanAddMembersAsyncTask(DashSettingsActivity.this, mDashId, mCanAddMembers).execute();
							CommonUtils.displayToast(DashSettingsActivity.this, R.string.text_privacy_add_members_updated, Toast.LENGTH_LONG);
						}
						if (canShareChanged) {
							DashesAPIUtils dashesAPIUtils = new DashesAPIUtils();
							dashesAPIUtils.UpdateMembersCanShareContentAsyncTask(DashSettingsActivity.this, mDashId, mCanShare).execute();
							CommonUtils.displayToast(DashSettingsActivity.this, R.string.text_privacy_can_share_updated, Toast.LENGTH_LONG);
						}
					}
					// RESULT_OK is set whether or not anything changed.
					setResult(RESULT_OK);
					finish();
				}				
			});
        	
        } else {
        	// INVISIBLE rather than GONE keeps the button's space in the layout.
        	buttonSave.setVisibility(View.INVISIBLE);
        }
	}
	
	/**
	 * The locked icon appears only when both permissions are off; if either is on, the unlocked
	 * icon shows.
	 */
	private void updatePadLock() {
		if (!mCanShare && !mCanAddMembers) {
			mImagePadLock.setImageResource(R.drawable.img_lock);
			
		} else {
			mImagePadLock.setImageResource(R.drawable.img_unlock);
		}
	}
}
