/*
 * Sends a like, dislike or flag for one comment to the feedback endpoint and reflects the result
 * in the comment's view. onPreExecute picks the action's indicator, counter and toggle views and
 * shows the indicator. doInBackground posts the comment id and action as a form, with the stored
 * access token. onPostExecute hides the indicator. On failure it shows an error dialog and
 * unchecks the toggle; on success it increments the counter and switches the icons to their red
 * variants.
 */
package com.velvidor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.model.DashComment;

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

public class CommentsAPIUtils {
	
	/**
	 * Returns the task without starting it, so the caller must execute it. The task is an inner
	 * class, so it needs a CommentsAPIUtils instance.
	 */
	public CommentFeedbackAsyncTask getCommentFeedbackAsyncTask(Context context, DashComment comment, View view, String action) {
		return new CommentFeedbackAsyncTask(context, comment, view, action);
	}
	
	public class CommentFeedbackAsyncTask extends AsyncTask<Void, Void, Void> {
		
		private final String TAG = "CommentFeedbackAsyncTask";
		
		private TextView mCounterView;
		private RelativeLayout mLayout;
		private ImageView mToggleImg;
		private CheckBox mToggleCheckBox;
		private Context mContext;
		/**
		 * Set when the response is not 200 or the request throws. This is unrelated to AsyncTask's
		 * own cancellation.
		 */
		private boolean cancelled = false;
		private DashComment mComment;
		private String mAction;
		private View mFullView;
		
		public CommentFeedbackAsyncTask(Context context, DashComment comment, View view, String action) {
			this.mContext = context;
			this.mComment = comment;
			this.mFullView = view;
			this.mAction = action;
		}
		
		@Override
		protected void onPreExecute() {
			
			// matches needs the whole string to fit, so only exactly "like" or "dislike" take
			// these branches. Example: "Like" falls through to the flag branch.
			if (this.mAction.matches("like")) {
				
				mLayout = (RelativeLayout) mFullView.findViewById(R.id.indicator_like);
				mCounterView = (TextView) mFullView.findViewById(R.id.text_like_count);
				mToggleImg = (ImageView) mFullView.findViewById(R.id.img_liked);
				mToggleCheckBox = (CheckBox) mFullView.findViewById(R.id.check_like);
				
			} else if (this.mAction.matches("dislike")) {

				mLayout = (RelativeLayout) mFullView.findViewById(R.id.indicator_dislike);
				mCounterView = (TextView) mFullView.findViewById(R.id.text_dislike_count);
				mToggleImg = (ImageView) mFullView.findViewById(R.id.img_disliked);
				mToggleCheckBox = (CheckBox) mFullView.findViewById(R.id.check_dislike);
				
				
			} else {
				
				// Flag has no counter, so mCounterView stays null, which onPostExecute checks.
				mLayout = (RelativeLayout) mFullView.findViewById(R.id.indicator_flag);
				mToggleImg = (ImageView) mFullView.findViewById(R.id.img_flagged);
				mToggleCheckBox = (CheckBox) mFullView.findViewById(R.id.check_flag);
			}
			
			mLayout.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... voids) {
			// Create a new HttpClient and Post Header
			HttpClient httpClient = new DefaultHttpClient();
			String url = "https://api.feedback-service.example/api/v1/itemfeedback";
			HttpPost post = new HttpPost(url);
			// The token is read from preferences when the request runs.
			String accessToken = Prefs.getString(this.mContext, "com.velvidor.android.ACCESS_TOKEN");
			post.addHeader("Authorization", "Bearer " + accessToken);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("dashItemCommentId", this.mComment.commentId));
				nameValuePairs.add(new BasicNameValuePair("feedbackAction", this.mAction));


                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(post);
				StatusLine status = response.getStatusLine();
				
				Log.d(TAG, status.toString());
				
				// Only 200 counts as success. Example: 201 or 204 marks the task as failed.
				if (status.getStatusCode() != HttpStatus.SC_OK) {
					this.cancelled = true;
					Log.e(TAG, status.toString());
				}
				
			} catch (ClientProtocolException e) {
				this.cancelled = true;
				e.printStackTrace();
			} catch (IOException e) {
				this.cancelled = true;
				e.printStackTrace();
			}
			
			return null;
		}
		
		protected void onPostExecute(Void v) {
			
			// The indicator is hidden for both outcomes.
			mLayout.setVisibility(View.GONE);
			
			if (this.cancelled) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(false)
					.setMessage(R.string.error_comment_feedback)
					.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
						
						// Does nothing extra; the button press simply dismisses the dialog.
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				builder.create().show();
				
				// Unchecks the toggle because the server did not record the action.
				mToggleCheckBox.setChecked(false);
				
			} else {
				
				if (mCounterView != null) {
					// The counter text must parse as an integer, or parseInt throws. Example: "12"
					// becomes "13".
					int count = Integer.parseInt(mCounterView.getText().toString());
					count++;
					mCounterView.setText(Integer.toString(count));
				}
				
				if (this.mAction.matches("like")) {
					mToggleImg.setImageResource(R.drawable.img_icon_like_red_small);
					mToggleCheckBox.setButtonDrawable(R.drawable.img_icon_like_red_big);
				} else if (this.mAction.matches("dislike")) {
					mToggleImg.setImageResource(R.drawable.img_icon_dislike_red_small);
					mToggleCheckBox.setButtonDrawable(R.drawable.img_icon_dislike_red_big);
				} else {
					mToggleImg.setImageResource(R.drawable.img_icon_flag_red_small);
					mToggleCheckBox.setButtonDrawable(R.drawable.img_icon_flag_red_big);
				}
				
				super.onPostExecute(v);
				
			}
		}
	}
}
