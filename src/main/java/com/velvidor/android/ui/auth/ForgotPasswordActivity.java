/*
 * Lets a user ask for a password-reset email in two chained requests. The typed address must first
 * match the platform email pattern. An access token is then fetched, and only the success callback
 * for that request sends the forgot-password call. Both API helpers report back to this activity,
 * so the request token tells which step has finished. Any later success shows a confirmation and
 * closes the screen.
 */
package com.velvidor.android.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvidor.android.R;
import com.velvidor.android.api.AuthApiHelper;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.api.UsersApiHelper;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

public class ForgotPasswordActivity extends SherlockFragmentActivity implements ResponseReceiver{
	
	private EditText mEmail;
	
	private UsersApiHelper mUsersApiHelper;
	private AuthApiHelper mAuthApiHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
        
        // The Up arrow this enables is handled in onOptionsItemSelected, which sends the user back
        // to the login screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.img_background_actionbar));
        
        mEmail = (EditText)findViewById(R.id.edit_email);
        
        mAuthApiHelper = new AuthApiHelper(this, this);
        mUsersApiHelper = new UsersApiHelper(this, this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch(item.getItemId()){
		case android.R.id.home:
			Intent intent = new Intent(this, LoginActivity.class);
			// CLEAR_TOP closes the activities above a login screen already in the task rather than
			// stacking a new one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
    
    public void onContinueClick(View v){
    	// The address is checked on the device first, so text such as "abc" only shows a hint and
    	// no request is sent.
    	if(Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()){
	    	InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the token request starts so the result toasts are not
			// covered.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			mAuthApiHelper.getAccessToken();
    	}else{
    		Toast.makeText(this, R.string.text_valid_email, Toast.LENGTH_LONG).show();
    	}
    }

	@Override
	public void onRequestSuccess(int requestToken, Response response) {
		switch(requestToken){
		case RequestTokens.REQUEST_GET_ACCESS_TOKEN:
			// The email is read from the field again here, so the reset goes to whatever the field
			// holds when the token arrives.
			mUsersApiHelper.forgotPassword(mEmail.getText().toString());
			break;
		default:
			// Any token other than the access-token request, in practice the forgot-password call,
			// counts as the final step.
			Toast.makeText(this, R.string.text_email_success, Toast.LENGTH_LONG).show();
			finish();
			break;
		}
	}

	@Override
	public void onRequestError(int requestToken, Exception e) {
		// Errors are told apart only by the exception's text: anything containing "Timeout" gets
		// the timeout message, and nothing is retried.
		if(e.toString().contains("Timeout")){
			Toast.makeText(this, R.string.error_forgot_password_timeout, Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
		}
	}
}
