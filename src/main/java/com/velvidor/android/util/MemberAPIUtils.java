/*
 * Wraps calls to a remote dash-member web API in AsyncTask subclasses. Two read tasks fetch the
 * followers list or the contributors of one dash and pass a JSONArray to a listener. Two write
 * tasks add or delete a contributor behind a progress dialog and then tell a change listener. Each
 * task reads the access token from Prefs on its background thread and sends it as a Bearer
 * Authorization header. Listeners live in fields of the enclosing MemberAPIUtils instance and are
 * set by task constructors. The factory methods at the end only build tasks, so the caller still
 * has to execute them.
 */
package com.velvidor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.velvidor.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberAPIUtils
{
	/**
	 * Log tag for the two read tasks; the add and delete tasks declare their own TAG, which hides
	 * this one inside them.
	 */
	private static String TAG = "ContributorAPIUtils";
	
	/**
	 * These three listener fields belong to the outer instance, not to a task, so each task
	 * constructor overwrites them; two tasks built from the same MemberAPIUtils call back
	 * whichever listener was set last.
	 */
	private DashMemberChangedListener mDashMemberChangedListener;
	private GotMembersListener mMembersListener;
	private GotFollowersListener mFollowersListener;
	
	public interface DashMemberChangedListener
	{
		/**
		 * This method will be invoked when the dash member list has changed.
		 */
		public void dashMemberChanged();
	}
	
	public interface GotMembersListener
	{
		/**
		 * This method will be invoked when the member list has been retrieved.
		 * 
		 * @param members the JSONArray returned from the Members API.
		 */
		public void gotMembers(JSONArray members);
	}
	
	public interface GotFollowersListener
	{
		/**
		 * This method will be invoked when the Followers list has been retrieved.
		 * 
		 * @param followers the JSONArray returned from the Followers API.
		 */
		public void gotFollowers(JSONArray followers);
	}
	
	/**
	 * Fetches the follow list with a GET and delivers the "result" array to the
	 * GotFollowersListener on the UI thread.
	 */
	public class GetFollowersAsyncTask extends AsyncTask<Void, Void, String>
	{
		private Context mContext;
		
		/**
		 * GetFollowersAsyncTask constructor
		 * @param context
		 * @param fragment
		 */
		public GetFollowersAsyncTask(Context context, Fragment fragment)
		{
			mContext = context;
			
			// The fragment must implement GotFollowersListener; otherwise the cast fails here, at
			// construction time, with a message naming the fragment instead of failing later
			// inside onPostExecute.
			try
			{
				mFollowersListener = (GotFollowersListener) fragment;
			}
			catch(ClassCastException e)
			{
				throw new ClassCastException(fragment.toString() + " must implement GotFollowersListener");
			}
		}

		@Override
		protected String doInBackground(Void... params)
		{
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			// Fixed query with no paging or per-user parameter; only the bearer token decides
			// whose followers come back.
			String URL = "https://ro-api.service.example/api/v1/followers?pdq=mefollowing";
			
			HttpGet httpGet = new HttpGet(URL);
			String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
			httpGet.addHeader("Authorization", "Bearer " + accessToken);
			
			HttpResponse response;
			try
			{
				response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
		          	 HttpEntity entity = response.getEntity();
			         InputStream content = entity.getContent();
			         BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			         String line;
			         // readLine drops line breaks, so a multi-line body is joined into one line;
			         // JSON parsing does not depend on them.
			         while((line = reader.readLine()) != null)
			         {
			        	 builder.append(line);
			         }
				}
				else if(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND)
				{
					Log.e(TAG, "Found no followers.");
					// A 404 is treated as an empty follow list: returning null makes onPostExecute
					// hand the listener an empty JSONArray.
					return null;
				}
		         else
		         {
		        	 Log.e(TAG, "Http error: " + response.getStatusLine());
		        	 return null;
		         }
			}
			catch(ClientProtocolException e)
			{
				e.printStackTrace();
				return null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return null;
			}
			
			return builder.toString();
		}
		
	    @Override
	    protected void onPostExecute(String result)
	    {
    		// Null covers 404, any other non-200 status and network exceptions, so in all these
    		// cases the listener gets an empty array and cannot tell them apart.
    		if(result == null || result.trim().length() == 0)
    		{
    			mFollowersListener.gotFollowers(new JSONArray());
	    	}
        	else
        	{
        		try
    			{
    				// The body must be a JSON object with a "result" array, e.g.
    				// {"result":[{...},{...}]} yields a two-element array; if parsing fails, only
    				// the stack trace is printed and the listener is not called.
    				JSONObject followerObj = new JSONObject(result);
    				Log.d(TAG, followerObj.toString());
    				
    				JSONArray followerArray = followerObj.getJSONArray("result");
    				mFollowersListener.gotFollowers(followerArray);
    			}
    			catch (JSONException e)
    			{
    				e.printStackTrace();
    			}	
    	        super.onPostExecute(result);
        	}
	    }
	}
	
	/**
	 * Same flow as GetFollowersAsyncTask but for the contributors of one dash, chosen by mDashId;
	 * the JSONArray execute parameters are not read.
	 */
	public class GetMembersAsyncTask extends AsyncTask<JSONArray, Void, String>
	{	
		private Context mContext;
		private int mDashId;
		
		/**
		 * GetMembersAsyncTask constructor used when the caller is an Activity.
		 * @param context
		 * @param activity
		 * @param dashId
		 */
		public GetMembersAsyncTask(Context context, Activity activity, int dashId)
		{
			mContext = context;
			mDashId = dashId;
			
			// The activity must implement GotMembersListener; the cast is checked here so a wrong
			// caller fails at construction.
			try
			{
				mMembersListener = (GotMembersListener) activity;
			}
			catch(ClassCastException e)
			{
				throw new ClassCastException(activity.toString() + " must implement GotMembersListener.");
			}
		}
		
		/**
		 * GetMembersAsyncTask constructor used when the caller is a Fragment.
		 * @param context
		 * @param fragment
		 * @param dashId
		 */
		public GetMembersAsyncTask(Context context, Fragment fragment, int dashId)
		{
			mContext = context;
			mDashId = dashId;
			
			try
			{
				mMembersListener = (GotMembersListener) fragment;
			}
			catch(ClassCastException e)
			{
				throw new ClassCastException(fragment.toString() + " must implement GotMembersListener.");
			}
		}

		@Override
		protected String doInBackground(JSONArray... params)
		{
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			// The dash id is put straight into the query, e.g. dashId 42 gives
			// "...dashcontributors?q=dashId:42".
			String URL = "https://ro-api.service.example/api/v1/dashcontributors?q=dashId:" + mDashId;
			Log.d(TAG, "Get Contributors URL: " + URL);
			
			HttpGet httpGet = new HttpGet(URL);
			String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
			httpGet.addHeader("Authorization", "Bearer " + accessToken);
			
			HttpResponse response;
			try
			{
				response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
		          	 HttpEntity entity = response.getEntity();
			         InputStream content = entity.getContent();
			         BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			         String line;
			         while((line = reader.readLine()) != null)
			         {
			        	 builder.append(line);
			         }
				}
				else if(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND)
				{
					// As with followers, a 404 means no members and leads to an empty array being
					// delivered.
					Log.e(TAG, "Found no members.");
					return null;
				}
		         else
		         {
		        	 Log.e(TAG, "Http error: " + response.getStatusLine());
		        	 return null;
		         }
			}
			catch(ClientProtocolException e)
			{
				e.printStackTrace();
				return null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return null;
			}
			
			return builder.toString();
		}
		
	    @Override
	    protected void onPostExecute(String result)
	    {
    		// Empty or null results give the listener an empty JSONArray, so a caller can always
    		// iterate the argument it receives.
    		if(result == null || result.trim().length() == 0)
    		{
    			mMembersListener.gotMembers(new JSONArray());
	    	}
        	else
        	{
        		try
    			{
    				JSONObject contributorsObj = new JSONObject(result);
    				Log.d(TAG, contributorsObj.toString());
    				// Only the "result" array is passed on; any other fields of the response
    				// object are dropped after logging.
    				mMembersListener.gotMembers(contributorsObj.getJSONArray("result"));
    			}
    			catch (JSONException e)
    			{
    				e.printStackTrace();
    			}	
        	}
	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * Adds one persona to a dash by POSTing form fields, showing a progress dialog while it runs
	 * and an error or confirm dialog afterwards.
	 */
	public class AddContributorAsyncTask extends AsyncTask<Integer, Void, Void>
	{
		private final String TAG = "AddContributorAsyncTask";
		private Context mContext;
		private int mDashId;
		/**
		 * When true, a confirm dialog is shown after a successful add; only the five-argument
		 * constructor sets it.
		 */
		private boolean mInform = false;
		ProgressDialog mDialog;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes fields written in the
         * background step visible to the post step.
         */
        private boolean mCancelled = false;
		
		/**
		 * AddContributorAsyncTask constructor.
		 * @param context
		 * @param activity
		 * @param fragment
		 * @param dashId
		 */
		public AddContributorAsyncTask(Context context, Activity activity, Fragment fragment, int dashId)
		{
			mContext = context;
			mDashId = dashId;
			
			// The activity is used when non-null, otherwise the fragment; the factory methods
			// always pass null for the one not used.
			try
			{
				if(activity != null)
					mDashMemberChangedListener = (DashMemberChangedListener) activity;
				else
					mDashMemberChangedListener = (DashMemberChangedListener) fragment;
			}
			catch(ClassCastException e)
			{
				if(activity != null)
					throw new ClassCastException(activity.toString() 
							+ " must implement DashMemberChangedListener.");
				else
					throw new ClassCastException(fragment.toString() 
							+ " must implement DashMemberChangedListener.");
			}
		}
		
		/**
		 * AddContributorAsyncTask constructor.
		 * @param context
		 * @param activity
		 * @param fragment
		 * @param dashId
		 * @param informBool
		 */
		public AddContributorAsyncTask(Context context, Activity activity, Fragment fragment, int dashId, boolean informBool)
		{
			mContext = context;
			mDashId = dashId;
			mInform = informBool;
			
			try
			{
				if(activity != null)
					mDashMemberChangedListener = (DashMemberChangedListener) activity;
				else
					mDashMemberChangedListener = (DashMemberChangedListener) fragment;
			}
			catch(ClassCastException e)
			{
				if(activity != null)
					throw new ClassCastException(activity.toString() 
							+ " must implement DashMemberChangedListener.");
				else
					throw new ClassCastException(fragment.toString() 
							+ " must implement DashMemberChangedListener.");
			}
		}
		
		@Override
	    protected void onPreExecute() {
	        // Shown on the UI thread before the request starts, so mContext must be a context that
	        // can show dialogs, such as an Activity.
	        mDialog = ProgressDialog.show(mContext, "", "Updating...");
	        super.onPreExecute();
	    }

		@Override
		protected Void doInBackground(Integer... params)
		{	
			// execute must get at least one Integer, the persona id; an empty call throws
			// ArrayIndexOutOfBoundsException here.
			int personaId = params[0];
			
			HttpClient client = new DefaultHttpClient();
			String URL = "https://rw-api.service.example/api/v1/dashcontributors";
			Log.d(TAG, "Add Contributors URL: " + URL);
			
			HttpPost httpPost = new HttpPost(URL);
			String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
			httpPost.addHeader("Authorization", "Bearer " + accessToken);
			
			HttpResponse response;
			try
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Form-encoded body, e.g. dashId 7 and personaId 3 give "dashId=7&personaId=3".
				nameValuePairs.add(new BasicNameValuePair("dashId", Integer.toString(mDashId)));
				nameValuePairs.add(new BasicNameValuePair("personaId", Integer.toString(personaId)));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = client.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				// Only exactly 200 counts as success; any other code, 201 included, marks the task
				// cancelled and leads to the error dialog.
				if(statusLine.getStatusCode() != HttpStatus.SC_OK)
		         {
		        	 mDialog.dismiss();
		        	 mCancelled = true;
		        	 Log.e(TAG, "Http error: " + response.getStatusLine());
		         }
			}
			catch(ClientProtocolException e)
			{
				mCancelled = true;
				e.printStackTrace();
			}
			catch(IOException e)
			{
				mCancelled = true;
				e.printStackTrace();
			}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result)
	    {
	    	// On failure the change listener is not called, so the caller's member list is left as
	    	// it was; on success the list owner is told to refresh.
	    	if(mCancelled)
	    	{
	    		mDialog.dismiss();
	            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(false)
				.setMessage(R.string.add_contributor_error)
				.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{	
					}
				});
				builder.create().show();
	    	}
	    	else
	    	{
	    		mDialog.dismiss();
	    		
	    		// The confirm dialog is shown before the listener runs, so the listener can start
	    		// a reload while the dialog is open.
	    		if(mInform)
	    		{
	    			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    			builder.setCancelable(false)
	    			.setMessage(R.string.add_contributor_confirm)
	    			.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener()
	    			{
	    				@Override
	    				public void onClick(DialogInterface dialog, int which)
	    				{	
	    				}
	    			});
	    			builder.create().show();
	    		}

		        mDashMemberChangedListener.dashMemberChanged();
		        super.onPostExecute(result);
	    	}
	    }
	}
	
	/**
	 * Deletes one dash contributor by id with an HTTP DELETE; unlike the add task it keeps no
	 * failure flag.
	 */
	public class DeleteContributorAsyncTask extends AsyncTask<Integer, Void, Void>
	{
		private final String TAG = "AddContributorAsyncTask";
		private Context mContext;
		ProgressDialog mDialog;
        
		/**
		 * DeleteContributorAsyncTask constructor.
		 * @param context
		 * @param activity
		 * @param fragment
		 */
		public DeleteContributorAsyncTask(Context context, Activity activity, Fragment fragment)
		{
			mContext = context;
			
			try
			{
				// Same activity-or-fragment choice as the add task, with the same
				// ClassCastException when the chosen caller lacks DashMemberChangedListener.
				if(activity != null)
					mDashMemberChangedListener = (DashMemberChangedListener) activity;
				else
					mDashMemberChangedListener = (DashMemberChangedListener) fragment;
			}
			catch(ClassCastException e)
			{
				if(activity != null)
					throw new ClassCastException(activity.toString() 
							+ " must implement DashMemberChangedListener.");
				else
					throw new ClassCastException(fragment.toString() 
							+ " must implement DashMemberChangedListener.");
			}
		}
		
		@Override
	    protected void onPreExecute() {
	        mDialog = ProgressDialog.show(mContext, "", "Updating...");
	        super.onPreExecute();
	    }

		@Override
		protected Void doInBackground(Integer... params)
		{
			// params[0] is the dash contributor record id, not a persona id; e.g. 15 gives
			// ".../dashcontributors/15".
			int dashContributorId = params[0];
			
			HttpClient client = new DefaultHttpClient();
			String URL = "https://rw-api.service.example/api/v1/dashcontributors/" + dashContributorId;
			Log.d(TAG, "Delete Contributors URL: " + URL);
			
			HttpDelete httpDelete = new HttpDelete(URL);
			String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
			httpDelete.addHeader("Authorization", "Bearer " + accessToken);

			HttpResponse response;
			try
			{
				response = client.execute(httpDelete);
				StatusLine statusLine = response.getStatusLine();
				// Non-200 responses are only logged, so the user sees no error for a failed
				// delete.
				if(statusLine.getStatusCode() != HttpStatus.SC_OK)
		         {
					// A '404' is only logged; the user is not told.
					if(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND)
					{
						Log.d(TAG, "Could not find contributor with Id: " + dashContributorId);
					}
					else
					{
						Log.e(TAG, "Http error: " + response.getStatusLine());
					}
		         }
			}
			catch(ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result)
	    {
        	// Runs whatever the outcome was, so the listener is told of a change even when the
        	// delete failed and has to re-fetch to learn the real state.
        	mDialog.dismiss();
	        
            mDashMemberChangedListener.dashMemberChanged();
	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * Activity-based factory; the fragment argument is null, so the activity must implement
	 * DashMemberChangedListener.
	 */
	public AddContributorAsyncTask getAddContributorAsyncTask(Context context, Activity activity, int dashId)
	{
		return new AddContributorAsyncTask(context, activity, null, dashId);
	}
	
	public AddContributorAsyncTask getAddContributorAsyncTask(Context context, Activity activity, int dashId, boolean informBool)
	{
		return new AddContributorAsyncTask(context, activity, null, dashId, informBool);
	}
	
	/**
	 * Fragment-based factory; activity is null, so the fragment is cast to
	 * DashMemberChangedListener.
	 */
	public AddContributorAsyncTask getAddContributorAsyncTask(Context context, Fragment fragment, int dashId)
	{
		return new AddContributorAsyncTask(context, null, fragment, dashId);
	}
	
	public AddContributorAsyncTask getAddContributorAsyncTask(Context context, Fragment fragment, int dashId, boolean informBool)
	{
		return new AddContributorAsyncTask(context, null, fragment, dashId, informBool);
	}
	
	/**
	 * Builds a delete task whose listener is the activity; pass the contributor id to execute.
	 */
	public DeleteContributorAsyncTask getDeleteContributorAsyncTask(Context context, Activity activity)
	{
		return new DeleteContributorAsyncTask(context, activity, null);
	}
	
	public DeleteContributorAsyncTask getDeleteContributorAsyncTask(Context context, Fragment fragment)
	{
		return new DeleteContributorAsyncTask(context, null, fragment);
	}
	
	/**
	 * Only a Fragment form exists for followers; the fragment must implement GotFollowersListener.
	 */
	public GetFollowersAsyncTask getFollowersAsyncTask(Context context, Fragment fragment)
	{
		return new GetFollowersAsyncTask(context, fragment);
	}
	
	/**
	 * The Activity and Fragment forms differ only in which object becomes the GotMembersListener.
	 */
	public GetMembersAsyncTask getMembersAsyncTask(Context context, Activity activity, int dashId)
	{
		return new GetMembersAsyncTask(context, activity, dashId);
	}
	
	public GetMembersAsyncTask getMembersAsyncTask(Context context, Fragment fragment, int dashId)
	{
		return new GetMembersAsyncTask(context, fragment, dashId);
	}
}
