/*
 * A fragment whose single button checks the typed number against Android's PHONE pattern. A valid
 * number gets one SMS with the app link formatted into the invite text, followed by a confirmation
 * dialog; an invalid one only gets an error dialog. onAttach casts the host activity to
 * OnOkaySmsContactListener and makes it the dialogs' context. The host hears onSmsOkay only when
 * the user presses OK on the confirmation.
 */
package com.velvidor.android.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velvidor.android.Config;
import com.velvidor.android.R;

/**
 * Collects a phone number and texts it an invite to the app through the device's SmsManager.
 */
public class SendContactSMSInviteFragment extends Fragment {

	/**
	 * Set by the one-argument constructor and overwritten in onAttach, so dialogs are built on the
	 * attached activity.
	 */
	private Context mContext;

	/**
	 * Container Activity must implement this interface and we ensure
	 * that it does during the onAttach() callback
	 */
	public interface OnOkaySmsContactListener {
		public void onSmsOkay();
	}

	/**
	 * Assigned in onAttach; a host that does not implement the interface makes that cast throw
	 * ClassCastException.
	 */
	private OnOkaySmsContactListener mListener;

	public SendContactSMSInviteFragment(Context context) {
		super();
		mContext = context;
	}

	public SendContactSMSInviteFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sms_invite, container, false);
		final EditText phoneEditText = (EditText) view.findViewById(R.id.enter_phone_edittext);

		Button sendSms = (Button) view.findViewById(R.id.send_sms_btn);
		sendSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed before the number is matched and used as the
				// destination.
				String phoneNumber = phoneEditText.getText().toString().trim();
				if (Patterns.PHONE.matcher(phoneNumber).matches()) {
					// No sent or delivery intents are passed, so the dialog that follows only
					// reflects that the message was handed to SmsManager, not that it arrived.
					SmsManager.getDefault().sendTextMessage(phoneNumber, null,
							getString(R.string.text_sms_invite_message, Config.APP_URL), null, null);
					launchInviteDoneDialog();
				} else {
					launchInvalidPhoneDialog();
				}
			}
		});
		return view;
	}

	public void launchInviteDoneDialog() {
		new AlertDialog.Builder(mContext)
			.setMessage(R.string.invitation_sent)
			.setCancelable(true)
			.setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// On success, OK notifies the host through onSmsOkay.
					mListener.onSmsOkay();
				}
			})
			.create().show();
	}

	public void launchInvalidPhoneDialog() {
		// OK has no listener here, so it just closes the dialog without notifying the host.
		new AlertDialog.Builder(mContext)
			.setMessage(R.string.invalid_phone_error)
			.setCancelable(true)
			.setNegativeButton(R.string.text_ok, null)
			.create().show();
	}

	// Connects the fragment to the Parent Activity
	@Override
	public void onAttach(Activity activity) {
		mListener = (OnOkaySmsContactListener) activity;
		mContext = activity;
		super.onAttach(activity);
	}
}
