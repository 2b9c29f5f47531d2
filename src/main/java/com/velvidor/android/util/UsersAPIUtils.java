/*
 * Runs a user directory search off the main thread and hands the raw response text to a listener.
 * A constructor casts the given Activity or Fragment to GetUsersListener and fails at once with a
 * ClassCastException if it does not implement it. The inner task then shows a progress dialog,
 * sends a GET with a bearer token read from the Prefs file, and, back on the main thread,
 * dismisses the dialog and calls gotUsers. A non-200 status or an I/O failure reaches the listener
 * as null.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UsersAPIUtils{

	private GetUsersListener mListener;

	public interface GetUsersListener {
		public void gotUsers(String json);
	}

	public UsersAPIUtils(Activity activity) {
		try {
			mListener = (GetUsersListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GetUsersListener.");
		}
	}
	
	public UsersAPIUtils(Fragment fragment) {
		try {
			mListener = (GetUsersListener) fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(fragment.toString()
					+ " must implement GetUsersListener.");
		}
	}

	/**
	 * An AsyncTask runs only once, so ask for a fresh task for each search; it reports to this
	 * object's listener.
	 */
	public GetUsersAsyncTask GetGetUsersAsyncTask(Context context) {
		return new GetUsersAsyncTask(context);
	}

	public class GetUsersAsyncTask extends AsyncTask<String, Void, String> {

		private static final String TAG = "GetUsersAsyncTask";
		private Context mContext;
		private ProgressDialog mDialog;

		private GetUsersAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// ProgressDialog.show needs a Context able to show a window, such as an Activity.
			mDialog = ProgressDialog.show(mContext, "",
					"Searching...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the first argument is used; calling execute with none throws here.
			String search = params[0];
			try {
				// URL-encoding keeps the term inside the query, e.g. "ann lee" becomes "ann+lee".
				search = URLEncoder.encode(search, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			String searchUrl = "https://ro-api.userdirectory.example/api/v1/users"
					+ "?pdq=searchAll:" + search;
			Log.d(TAG, "Search Users: " + searchUrl);
			HttpGet httpGet = new HttpGet(searchUrl);

			// If no token was stored, Prefs returns "" and the header becomes just "Bearer ".
			String accessToken = Prefs.getString(mContext,
					"com.velvidor.android.ACCESS_TOKEN");

			httpGet.addHeader("Authorization", "Bearer " + accessToken);

			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					// readLine strips line breaks, so the lines are joined with no newlines
					// between them.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
						Log.d(TAG, line);
					}
				} else {
					// A 404 is logged as no matches but, like any other non-200 status, returns
					// null.
					if(statusCode != HttpStatus.SC_NOT_FOUND){
						Log.e(TAG, "Http error: " + response.getStatusLine());
					} else {
						Log.e(TAG, "Found no users.");
					}
					return null;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return builder.toString();
		}

		@Override
		protected void onPostExecute(String jsonString) {
			// Runs on the main thread; the dialog is closed before the listener sees the result,
			// which may be null.
			mDialog.dismiss();
			mListener.gotUsers(jsonString);
			super.onPostExecute(jsonString);
		}

	}
}
