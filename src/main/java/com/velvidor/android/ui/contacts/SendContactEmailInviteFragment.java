/*
 * Shows an email field with a send button. A valid address starts InviteAsyncTask, which posts it
 * as a form to the invite endpoint with a Bearer token from Prefs and then shows either a sent
 * dialog or an error dialog. onAttach casts the host activity to OnOkayContactListener, and the
 * host is told through onOkay when the user confirms the sent dialog. mContext backs the progress
 * dialog, the alert dialogs and the token lookup, so it must be set, either by the one-argument
 * constructor or by onAttach, before a send.
 */
package com.velvidor.android.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velvidor.android.R;
import com.velvidor.android.util.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendContactEmailInviteFragment extends Fragment{

	private Context mContext;
	/**
	 * Sent as the dashId form field with each invite; it is only ever assigned 0, so every request
	 * carries "0".
	 */
	private int mDashId;
	private final String TAG = "SendContactEmailInviteFragment";

    /**
     * Container Activity must implement this interface and we ensure
     * that it does during the onAttach() callback
     */
    public interface OnOkayContactListener {
        public void onOkay();
    }
		
	/**
	 * onAttach later replaces this context with the host activity.
	 */
	public SendContactEmailInviteFragment(Context context) {
		super();
		mContext = context;
		mDashId = 0;
	    
	}
	
	public SendContactEmailInviteFragment() {
		super();
	}
	
    /**
     * Assigned only in onAttach; the OK button of the sent dialog calls it.
     */
    private OnOkayContactListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_invite, container, false);
        final EditText emailEditText = (EditText) view.findViewById(R.id.enter_email_edittext);
        
        Button sendEmail = (Button) view.findViewById(R.id.send_invite_btn);
        sendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming stops leading or trailing spaces from failing the pattern check.
				String email = emailEditText.getText().toString().trim();
				if(validateEmailAddress(email)){
					new InviteAsyncTask().execute(email);	
				} else {
					launchInvalidEmailDialog();
				}
			}
        });
        return view;
	}

	/**
	 * Posts the email invite to the API.
	 */
	public class InviteAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Opened in onPreExecute on the UI thread and dismissed in onPostExecute whatever the
		 * outcome.
		 */
		ProgressDialog mDialog;
		
		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(mContext, "", "Inviting...");
			super.onPreExecute();
		}
		
	    @Override
	    protected String doInBackground(String... params) {
			// Exactly one argument is expected: the address passed by the click handler.
			String email = params[0];
	    	StringBuilder jsonResult = new StringBuilder();
	        HttpClient httpClient = new DefaultHttpClient();
	        
	        final String API_URL = "https://api.example/api/v1/";
	        String callURL = API_URL + "invite";
	        
          Log.d(TAG, "Get Followers URL: " + callURL);
	        
	        HttpPost httpPost = new HttpPost(callURL);
	        
	        String authToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");		
	        httpPost.addHeader("Authorization", "Bearer " + authToken);
	        
	        
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        	nameValuePairs.add(new BasicNameValuePair("dashId", Integer.toString(mDashId)));
	        	nameValuePairs.add(new BasicNameValuePair("appUrl", "https://app.example/login"));
	        	nameValuePairs.add(new BasicNameValuePair("email", email));
				// The three fields are sent form-urlencoded in the request body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse response = httpClient.execute(httpPost);
				
				StatusLine statusLine = response.getStatusLine();
				// Any status other than 200, including other 2xx codes, is treated as a failure.
				if(statusLine.getStatusCode() != HttpStatus.SC_OK){
					  // The error dialog is shown on the UI thread in onPostExecute.
					  Log.e(TAG, "Http error: " + response.getStatusLine());
					  return null;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
	        
	        // Nothing is ever appended to jsonResult, so this returns an empty string.
	        // onPostExecute treats any non-null result as sent; a failed request returns null above.
	        return jsonResult.toString();
	    }
	    
		@Override
		protected void onPostExecute(String result) 
		{
			// The progress dialog is closed before either result dialog is shown.
			mDialog.dismiss();
			if (result == null) {
				launchErrorDialog();
			} else {
				launchInviteDoneDialog();
			}
		}
	}
	
	
    public boolean validateEmailAddress(String emailToValidate){
    	return android.util.Patterns.EMAIL_ADDRESS.matcher(emailToValidate).matches();
	}
	
    public void launchInviteDoneDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext);
    	alertDialogBuilder.setMessage(R.string.invitation_sent)
			.setCancelable(true)
			.setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			 	public void onClick(DialogInterface dialog,int id) {
			 		// Only this OK button notifies the host; dismissing the dialog with back
			 		// leaves onOkay uncalled, since the dialog is cancelable.
			 		mListener.onOkay();
			 	}
			});
    	alertDialogBuilder.create().show();
    }
    
    public void launchErrorDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext);
    	alertDialogBuilder.setMessage(R.string.invite_error)
			.setCancelable(true)
			.setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			 	// This button only closes the dialog and leaves the entered address in place for
			 	// another try.
			 	public void onClick(DialogInterface dialog,int id) {
			 		
			 	}
			});
    	alertDialogBuilder.create().show();
    }
    
    /**
     * Shown instead of starting the task, so no request is made for an address that fails the
     * pattern.
     */
    public void launchInvalidEmailDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext);
    	alertDialogBuilder.setMessage(R.string.invalid_email_error)
			.setCancelable(true)
			.setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			 	public void onClick(DialogInterface dialog,int id) {
			 		
			 	}
			});
    	alertDialogBuilder.create().show();
    }

 // Connects the fragment to the Parent Activity
    @Override
    public void onAttach(Activity activity) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        mListener = (OnOkayContactListener) activity ;
        // The cast above throws ClassCastException if the host does not implement
        // OnOkayContactListener. The activity then replaces any context given to the constructor.
        mContext = activity;
        super.onAttach(activity);
    }
	
}
