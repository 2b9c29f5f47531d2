/*
 * Builds Android AsyncTasks for a dashes web API. A search sends a GET to a read-only host, and
 * three update tasks send a PUT to a write host to change a dash's name or one of two member
 * permissions. Each request reads the stored access token through Prefs and sends it as a Bearer
 * header, and each task reads a 200 body into one string. Only the search task shows a progress
 * dialog and hands its result, on the UI thread, to a GetDashesListener held by the enclosing
 * instance. Static helpers test single bits of a privacy-flag int.
 */
package com.velvidor.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DashesAPIUtils 
{
	/**
	 * Shared by every search task made from this instance: each GetDashesAsyncTask constructor
	 * overwrites it and each onPostExecute reads it. If two searches are built from one
	 * DashesAPIUtils before the first finishes, both results go to the host of the later one.
	 */
	private GetDashesListener mGotDashesListener;
	
	/************************************************************/
	/*	API Functions
	 */
	/************************************************************/
	public GetDashesAsyncTask GetDashesAsyncTask(Context context, Activity activity)
	{
		// The Activity variant passes a null fragment, and the task constructor checks the
		// activity first, so this activity must implement GetDashesListener.
		return new GetDashesAsyncTask(context, activity, null);
	}
	public GetDashesAsyncTask GetDashesAsyncTask(Context context, Fragment fragment)
	{
		return new GetDashesAsyncTask(context, null, fragment);
	}
	
	/**
	 * The dash id and the new value travel in fields, so any arguments given to execute() on the
	 * returned update tasks are ignored.
	 */
	public UpdateDashNameAsyncTask UpdateDashNameAsyncTask(Context context, int dashId, String dashName)
	{
		return new UpdateDashNameAsyncTask(context, dashId, dashName);
	}
	
	public UpdateMembersCanAddMembersAsyncTask UpdateMembersCanAddMembersAsyncTask(Context context, int dashId, boolean canAddMembers)
	{
		return new UpdateMembersCanAddMembersAsyncTask(context, dashId, canAddMembers);
	}
	
	public UpdateMembersCanShareContentAsyncTask UpdateMembersCanShareContentAsyncTask(Context context, int dashId, boolean canShareContent)
	{
		return new UpdateMembersCanShareContentAsyncTask(context, dashId, canShareContent);
	}
	
	
	/************************************************************/
	/*	Interfaces and implementation
	 */
	/************************************************************/
	public interface GetDashesListener
	{
		/**
		 * Called on the UI thread with the joined response body of a 200, or with null for any
		 * other status or a failed request.
		 */
		public void gotDashes(String result);
	}
	
	public interface UpdatedDashName
	{
		public void dashNameUpdated(String dashName);
	}
	
	/**
	 * Runs one search in three stages: onPreExecute shows the dialog on the UI thread,
	 * doInBackground performs the GET off the UI thread, and onPostExecute dismisses the dialog
	 * and passes the body to the listener.
	 */
	public class GetDashesAsyncTask extends AsyncTask<String, Void, String>
	{
		private static final String TAG = "GetDashesAsyncTask";
		private Context mContext;
		private ProgressDialog mDialog;
		
		/**
		 * Private, so instances come only from the enclosing factories. A non-null activity wins
		 * over the fragment, and a host that does not implement GetDashesListener fails here, at
		 * creation, rather than when results arrive.
		 */
		private GetDashesAsyncTask(Context context, Activity activity, Fragment fragment)
		{
			mContext = context;
			
			// Instantiate the listener so we can send events to the host.
			if(activity != null)
			{
				try 
				{
					mGotDashesListener = (GetDashesListener)activity;
			    } 
				catch (ClassCastException e) 
				{
			        // The rethrown exception names the offending host through its toString()
			        // instead of the bare cast message.
			        throw new ClassCastException(activity.toString() + " must implement GetDashesListener.");
			    }
			}
			else
			{
				try 
				{
					mGotDashesListener = (GetDashesListener)fragment;
			    } 
				catch (ClassCastException e) 
				{
			        throw new ClassCastException(fragment.toString() + " must implement GetDashesListener.");
			    }
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			// ProgressDialog.show needs a context that can show windows, such as an Activity. The
			// dialog has an empty title and stays up until onPostExecute.
			mDialog = ProgressDialog.show(mContext, "", "Searching...");
			
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			// The search text is required as params[0]; execute() with no arguments throws
			// ArrayIndexOutOfBoundsException here, on the background thread.
			String searchString = params[0];
	            
	        // Encode the string
	        try 
	        {
				// Form-encodes the text for the query, so "red car" becomes "red+car" and "a&b"
				// becomes "a%26b". Java always supports UTF-8, so the catch keeping the raw text
				// is not reached in practice.
				searchString = URLEncoder.encode(searchString, "UTF-8");
			} 
	        catch (UnsupportedEncodingException e1)
	        {
				e1.printStackTrace();
			}
	            
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            // The encoded text follows the fixed searchAll: prefix of the pdq parameter, giving
            // "...dashes?pdq=searchAll:red+car". Searches go to the ro- host, while the update
            // tasks use the rw- host.
            String queryString = "https://ro-api.sample-service.example/api/v1/dashes?pdq=searchAll:" + searchString;
            Log.d(TAG, "Search Dashes: "+ queryString);
            HttpGet httpGet = new HttpGet(queryString);
            // The three update tasks read the token from this same Prefs key.
            String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
            httpGet.addHeader("Authorization", "Bearer " + accessToken);
                
            try 
            {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                
                // Only a 200 produces a body. Every other status, and an IOException, returns
                // null. The listener has to handle both null and an empty body.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
	                BufferedReader reader = new BufferedReader(
	                        new InputStreamReader(response.getEntity().getContent()));
	                
	                String line = null;
	                
	                // readLine drops line terminators, so a body sent as the lines {, "id":1 and }
	                // reaches the listener as {"id":1}. Each line is also written to the debug
	                // log.
	                while ((line = reader.readLine()) != null) 
	                {
	                	builder.append(line);
	                    Log.d(TAG, line);
	                }
                }
                else if(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND)
                {
                	// Only the log message differs from other failures; the listener still
                	// receives the same null.
                	Log.e(TAG, "Found no dashes.");
                	return null;
                }
                else
                {
                	Log.e(TAG, "Http error: " + response.getStatusLine());
                	return null;
                }
            } 
            catch (ClientProtocolException e) 
            {
                e.printStackTrace();
                return null;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                return null;
            }
	        return builder.toString();		
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// The dialog is dismissed before the listener runs, so it is already gone when the
			// host handles the result, including a null one.
			mDialog.dismiss();
			
			// Let the controller handle the results.
			mGotDashesListener.gotDashes(result);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends a new name for mDashId. All four tasks log under the same TAG string, so only the
	 * message text tells their lines apart. There is no onPostExecute, so the returned body is
	 * reachable only through AsyncTask.get().
	 */
	public class UpdateDashNameAsyncTask extends AsyncTask<String, Void, String>
	{
		private static final String TAG = "GetDashesAsyncTask";
		private Context mContext;
		private int mDashId;
		private String mDashName;
		
		private UpdateDashNameAsyncTask(Context context, int dashId, String dashName)
		{
			mContext = context;
			mDashId = dashId;
			mDashName = dashName;
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            // The dash id goes both into the path, where id 42 gives ".../api/v1/dashes/42", and
            // into the form body below.
            String queryString = "https://rw-api.sample-service.example/api/v1/dashes/" + String.valueOf(mDashId);
            Log.d(TAG, "Update Dash Name: "+ queryString);
            HttpPut httpPut = new HttpPut(queryString);
            String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
            httpPut.addHeader("Authorization", "Bearer " + accessToken);
                
            try 
            {
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            	nameValuePairs.add(new BasicNameValuePair("dashId", String.valueOf(mDashId)));
            	httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	nameValuePairs.add(new BasicNameValuePair("name", mDashName));
            	// The sent body holds both pairs in insertion order, for example
            	// "dashId=42&name=My+Dash", encoded and declared as UTF-8.
            	httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            	
                HttpResponse response = client.execute(httpPut);
                StatusLine statusLine = response.getStatusLine();
                
                // Same status handling as the search: null for any non-200 and after an
                // IOException.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
	                BufferedReader reader = new BufferedReader(
	                        new InputStreamReader(response.getEntity().getContent()));
	                
	                String line = null;
	                
	                while ((line = reader.readLine()) != null) 
	                {
	                	builder.append(line);
	                    Log.d(TAG, line);
	                }
                }
                else if(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND)
                {
                	Log.e(TAG, "Error updating dash name.");
                	return null;
                }
                else
                {
                	Log.e(TAG, "Http error: " + response.getStatusLine());
                	return null;
                }
            } 
            catch (ClientProtocolException e) 
            {
                e.printStackTrace();
                return null;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                return null;
            }
	        return builder.toString();		
		}
	}
	
	/**
	 * Uses the same request shape as the name update, but the body carries membersCanAddMembers,
	 * for example "dashId=42&membersCanAddMembers=true".
	 */
	public class UpdateMembersCanAddMembersAsyncTask extends AsyncTask<String, Void, String>
	{
		private static final String TAG = "GetDashesAsyncTask";
		private Context mContext;
		private int mDashId;
		private boolean mCanAddMembers;
		
		private UpdateMembersCanAddMembersAsyncTask(Context context, int dashId, boolean canAddMembers)
		{
			mContext = context;
			mDashId = dashId;
			mCanAddMembers = canAddMembers;
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            String queryString = "https://rw-api.sample-service.example/api/v1/dashes/" + String.valueOf(mDashId);
            Log.d(TAG, "Update membersCanAddMembers: "+ queryString);
            HttpPut httpPut = new HttpPut(queryString);
            String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
            httpPut.addHeader("Authorization", "Bearer " + accessToken);
                
            try 
            {
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            	nameValuePairs.add(new BasicNameValuePair("dashId", String.valueOf(mDashId)));
            	httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	// String.valueOf on a boolean yields "true" or "false". The entity uses
            	// UrlEncodedFormEntity's default charset, which leaves these ASCII values
            	// unchanged.
            	nameValuePairs.add(new BasicNameValuePair("membersCanAddMembers", String.valueOf(mCanAddMembers)));
            	httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	
                HttpResponse response = client.execute(httpPut);
                StatusLine statusLine = response.getStatusLine();
                
                if(statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
	                BufferedReader reader = new BufferedReader(
	                        new InputStreamReader(response.getEntity().getContent()));
	                
	                String line = null;
	                
	                while ((line = reader.readLine()) != null) 
	                {
	                	builder.append(line);
	                    Log.d(TAG, line);
	                }
                }
                else if(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND)
                {
                	Log.e(TAG, "Error updating membersCanAddMembers.");
                	return null;
                }
                else
                {
                	Log.e(TAG, "Http error: " + response.getStatusLine());
                	return null;
                }
            } 
            catch (ClientProtocolException e) 
            {
                e.printStackTrace();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
	        // Unlike the search and name tasks, these catches do not return null. After a failed
	        // execute the method returns "", because the builder is filled only on a 200, and an
	        // error while reading returns the lines read so far. Callers must treat an empty
	        // string, not only null, as a failure.
	        return builder.toString();		
		}
	}
	
	/**
	 * Mirrors the add-members task for the membersCanShareContent setting, with the same PUT
	 * target and form layout.
	 */
	public class UpdateMembersCanShareContentAsyncTask extends AsyncTask<String, Void, String>
	{
		private static final String TAG = "GetDashesAsyncTask";
		private Context mContext;
		private int mDashId;
		private boolean mCanShareContent;
		
		private UpdateMembersCanShareContentAsyncTask(Context context, int dashId, boolean canShareContent)
		{
			mContext = context;
			mDashId = dashId;
			mCanShareContent = canShareContent;
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            String queryString = "https://rw-api.sample-service.example/api/v1/dashes/" + String.valueOf(mDashId);
            Log.d(TAG, "Update membersCanShareContent: "+ queryString);
            HttpPut httpPut = new HttpPut(queryString);
            String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
            httpPut.addHeader("Authorization", "Bearer " + accessToken);
                
            try 
            {
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            	nameValuePairs.add(new BasicNameValuePair("dashId", String.valueOf(mDashId)));
            	httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	nameValuePairs.add(new BasicNameValuePair("membersCanShareContent", String.valueOf(mCanShareContent)));
            	httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	
                HttpResponse response = client.execute(httpPut);
                StatusLine statusLine = response.getStatusLine();
                
                if(statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
	                BufferedReader reader = new BufferedReader(
	                        new InputStreamReader(response.getEntity().getContent()));
	                
	                String line = null;
	                
	                while ((line = reader.readLine()) != null) 
	                {
	                	builder.append(line);
	                    Log.d(TAG, line);
	                }
                }
                else if(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND)
                {
                	Log.e(TAG, "Error updating membersCanShareContent.");
                	return null;
                }
                else
                {
                	Log.e(TAG, "Http error: " + response.getStatusLine());
                	return null;
                }
            } 
            catch (ClientProtocolException e) 
            {
                e.printStackTrace();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
	        // Same outcomes as the add-members task: a failed request yields "" or a partial body,
	        // while a non-200 status yields null.
	        return builder.toString();		
		}
	}
	
	/************************************************************/
	/*	Static Utility Functions
	 */
	/************************************************************/
	private interface PrivacyFlags
	{
		/**
		 * Each mask sets one bit, four positions apart because each hex digit is four bits: 0x1 is
		 * bit 0, 0x10 is bit 4, 0x100 is bit 8, up to 0x100000 at bit 20. Fields in an interface
		 * are implicitly static and final.
		 */
		public final int MEMBERS_CAN_EDIT_DASH = 0x1;
		public final int MEMBERS_CAN_ADD_CONTENT = 0x10;
		public final int MEMBERS_CAN_ADD_COMMENT = 0x100;
		public final int MEMBERS_CAN_LIKE_DISLIKE = 0x1000;
		public final int MEMBERS_CAN_SHARE_CONTENT = 0x10000;
		public final int MEMBERS_CAN_ADD_MEMBERS = 0x100000;
	}
	/**
	 * Every mask is below bit 31, so the AND result is never negative and > 0 means the bit is
	 * set. For flags 0x11 (17), this method and membersCanAddContent return true, while
	 * membersCanAddComment returns false.
	 */
	public static boolean membersCanEditDash(int privacyFlags)
	{
	    return (privacyFlags & PrivacyFlags.MEMBERS_CAN_EDIT_DASH) > 0;
	}

	public static boolean membersCanAddContent(int privacyFlags)
	{
	    return (privacyFlags & PrivacyFlags.MEMBERS_CAN_ADD_CONTENT) > 0;
	}

	public static boolean membersCanAddComment(int privacyFlags)
	{
	    return (privacyFlags & PrivacyFlags.MEMBERS_CAN_ADD_COMMENT) > 0;
	}

	public static boolean membersCanLikeDislike(int privacyFlags)
	{
	    return (privacyFlags & PrivacyFlags.MEMBERS_CAN_LIKE_DISLIKE) > 0;
	}

	public static boolean membersCanShareContent(int privacyFlags)
	{
	    return (privacyFlags & PrivacyFlags.MEMBERS_CAN_SHARE_CONTENT) > 0;
	}

	/**
	 * 0x100000 is 1048576, so any non-negative flags value below that never has this bit set.
	 */
	public static boolean membersCanAddMembers(int privacyFlags)
	{
	    return (privacyFlags & PrivacyFlags.MEMBERS_CAN_ADD_MEMBERS) > 0;
	}
}
