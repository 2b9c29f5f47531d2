package com.velvidor.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvidor.android.Config;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a page of the signed-in user's activity feed in the background and hands the response
 * body to the activity that created it.
 */
public class UserFeedAPIUtils {

	private GetUserFeedListener mListener;

	public interface GetUserFeedListener {
		public void gotUserFeed(String responseString);
	}

	/**
	 * The activity must implement GetUserFeedListener; otherwise construction fails with a
	 * ClassCastException naming it.
	 */
	public UserFeedAPIUtils(Activity activity) {
		try {
			mListener = (GetUserFeedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GetUserFeedListener.");
		}
	}

	public GetUserFeedAsyncTask GetUserFeedAsyncTask(Context context) {
		return new GetUserFeedAsyncTask(context);
	}

	/**
	 * Takes the offset and the page size. Any status but 200, including 404 for an empty feed,
	 * reaches the listener as null.
	 */
	public class GetUserFeedAsyncTask extends AsyncTask<String, Void, String> {

		private static final String TAG = "GetUserFeedAsyncTask";
		private Context mContext;

		private GetUserFeedAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(Config.API_READ_URL + "/activities?offset=" + params[0]
					+ "&limit=" + params[1]);
			String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
			httpGet.addHeader("Authorization", "Bearer " + accessToken);

			try {
				HttpResponse response = client.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
				Log.e(TAG, "Http error: " + response.getStatusLine());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mListener.gotUserFeed(result);
		}
	}
}
