/*
 * Shows and posts comments for one dash item. The activity builds the fragment with the item id,
 * name, description and its own context. onViewCreated then starts GetCommentsAsyncTask, which
 * reads the comment list from the read-only API using the stored Bearer token. That task reverses
 * the list, installs a new CommentsAdapter in the ListView and reports the count to the host
 * through setCommentsCount. The send button starts SendCommentAsyncTask, which posts the text to
 * the write API and, on a 200 reply, runs GetCommentsAsyncTask again so the list is rebuilt from
 * the server.
 */
package com.velvidor.android.ui.commentlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.velvidor.android.R;
import com.velvidor.android.util.Prefs;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends SherlockFragment {

	private final static String TAG = "CommentsFragment";
	private int mDashItemId;
	private String mDashName;
	private String mDashItemDesc;
	private setCommentsCount mCommentsCountListener;
	private ListView listView;
	private CommentsAdapter mAdapter;
	/**
	 * Holds the host activity's context and is set only by the four-argument constructor. The
	 * tasks and the send button use it for dialogs, toasts, preferences and the keyboard service.
	 */
	private Context mContext;

	/**
	 * Leaves the item id at 0 and the strings and context null.
	 */
	public CommentsFragment() {

	}

	public CommentsFragment(int dashItemId, String dashName, String dashItemDesc, Context context) {
		this.mDashItemId = dashItemId;
		this.mDashName = dashName;
		this.mDashItemDesc = dashItemDesc;
		this.mContext = context;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Starting the fetch here, after onCreateView, means listView is already set when
		// onPostExecute attaches the adapter.
		new GetCommentsAsyncTask().execute();
		super.onViewCreated(view, savedInstanceState);
	}

	// Container Activity must implement this interface
	public interface setCommentsCount {
		public void setCommentCount(int count);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The host activity is the listener; it receives the comment count after each load,
			// and 0 after a 404.
			mCommentsCountListener = (setCommentsCount) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement setCommentsCount.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_comment_list, container, false);
		listView = (ListView) view.findViewById(R.id.comment_listview);

		TextView tvDashItemDesc = (TextView) view.findViewById(R.id.tv_comments_item_desc);
		if (mDashItemDesc != null) {
			tvDashItemDesc.setText(mDashItemDesc);
		}

		final EditText commentText = (EditText) view.findViewById(R.id.et_add_comment);
		Button sendButton = (Button) view.findViewById(R.id.send_comment_button);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// EASTER EGG
				if (commentText.getText().toString().toUpperCase().contains("ABACABB")) {
					Toast.makeText(mContext, "Toasty!", Toast.LENGTH_SHORT).show();
				}

				new SendCommentAsyncTask().execute(commentText.getText().toString());
				// The field is cleared at once; SendCommentAsyncTask puts the text back if the
				// post fails.
				commentText.setText("");
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
			}

		});

		return view;
	}

	public class GetCommentsAsyncTask extends AsyncTask<Void, Void, String> {

		private final String TAG = "GetCommentsAsyncTask";
		ProgressDialog mDialog;

		public GetCommentsAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			// The item id goes into the query as dashItemId:<id>, so item 42 gives
			// ...?q=dashItemId:42.
			String getURL = "https://ro-api.commentsvc.example/api/v1/dashitemcomments?q=dashItemId:" + mDashItemId;
			HttpGet get = new HttpGet(getURL);

			// Set headers
			String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
			get.addHeader("Authorization", "Bearer " + accessToken);

			try {
				HttpResponse response = client.execute(get);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == HttpStatus.SC_OK) {

					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					// readLine drops line breaks, so a body of several lines is joined into one
					// string, which the JSON parser does not mind.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				}
				else {
					// A 404 is taken to mean no comments, and the host's count is set to 0. Every
					// non-200 reply returns null, so onPostExecute leaves the list unchanged.
					if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						Log.e(TAG, "Found no comments.");
						mCommentsCountListener.setCommentCount(0);
					}
					else {
						Log.e(TAG, "Http error: " + response.getStatusLine());
					}

					return null;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// After a caught exception this returns whatever was read so far, often an empty
			// string; that string then fails JSON parsing in onPostExecute and the error is only
			// printed.
			return builder.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			mDialog.dismiss();

			if (result != null) {
				// Draw comments into listview
				try {

					JSONObject jsonObj = new JSONObject(result);
					// The body must be a JSON object whose "result" member is the comment array.
					JSONArray commentArray = jsonObj.getJSONArray("result");

					// Every load makes a new adapter that replaces the old one, so after a post
					// the whole list is rebuilt.
					mAdapter = new CommentsAdapter(reverseJsonArray(commentArray), mContext);
					mCommentsCountListener.setCommentCount(mAdapter.getCount());
					listView.setAdapter(mAdapter);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			super.onPostExecute(result);
		}
		
		/**
		 * Builds a new array in reverse order, so [a, b, c] gives [c, b, a] and the adapter shows
		 * the server's last element first. Every element must be an object, or getJSONObject
		 * throws.
		 */
		private JSONArray reverseJsonArray(JSONArray jsonArray) throws JSONException {
			JSONArray reverseArray = new JSONArray();
			int size = jsonArray.length();
			for (int i = size - 1; i >= 0; i--) {
				reverseArray.put(jsonArray.getJSONObject(i));
			}
			return reverseArray;
		}

	}

	class SendCommentAsyncTask extends AsyncTask<String, Void, Void> {

		private final static String TAG = "SendCommentAsyncTask";

		/**
		 * This is set on a non-200 status or a failed request; the reload then does not run.
		 */
		private boolean cancelled = false;
		/**
		 * Kept so that onPostExecute can put the text back into the field when the post fails.
		 */
		private String mCommentText;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			String commentText = params[0];
			mCommentText = commentText;

			HttpClient httpclient = new DefaultHttpClient();
			String postURL = "https://rw-api.commentsvc.example/api/v1/dashitemcomments";
			HttpPost httpPost = new HttpPost(postURL);

			String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
			// Bearer token authentication
			httpPost.addHeader("Authorization", "Bearer " + accessToken);

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("dashItemId", Integer.toString(mDashItemId)));
				nameValuePairs.add(new BasicNameValuePair("text", commentText));
				// The body is form-encoded with two fields: dashItemId as a decimal string, and
				// text.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httpPost);

				StatusLine status = response.getStatusLine();

				Log.d(TAG, status.toString());

				// Any status other than 200 counts as a failure, including other 2xx codes.
				if (status.getStatusCode() != HttpStatus.SC_OK) {
					cancelled = true;
					Log.e(TAG, status.toString());
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				cancelled = true;
			} catch (IOException e) {
				e.printStackTrace();
				cancelled = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// fetch comments again
			if (!cancelled) {
				// On success the list is reloaded from the server; the new comment is not added
				// locally.
				new GetCommentsAsyncTask().execute();
			} else {
				// The comment was not posted: its text goes back in the field.
				((EditText) getView().findViewById(R.id.et_add_comment)).setText(mCommentText);
				Toast.makeText(mContext, R.string.error_unknown, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

	}

}
