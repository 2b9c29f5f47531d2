/*
 * Renders DashSearchListFragment.Dash search results as rows: the dash name, a thumbnail or
 * default image, a film strip of the dash's items, and a last-activity line, with the notification
 * views always hidden. Each getView inflates a fresh row instead of reusing convertView. The film
 * strip is built from the JSONArray kept on each Dash, one ImageView per entry, sized from
 * dimension resources. Images load through AuthorizedImageLoader with the access token from Prefs.
 */
package com.velvidor.android.ui.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.model.DashEventTypes;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.DateUtils;
import com.velvidor.android.util.Prefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashSearchAdapter extends ArrayAdapter<DashSearchListFragment.Dash> {

	private final static String TAG = "DashesSearchAdapter";
	/**
	 * This is the same list given to the superclass, so clearing through the adapter also empties
	 * the fragment's list.
	 */
	private ArrayList<DashSearchListFragment.Dash> dashList;
	private Context mContext;

	public DashSearchAdapter(Context context, int textViewResourceId, ArrayList<DashSearchListFragment.Dash> mDashList) {
		super(context, textViewResourceId, mDashList);
		mContext = context;
		this.dashList = mDashList;
	}

	public int getCount(){
		return this.dashList.size();
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored and a new row is inflated on every call, so no view state carries
		// over between rows.
		View row = inflater.inflate(R.layout.list_item_dash, null);

		TextView nameTextView = (TextView) row.findViewById(R.id.text_dash_name);
		nameTextView.setText(dashList.get(position).name);

		ImageView dashImageView =(ImageView) row.findViewById(R.id.img_dash_image);
		ImageView defaultDashImageView =(ImageView) row.findViewById(R.id.img_dash_image_default);
		setDashImage(dashImageView, defaultDashImageView, dashList.get(position).thumbnailUrl);

		ImageView notificationCircleImageView = (ImageView)row.findViewById(R.id.img_notification_circle);
		// Search rows always hide the notification circle and the notification count.
		notificationCircleImageView.setVisibility(View.GONE);

		TextView numNotificationsTextView = (TextView) row.findViewById(R.id.text_notifications_count);
		numNotificationsTextView.setVisibility(View.GONE);

		
		
		LinearLayout filmStripLayout = (LinearLayout) row.findViewById(R.id.img_dashitems);
		// A JSONException stops the strip at the bad entry: entries added before it stay, and the
		// row is still returned.
		try {
			makeFilmStrip(filmStripLayout, dashList.get(position).filmStrip);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		//last activity
		TextView lastActivityUsername = (TextView) row.findViewById(R.id.text_last_participant_name);
		TextView lastActivityAction = (TextView) row.findViewById(R.id.text_last_action);
		String lastActionUsername = dashList.get(position).lastActivityPersonaName;
		String lastActionDate = dashList.get(position).lastActivityDate;
		int lastActionType = dashList.get(position).lastActivityType;
		setLastActivityInfo(lastActivityUsername, lastActivityAction, lastActionUsername, lastActionDate, lastActionType);
		

		return row;
	}

	/** Sets the image of the dash if it exists, otherwise, the default image */
	private void setDashImage(ImageView dashImageView, ImageView defaultDashImageView, String thumbnailUrl){
		// isEmpty covers both null and an empty string, and the two image views are toggled so
		// that only one of them is visible.
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			AuthorizedImageLoader.getInstance(mContext).displayImage(
					thumbnailUrl,
					dashImageView,
					false, true,
					Prefs.getString(mContext,
							"com.velvidor.android.ACCESS_TOKEN"));
			dashImageView.setVisibility(View.VISIBLE);
			defaultDashImageView.setVisibility(View.GONE);
		} else {
			dashImageView.setVisibility(View.GONE);
			defaultDashImageView.setVisibility(View.VISIBLE);
		}
	}

	/** Sets contents of last activity's information: user name, action and how long ago */
	private void setLastActivityInfo(TextView lastActivityUsername, TextView lastActivityAction, String username, String date, int type){
		String typeStr = DashEventTypes.getDashEventType(mContext, type);
		String timeStr = DateUtils.getRemotenessString(mContext, date);
		// All three of name, date and event text must be non-empty; otherwise both views become
		// INVISIBLE, which keeps their space in the layout. When shown, the action text is the
		// event text, a space, then the relative time.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(date) && !TextUtils.isEmpty(typeStr)){
			lastActivityUsername.setVisibility(View.VISIBLE);
			lastActivityAction.setVisibility(View.VISIBLE);
			lastActivityUsername.setText(username);
			lastActivityAction.setText(typeStr + " " + timeStr);
		} else {
			lastActivityUsername.setVisibility(View.INVISIBLE);
			lastActivityAction.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/** Fills the film strip layout with one view per item of the film strip JSONArray */
	private void makeFilmStrip(LinearLayout filmStripLayout,JSONArray filmStrip) throws JSONException{
		// The strip starts from an empty layout before the entries are added.
		filmStripLayout.removeAllViews();
		// getDimension returns pixels as a float, which the cast truncates to an int.
		int sizeImage = (int)mContext.getResources().getDimension(R.dimen.film_strip_item_image);
		int sizeOther = (int)mContext.getResources().getDimension(R.dimen.film_strip_item_other);
		ViewGroup.LayoutParams vgpImage = new  ViewGroup.LayoutParams(sizeImage, sizeImage);
		// Text and video items use the other width but the image height, so every strip item has
		// the same height.
		ViewGroup.LayoutParams vgpOther = new  ViewGroup.LayoutParams(sizeOther, sizeImage);
		
		for (int j = 0; j < filmStrip.length(); j++) {
			ImageView dashItemIv = new ImageView(mContext);
			dashItemIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			JSONObject jsonItem = filmStrip.getJSONObject(j);
			// A missing "type" or "thumbnailUrl" throws JSONException to getView.
			String jsonItemType = jsonItem.getString(FilmStripTags.TYPE);
			
			// An entry of any other type is still added, as an ImageView with no layout params and
			// no image.
			if (jsonItemType.equals("img")) {
				dashItemIv.setLayoutParams(vgpImage);
				String thumbUrl = jsonItem.getString(FilmStripTags.THUMB_URL);
				AuthorizedImageLoader.getInstance(mContext).displayImage(
						thumbUrl,
						dashItemIv,
						false, true,
						Prefs.getString(mContext,
								"com.velvidor.android.ACCESS_TOKEN"));
			} else if (jsonItemType.equals("txt")) {
				dashItemIv.setLayoutParams(vgpOther);
				dashItemIv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.img_film_strip_text));
			} else if (jsonItemType.equals("vid")) {
				dashItemIv.setLayoutParams(vgpOther);
				dashItemIv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.img_film_strip_video));
			} 
			
			filmStripLayout.addView(dashItemIv);
		}
	}
	

	/**
	 * Keys read from each film strip entry.
	 */
	private interface FilmStripTags {
		String TYPE = "type";
		String THUMB_URL = "thumbnailUrl";
	}

}
