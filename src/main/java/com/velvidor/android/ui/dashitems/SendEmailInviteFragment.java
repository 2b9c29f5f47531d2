/*
 * Lets the user enter an email address and invites it to a dash. A click trims the input and
 * checks it against Android's email pattern. A valid address starts a background POST with a
 * bearer token, and invalid input gets a dialog. The outcome is shown in a dialog, and OK on the
 * success dialog calls the host activity's OnOkayListener. The host must implement that interface,
 * and the dash id must be in the fragment arguments because onAttach reads it back from there.
 */
package com.velvidor.android.ui.dashitems;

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

public class SendEmailInviteFragment extends Fragment {

	private final String TAG = "SendEmailInviteFragment";
    /**
     * Set by the two-argument constructor and again in onAttach; the task and all three dialogs
     * use it.
     */
    private Context mContext;
    private int mDashId;
    private OnOkayListener mListener;

    /**
     * The framework uses this constructor when it recreates the fragment; onAttach then restores
     * the context, listener and dash id.
     */
    public SendEmailInviteFragment() {
    }

    /**
     * The id is stored in the arguments as well as the field, so it survives recreation through
     * the empty constructor.
     */
    public SendEmailInviteFragment(Context context, int dashId) {
    	mContext = context;
    	mDashId = dashId;
    	Bundle args = new Bundle();
    	args.putInt("com.velvidor.android.DASH_ID", dashId);
    	setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_invite, container, false);
        final EditText emailEditText = (EditText) view.findViewById(R.id.enter_email_edittext);
        Button sendEmail = (Button) view.findViewById(R.id.send_invite_btn);
        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Trimming lets an address with stray spaces around it still pass validation.
            	String emailAddress = emailEditText.getText().toString().trim();
            	if(validateEmailAddress(emailAddress)) {
            		new InviteAsyncTask().execute(emailAddress);
            	} else {
            		launchInvalidEmailDialog();
            	}
            }
        });
        return view;
    }
    
    /**
     * True only when the whole string matches Patterns.EMAIL_ADDRESS; an empty string fails and
     * leads to the invalid-email dialog.
     */
    public boolean validateEmailAddress(String email) {  
        boolean response = false;
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        	response = true;
    	}
        return response;
    }  
    
    /**
     * Runs one invite: a progress dialog on the UI thread, the POST on a worker thread, and a
     * result dialog back on the UI thread. A null result means failure.
     */
    public class InviteAsyncTask extends AsyncTask<String, Void, String> {
	   	private ProgressDialog mDialog;
	  	 	
	  	@Override
	  	protected void onPreExecute(){
	  		mDialog = ProgressDialog.show(mContext, "", "Inviting...");
	  		super.onPreExecute();
	  	}
	  	    	  	
	    @Override
	    protected String doInBackground(String... params) {
	    	String emailStr = params[0];
	    	// Nothing is ever appended, so a successful request returns a non-null empty string;
	    	// only null reports failure to onPostExecute.
	    	StringBuilder builder = new StringBuilder();
	    	HttpClient client = new DefaultHttpClient();
	        String postURL = "https://api.service.example/api/v1/invite";
	        Log.d(TAG, "Get Followers URL: " + postURL);
	        HttpPost post = new HttpPost(postURL);	        
	        // The token is read from preferences on the worker thread, just before the request is
	        // built.
	        String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
	        post.addHeader("Authorization", "Bearer " + accessToken);
	        
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("dashId", Integer.toString(mDashId)));
	            nameValuePairs.add(new BasicNameValuePair("appUrl", "https://app.service.example/login"));
	            nameValuePairs.add(new BasicNameValuePair("email", emailStr));
	            // The body is form-encoded with three fields: dashId, appUrl and email.
	            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            
	            HttpResponse response = client.execute(post);
	            StatusLine statusLine = response.getStatusLine();
	            int statusCode = statusLine.getStatusCode();
	            // Any status other than 200 counts as failure, including other 2xx codes.
	            if (statusCode != HttpStatus.SC_OK) {
	            	Log.e(TAG, "Http error: " + response.getStatusLine());
	            	return null;
	            }
	        } catch (ClientProtocolException e) {
	    	    e.printStackTrace();
	    	    return null;
	    	} catch (IOException e) {
	    	    e.printStackTrace();
	    	    return null;
	    	} finally {
	    	    // Runs on every path, including the early null returns, so the client's
	    	    // connections are always released.
	    	    client.getConnectionManager().shutdown();
	    	}
			return builder.toString();
		}
	 
		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed before either result dialog is shown.
			mDialog.dismiss();
			// A null result means the invite failed or the server rejected it
			if (result == null) {
				launchErrorDialog();
			} else {
				launchInviteDoneDialog();
			}
		}
	}
    
    /**
     * The success dialog is the only path that reaches the host's listener, and only when OK is
     * pressed.
     */
    public void launchInviteDoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.invitation_sent)
               .setCancelable(true)
               .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // mListener is set in onAttach, so this depends on the fragment having been
                       // attached to an OnOkayListener host.
                       mListener.onOkay();
                   }                   
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Failure dialog; OK only closes it and the fragment stays as it is.
     */
    public void launchErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.invite_error)
               .setCancelable(true)
               .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }                   
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Shown when the trimmed input fails the email pattern; no request is sent.
     */
    public void launchInvalidEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.invalid_email_error)
               .setCancelable(true)
               .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }                   
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * The cast throws ClassCastException if the host does not implement OnOkayListener. Reading
     * the id requires arguments holding DASH_ID, which only the two-argument constructor sets.
     */
    @Override
	public void onAttach(Activity activity) {
		mListener = (OnOkayListener) activity;
		mContext = activity;
		mDashId = getArguments().getInt("com.velvidor.android.DASH_ID");
		super.onAttach(activity);
	}
    
    /**
     * The host implements this to decide what happens after a confirmed successful invite.
     */
    public interface OnOkayListener {
		public void onOkay();
	}
}
