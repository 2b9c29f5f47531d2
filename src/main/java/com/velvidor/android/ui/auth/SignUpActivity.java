/*
 * Registers a new account through a chain of four requests, each started from onRequestSuccess
 * when the previous one succeeds. The steps are an access token, registration, a login with the
 * new email and password, and an update of the user's name. That update uses the id returned by
 * registration. Only after the last step does the screen return RESULT_OK to its caller and close.
 * The loading dialog stays up across the chain and is dismissed on a password mismatch, on an
 * error or at the end.
 */
package com.velvidor.android.ui.auth;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvidor.android.R;
import com.velvidor.android.api.AuthApiHelper;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.api.UsersApiHelper;
import com.velvidor.android.ui.widget.LoadingDialog;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

public class SignUpActivity extends SherlockFragmentActivity implements ResponseReceiver{

	private EditText mEditName;
	private EditText mEditEmail;
	private EditText mEditPassword;
	private EditText mEditConfirmPassword;
	private TextView mTextAgreeWithTerms;
	
	private UsersApiHelper mUsersApiHelper;
	private AuthApiHelper mAuthApiHelper;
	
	/**
	 * Set from the registration response and kept until the name update that follows the login.
	 */
	private int mUserId;
	
	private Dialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.img_background_actionbar));
        
        mEditName = (EditText)findViewById(R.id.edit_name);
        mEditEmail = (EditText)findViewById(R.id.edit_email);
        mEditPassword = (EditText)findViewById(R.id.edit_password);
        mEditConfirmPassword = (EditText)findViewById(R.id.edit_confirm_password);
        mTextAgreeWithTerms = (TextView)findViewById(R.id.text_argree_with_terms);
        // The terms text is parsed as HTML and given LinkMovementMethod so that its links respond
        // to taps.
        mTextAgreeWithTerms.setText(Html.fromHtml(getString(R.string.text_agree_with_terms)));
        mTextAgreeWithTerms.setMovementMethod(LinkMovementMethod.getInstance());
        
        mDialog = new LoadingDialog(this, R.string.text_registering_user);
        
        mAuthApiHelper = new AuthApiHelper(this, this);
        mUsersApiHelper = new UsersApiHelper(this, this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch(item.getItemId()){
		case android.R.id.home:
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	public void onSignUpClick(View v){
		// Nothing is checked on the device here; the password comparison waits until the token
		// request has succeeded.
		mAuthApiHelper.getAccessToken();
		mDialog.show();
	}

	@Override
	public void onRequestSuccess(int requestToken, Response response) {
		switch(requestToken){
		case RequestTokens.REQUEST_GET_ACCESS_TOKEN:
			String password = mEditPassword.getText().toString();
			String confirmPassword = mEditConfirmPassword.getText().toString();
			if(password.equals(confirmPassword)){
				mUsersApiHelper.register(mEditName.getText().toString(), mEditEmail.getText().toString(), mEditPassword.getText().toString());
			}
			else{
				// On a mismatch the chain stops after the token step and no account is registered.
				mDialog.dismiss();
				Toast.makeText(this, R.string.text_confirm_password_mismatch, Toast.LENGTH_LONG).show();
			}
			break;
		case RequestTokens.REQUEST_REGISTER:
			// The id is read from the response results under this key and used in the
			// REQUEST_LOGIN step.
			mUserId = response.getResults().getInt("com.velvidor.android.USER_ID");
			mAuthApiHelper.login(mEditEmail.getText().toString(), mEditPassword.getText().toString());
			break;
		case RequestTokens.REQUEST_LOGIN:
			// The typed name is sent once more, now with the new id, after the login has
			// succeeded.
			mUsersApiHelper.updateUserName(mUserId, mEditName.getText().toString());
			break;
		case RequestTokens.REQUEST_CHANGE_USER_DATA:
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	public void onRequestError(int requestToken, Exception e) {
		if(mDialog.isShowing()){
			mDialog.dismiss();
		}
		// An empty exception message is shown as a connection error and anything else as the
		// generic one. Unlike login, nothing is retried, and the chain stops at whichever step
		// failed.
		int textId = R.string.error_unknown;
		String message = e.getMessage();
		if(TextUtils.isEmpty(message)){
			textId = R.string.error_connection;
		}
		Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
	}
}
