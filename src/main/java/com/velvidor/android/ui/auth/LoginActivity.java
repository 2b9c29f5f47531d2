/*
 * Signs a user in, either at start-up when a saved username and a stored refresh token both exist,
 * or with the typed username and password. Each request result arrives in onRequestSuccess or
 * onRequestError, whichever request was sent. A success saves the username, closes the loading
 * dialog and opens the dashes list. Connection-type errors repeat the typed login up to
 * Config.RETRY_MAX more times. The sign-up and forgot-password screens start from here, and a
 * successful sign-up also opens the dashes list.
 */
package com.velvidor.android.ui.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velvidor.android.Config;
import com.velvidor.android.R;
import com.velvidor.android.api.AuthApiHelper;
import com.velvidor.android.ui.dashlist.DashesActivity;
import com.velvidor.android.ui.widget.LoadingDialog;
import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LoginActivity extends SherlockFragmentActivity implements ResponseReceiver {
    
	
	private static final String TAG = "LoginActivity";
	
	/**
	 * Matched in onActivityResult to pick out the result coming back from the sign-up screen.
	 */
	private static final int REQUEST_CODE_SIGN_UP = 1;
	
	/**
	 * Preference file and keys for the saved login; within this class the password key is only
	 * ever removed, never written.
	 */
	private static final String SPF_NAME = "dashlogin";
	private static final String SPF_USERNAME = "username";
	private static final String SPF_PASSWORD = "password";

    private EditText mEditUsername;
    private EditText mEditPassword;
    private Dialog mDialog;
    
    /**
     * Counts automatic retries since the last button press; it is reset in onLoginClick and
     * compared with Config.RETRY_MAX in onRequestError.
     */
    private int mRetryAttempts;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        mEditUsername = (EditText)findViewById(R.id.edit_email);

        mEditPassword = (EditText)findViewById(R.id.edit_password);
        mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// The keyboard's Go action in the password field works like the login button;
				// returning true marks the action as consumed.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onLoginClick(null);
					result = true;
				}
				return result;
			}
		});
        
        mDialog = new LoadingDialog(this, R.string.text_logging_in);
        
        SharedPreferences login = getSharedPreferences(SPF_NAME, MODE_PRIVATE);
        String username = login.getString(SPF_USERNAME, "");
        String refreshToken = Prefs.getString(this, "com.velvidor.android.REFRESH_TOKEN");
        
        // Signing in automatically needs both values to be non-empty; a saved username with an
        // empty token only focuses the username field. The username is copied into the field
        // because onRequestSuccess saves whatever the field holds.
        if(username.length() > 0 && refreshToken.length() > 0){
        	mEditUsername.setText(username);
        	new AuthApiHelper(this, this).refreshToken();
        	mDialog.show();
        }else{
        	mEditUsername.requestFocus();
        }
    }
    
    public void onLoginClick(View v){
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(mEditUsername.getWindowToken(), 0);
    	// Resetting the counter here gives each button press a fresh set of retries.
    	mRetryAttempts = 0;
    	attemptLogin();
    }
    
    private void attemptLogin(){
    	String username = mEditUsername.getText().toString();
        String password = mEditPassword.getText().toString();

    	// Both fields only need to be non-empty; their format is not checked before the request.
    	if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
    		new AuthApiHelper(this, this).login(username, password);
    		mDialog.show();
    	}
    	else{
    		Toast.makeText(this, R.string.text_please_fill_fields, Toast.LENGTH_LONG).show();
    	}
    }
    
    public void onSignUpClick(View v){
    	Intent intent = new Intent(this, SignUpActivity.class);
    	startActivityForResult(intent, REQUEST_CODE_SIGN_UP);
    }
    
    public void onForgotPasswordClick(View v){
    	Intent intent = new Intent(this, ForgotPasswordActivity.class);
    	startActivity(intent);
    }

	@Override
	public void onRequestSuccess(int requestToken, Response response) {
		SharedPreferences login = getSharedPreferences(SPF_NAME, MODE_PRIVATE);
		String username = mEditUsername.getText().toString();
		// Only the email is kept: the saved login signs in again with the stored refresh token.
		login.edit()
			.putString(SPF_USERNAME, username)
			.remove(SPF_PASSWORD)
			.commit();
		
		// The dialog is dismissed before any toast or screen change, whether the success came from
		// the refresh token or from the typed login.
		mDialog.dismiss();
        
        Calendar today = Calendar.getInstance();
        SimpleDateFormat curFormater = new SimpleDateFormat("MM/dd"); 
        String todayDate = curFormater.format(today.getTime());
        
        String eeMsg = null;
        String dashesTeam = " from the Dashes Team!";
       
        // The date is formatted as month and day, so on 31 October todayDate is "10/31" and a
        // greeting toast appears before the list opens.
        if( (todayDate.equals("10/31")) ) {
        	eeMsg = "Happy Halloween";
        }    

        if (eeMsg != null) {
        	Toast.makeText(this, (eeMsg + dashesTeam), Toast.LENGTH_LONG).show();
        }
        
        Intent intent = new Intent(this, DashesActivity.class);
        startActivity(intent);
        // Finishing keeps login out of the back stack, so Back from the list does not return here.
        finish();
	}

	@Override
	public void onRequestError(int requestToken, Exception e) {
		if(mDialog.isShowing()){
			mDialog.dismiss();
		}
		
		String error = e.toString();
		Log.e(TAG, error);
		String message = e.getMessage();
		// An empty message or a connect timeout counts as a connection failure and repeats the
		// typed login. attemptLogin runs before the counter grows, so with a RETRY_MAX of 3
		// retries run at counts 0, 1 and 2, and the fourth failure shows the connection error.
		// After a failed refresh-token start the retry uses the fields, so it only shows the
		// fill-fields hint if the password field is empty.
		if(TextUtils.isEmpty(message) || error.contains("ConnectTimeoutException")){
			if(mRetryAttempts < Config.RETRY_MAX){
				attemptLogin();
				mRetryAttempts++;
			}
			else{
				Toast.makeText(this, R.string.error_connection, Toast.LENGTH_LONG).show();
			}
		}
		else if(message.equalsIgnoreCase("No value for access_token")){
			Toast.makeText(this, R.string.error_login, Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK goes straight to the list; SignUpActivity sets it only after it has
		// registered, logged in and saved the name.
		if(requestCode == REQUEST_CODE_SIGN_UP && resultCode == RESULT_OK){
			Intent intent = new Intent(this, DashesActivity.class);
	        startActivity(intent);
	        finish();
		}
	}
}
