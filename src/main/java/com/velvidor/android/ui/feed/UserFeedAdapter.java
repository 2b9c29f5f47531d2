/*
 * Shows each UserFeed entry as a list row: a profile thumbnail loaded with the stored access
 * token, the name, an event label built from the numeric activity type, a relative date, the
 * notification text, and a photo or placeholder for the feed item. Rows are recycled through a
 * ViewHolder kept as the row's tag, and getView sets each shown field again on a reused row. The
 * backing list is the caller's own list, and addToUserFeedList appends to it in place.
 */
package com.velvidor.android.ui.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.model.DashEventTypes;
import com.velvidor.android.model.UserFeed;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.DateUtils;
import com.velvidor.android.util.Prefs;

import java.util.ArrayList;

public class UserFeedAdapter extends ArrayAdapter<UserFeed> {
	/**
	 * The same list object is handed to the ArrayAdapter superclass, so this field and the
	 * superclass see the same entries.
	 */
	private ArrayList<UserFeed> userFeedList;
	private Context mContext;

	private static final String TAG = "UserFeedAdapter";

	private static class ViewHolder {
		public ImageView imageUserPhoto;
		public TextView textName;
		public TextView textFeedAction;
		public TextView textFeedDate;
		public TextView textFeedText;
		public ImageView dashPhoto;
	}

	public UserFeedAdapter(Context context, int textViewResourceId,
			ArrayList<UserFeed> mUserFeedList) {
		super(context, textViewResourceId, mUserFeedList);
		
		mContext = context;
		this.userFeedList = mUserFeedList;

	}
	
	/**
	 * The count comes from the shared list, so entries appended later are counted once the list
	 * view redraws.
	 */
	public int getCount() {
		return this.userFeedList.size();
	}

	public void addToUserFeedList(ArrayList<UserFeed> feeds){
		// Appending does not by itself refresh the list view.
		this.userFeedList.addAll(feeds);
	}
	
	public UserFeed getItem(int i) {
		return this.userFeedList.get(i);
	}

	public long getItemId(int i) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh;

		// A new row is inflated and its child views looked up only when there is no recycled view;
		// a recycled row brings back its holder from the tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item_user_feed, null);

			vh = new ViewHolder();
			vh.imageUserPhoto = (ImageView) v
					.findViewById(R.id.image_user_photo);
			vh.textName = (TextView) v.findViewById(R.id.text_user_name);
			vh.textFeedAction = (TextView) v
					.findViewById(R.id.text_feed_action);
			vh.textFeedDate = (TextView) v.findViewById(R.id.text_created_date);
			vh.textFeedText = (TextView) v.findViewById(R.id.text_feed_text);
			vh.dashPhoto = (ImageView) v.findViewById(R.id.image_dash_photo);
		} else {
			vh = (ViewHolder) v.getTag();
		}

		UserFeed f = this.userFeedList.get(position);

		// header image
		String token = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
		String url = f.profileThumbnailUrl;
		vh.imageUserPhoto.setTag(position);
		// A null url loads nothing, so a recycled row falls back to the layout's placeholder first.
		vh.imageUserPhoto.setImageResource(R.drawable.placeholder);
		AuthorizedImageLoader.getInstance(mContext).displayImage(url,
				vh.imageUserPhoto, token);

		// header text
		vh.textName.setText(f.personaName);

		// activity type as an int
		int type = Integer.parseInt(f.activityType);

		// using the type int to get the text of the event
		String dashEvent = DashEventTypes.getDashEventType(mContext, type);

		// Only the create-dash activity gets the dash name appended, giving the event label, a
		// space, then dashName.
		if (Integer.parseInt(f.activityType) == DashEventTypes.ACTIVITY_CREATE_DASH){
			dashEvent += (" " + f.dashName);
		}

		vh.textFeedAction.setText(dashEvent);

		// DateUtils turns the activity date string into text relative to now.
		vh.textFeedDate.setText(DateUtils.getRemotenessString(mContext, f.activityDateStr));

		String feedText = f.notificationText;
		vh.textFeedText.setText(feedText);

		// feed image
		String imageUrl = f.thumbnailUrl;
		String dashItemType = f.dashItemType;
		vh.dashPhoto.setTag(position);
		setDashPhoto(imageUrl, dashItemType, vh.dashPhoto);

		// The holder must be stored here on a newly inflated row so that the next reuse finds it
		// at the getTag branch.
		v.setTag(vh);
		return v;
	}

	/**
	 * Without a URL, the type picks a text, video or default background; with a URL, only an "img"
	 * item is loaded through the authorized loader and any other type gets the default background.
	 * For example, a null URL with type "vid" shows the video film strip background.
	 */
	private void setDashPhoto(String imageUrl, String dashItemType,
			ImageView dashPhotoIv) {

		// The constants sit on the left of equals, so a null dashItemType matches nothing and
		// falls through to the default background.
		final String IMAGE_TYPE = "img";
		final String TEXT_TYPE = "txt";
		final String VID_TYPE = "vid";
		// A recycled row may still show the photo it loaded before.
		dashPhotoIv.setImageDrawable(null);
		if (imageUrl == null) {
			if (TEXT_TYPE.equals(dashItemType)) {
				dashPhotoIv.setBackgroundResource(R.drawable.img_film_strip_text);
			} else if (VID_TYPE.equals(dashItemType)) {
				dashPhotoIv.setBackgroundResource(R.drawable.img_film_strip_video);
			} else
				dashPhotoIv
						.setBackgroundResource(R.drawable.img_dash_default);
		} else {
			if (IMAGE_TYPE.equals(dashItemType)) {
				String token = Prefs.getString(mContext,
						"com.velvidor.android.ACCESS_TOKEN");
				AuthorizedImageLoader.getInstance(mContext).displayImage(
						imageUrl, dashPhotoIv, token);
			} else {
				dashPhotoIv.setBackgroundResource(R.drawable.img_dash_default);
			}
		}
	}

}
