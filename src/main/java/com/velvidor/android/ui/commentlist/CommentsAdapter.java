/*
 * Turns a JSON array of comments into list rows. The constructor wraps each element in a
 * DashComment tagged with its array position and starts one background download for each thumbnail
 * URL. Each download stores its bitmap on the comment and then calls notifyDataSetChanged, so
 * getView redraws the rows with the image. getView fills in the text, author, counts, age and the
 * user's own like, dislike and flag marks. It also wires the clicks: the name or avatar finishes
 * the activity with the persona id, the counts area slides the action buttons in or out, and each
 * action checkbox sends feedback through CommentsAPIUtils.
 */
package com.velvidor.android.ui.commentlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.model.DashComment;
import com.velvidor.android.ui.widget.HorizontalScrollViewNoScroll;
import com.velvidor.android.util.CommentsAPIUtils;
import com.velvidor.android.util.DateUtils;
import com.velvidor.android.util.Prefs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentsAdapter extends BaseAdapter {

	private static final String TAG = "CommentsAdapter";
	private List<DashComment> commentArrayList;
	private Context mContext;

	public CommentsAdapter(JSONArray commentsArray, Context context) {

		this.mContext = context;

		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.show();

		commentArrayList = new ArrayList<DashComment>();

		// An element that fails to parse is printed and skipped, and the loop goes on with the
		// next one.
		for (int i = 0; i < commentsArray.length(); i++) {
			try {

				// SetBitmapAsyncTask later uses the index given here to find this comment in
				// commentArrayList.
				DashComment dc = new DashComment(commentsArray.getJSONObject(i), i);

				commentArrayList.add(dc);

				if (dc.profileThumbnailUrl != null) {
					new SetBitmapAsyncTask().execute(dc);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		dialog.dismiss();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return commentArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return commentArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so all images and
		// listeners below are set on fresh views each time.
		View view = inflater.inflate(R.layout.list_item_comment, parent, false);

		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		final DashComment comment = commentArrayList.get(position);

		// Set comment text
		TextView commentText = (TextView) view.findViewById(R.id.text_comment);
		// The text is as wide as the screen, so it fills the visible part of the horizontal scroll
		// view; the action buttons lie beyond it and come into view when the view scrolls right by
		// that same width.
		commentText.setWidth(metrics.widthPixels);
		commentText.setText(comment.text);

		// Set user image
		ImageView profileImg = (ImageView) view.findViewById(R.id.img_user_image);
		// This is null until the thumbnail download finishes, so the layout's default image stays;
		// the notifyDataSetChanged that follows the download redraws the row with the bitmap.
		if (comment.profileBitmap != null) {
			profileImg.setImageBitmap(comment.profileBitmap);
		}
		// Store the user id in the tag for later use (i.e when onclick is
		// triggered)
		profileImg.setTag(comment.personaId);

		// Set user name
		TextView username = (TextView) view.findViewById(R.id.text_user_name);
		// The tag must hold the persona id as a String, because userProfileClickListener casts it
		// to String and parses it.
		username.setTag(comment.personaId);
		username.setText(comment.personaName);

		// Add the click listener to the username and profile image
		username.setOnClickListener(userProfileClickListener);
		profileImg.setOnClickListener(userProfileClickListener);

		// Set like counts
		TextView likeCount = (TextView) view.findViewById(R.id.text_like_count);
		likeCount.setText(comment.likeCount);

		// Set dislike counts
		TextView dislikeCount = (TextView) view.findViewById(R.id.text_dislike_count);
		dislikeCount.setText(comment.dislikeCount);

		// Set the time lapsed
		TextView timeLapsed = (TextView) view.findViewById(R.id.text_time_lapsed);
		timeLapsed.setText(DateUtils.getFriendlyTime(comment.createdDate));

		// like comment
		ImageView imageLiked = (ImageView) view.findViewById(R.id.img_liked);
		// Only the red state is set here; when the flag is false, the row keeps whatever icon the
		// layout declares.
		if (comment.likedByMe) {
			imageLiked.setImageResource(R.drawable.img_icon_like_red_small);
		}

		// dislike comment
		ImageView imageDisliked = (ImageView) view.findViewById(R.id.img_disliked);
		if (comment.dislikedByMe) {
			imageDisliked.setImageResource(R.drawable.img_icon_dislike_red_small);
		}

		// flagged comment
		ImageView imageFlagged = (ImageView) view.findViewById(R.id.img_flagged);
		if (comment.flaggedByMe) {
			imageFlagged.setImageResource(R.drawable.img_icon_flag_red_small);
		}

		final HorizontalScrollViewNoScroll layoutInfo = (HorizontalScrollViewNoScroll) view
				.findViewById(R.id.full_comment_scrollview);
		final LinearLayout actionButtons = (LinearLayout) view.findViewById(R.id.layout_buttons);
		RelativeLayout likesButtons = (RelativeLayout) view.findViewById(R.id.likes_btns);

		// Toggles the action button strip. When it is visible, the view scrolls back to x=0 and
		// the strip is hidden. Otherwise the strip is shown first and the view scrolls right by
		// widthPixels (for example 720 px on a 720-px-wide screen), so the strip takes the place
		// of the comment text.
		likesButtons.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionButtons.getVisibility() == View.VISIBLE) {
					layoutInfo.smoothScrollTo(0, 0);
					actionButtons.setVisibility(View.INVISIBLE);

				}
				else {
					actionButtons.setVisibility(View.VISIBLE);
					layoutInfo.smoothScrollTo(metrics.widthPixels, 0);
				}

			}

		});

		CheckBox checkLike = (CheckBox) view.findViewById(R.id.check_like);

		checkLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CommentsAPIUtils gets the action name string, the comment and this row's view,
				// and builds the task that sends the feedback.
				new CommentsAPIUtils().getCommentFeedbackAsyncTask(mContext, comment, view, "like").execute();
			}

		});

		CheckBox checkDislike = (CheckBox) view.findViewById(R.id.check_dislike);

		checkDislike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new CommentsAPIUtils().getCommentFeedbackAsyncTask(mContext, comment, view, "dislike").execute();
			}

		});

		CheckBox checkFlag = (CheckBox) view.findViewById(R.id.check_flag);

		checkFlag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new CommentsAPIUtils().getCommentFeedbackAsyncTask(mContext, comment, view, "flagged").execute();
			}

		});

		return view;
	}

	/**
	 * Runs once for each comment that has a thumbnail URL; several may run at once, and each ends
	 * with a notifyDataSetChanged.
	 */
	class SetBitmapAsyncTask extends AsyncTask<DashComment, Void, Void> {

		@Override
		protected Void doInBackground(DashComment... params) {
			Bitmap bm = null;
			String urlString = params[0].profileThumbnailUrl;
			int index = params[0].index;
			try {
				URL aURL = new URL(urlString);
				URLConnection conn = aURL.openConnection();

				// Set Headers
				if (isApiUrl(aURL)) {
					String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
					conn.addRequestProperty("Authorization", "Bearer " + accessToken);
				}
				conn.connect();

				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// decodeStream returns null for data it cannot decode, and that null is stored, so
				// the row keeps its default image.
				bm = BitmapFactory.decodeStream(bis);

				bis.close();
				is.close();

				// The bitmap is stored from the background thread, and the redraw happens later in
				// onPostExecute on the UI thread.
				commentArrayList.get(index).profileBitmap = bm;

			} catch (IOException e) {
				Log.e(TAG, "Error getting bitmap", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyDataSetChanged();
			super.onPostExecute(result);
		}

	}

	/**
	 * True only for https URLs whose host is one of the two comment API hosts, compared without
	 * regard to case; http on the same host, or https on any other host, returns false.
	 */
	private static boolean isApiUrl(URL url) {
		String host = url.getHost();
		return "https".equalsIgnoreCase(url.getProtocol())
				&& ("ro-api.commentsvc.example".equalsIgnoreCase(host)
						|| "rw-api.commentsvc.example".equalsIgnoreCase(host));
	}

	View.OnClickListener userProfileClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Integer.valueOf throws if the tag is not a decimal String.
			int personaId = Integer.valueOf((String) v.getTag());

			// A persona id of 0 does nothing.
			if (personaId != 0) {
				// Open Person profile: the comments close and hand the persona id to their caller
				Intent userProfileIntent = new Intent();
				userProfileIntent.putExtra("com.velvidor.android.PERSONA_ID", personaId);
				((Activity) mContext).setResult(Activity.RESULT_OK, userProfileIntent);
				((Activity) mContext).finish();
			}

		}

	};

}
