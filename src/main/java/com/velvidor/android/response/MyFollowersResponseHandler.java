/*
 * Replaces the locally stored dash list and film strips with the dashes in a response.
 * handleSuccess queues two deletes; then, for each dash, parseAndWriteDash queues one insert into
 * MyDashes followed by parseFilmStrip's inserts into MyDashesFilmStrips. All of these go into the
 * shared mOperations list, which is finally handed to applyOperations with the content resolver.
 * The result may be an array of dashes or, through the catch branch, a single dash object.
 */
package com.velvidor.android.response;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;

import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.util.Lists;
import com.drarivio.android.api.Response;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the dashes of the result and their film strips into the provider.
 */
public class MyFollowersResponseHandler extends BaseResponseHandler {
	private static final String TAG = "MyFollowersResponseHandler";
	private static final boolean LOG = true;
	
	private static interface Tags{
		String RESULT = "result";
		
		String ID = "id";
		String DASH_NAME = "name";
		String AUTHOR_ID = "ownerPersonaId";
		String CREATED_DATE = "createdDate";
		String CONTRIBUTOR_COUNT = "contributorCount";
		String FOLLOWER_COUNT = "followerCount";
		String PUBLISHED_COUNT = "publishedCount";
		String NOTIFICATION_COUNT = "pendingNotificationCount";
		String DESCRIPTION = "description";
		String IMAGE_URL = "imageUrl";
		String THUMB_URL = "thumbnailUrl";
		String LAST_ACTIVITY = "lastActivity";
		String LAST_ACTIVITY_USER_AVATAR = "personaImageUrl";
		String LAST_ACTIVITY_USERNAME = "personaName";
		String LAST_ACTIVITY_DATE = "activityDate";
		String LAST_ACTIVITY_TYPE = "activityType";
		String FILM_STRIP = "filmStrip";
		String TYPE = "type";
	}
	
	/**
	 * Shared by handleSuccess, parseAndWriteDash and parseFilmStrip. The order of additions is the
	 * order the operations reach applyOperations, so the deletes come before every insert and each
	 * dash row comes before its film-strip rows.
	 */
	private final ArrayList<ContentProviderOperation> mOperations = Lists.newArrayList();

	@Override
	public Response handleSuccess(final Context context, final JSONObject responseObj) throws JSONException {
		
			final Response resp = new Response(true);
		
			try {

				// getJSONArray throws when result is a single object, which sends control to the
				// catch branch before the deletes below are queued.
				JSONArray followers = responseObj.getJSONArray(Tags.RESULT);
				if (LOG) Log.d(TAG, followers.toString());
				
				// Delete old data
				ContentProviderOperation.Builder builderDeleteDashes = ContentProviderOperation.newDelete(VelviDorContract.MyDashes.CONTENT_URI);
				// Both deletes carry no selection, so they target every row of each table.
				mOperations.add(builderDeleteDashes.build());
				ContentProviderOperation.Builder builderDeleteFilmStrip = ContentProviderOperation.newDelete(VelviDorContract.MyDashesFilmStrips.CONTENT_URI);
				mOperations.add(builderDeleteFilmStrip.build());
				
				// Write dashes and filmstrips to the DB
				for (int i = 0; i < followers.length(); i++) {
					ContentProviderOperation.Builder builderDashes = ContentProviderOperation.newInsert(VelviDorContract.MyDashes.CONTENT_URI);
					JSONObject dash = followers.getJSONObject(i);
					
					parseAndWriteDash(builderDashes, dash);
				}
				
				
			} catch (Exception e) {
				
				// Single-object result: the dash is inserted without the two deletes, so existing
				// rows are kept alongside it. If result is not an object, getJSONObject throws
				// JSONException out of handleSuccess and applyOperations is not reached.
				JSONObject dash = responseObj.getJSONObject(Tags.RESULT);
				ContentProviderOperation.Builder builderDashes = ContentProviderOperation.newInsert(VelviDorContract.MyDashes.CONTENT_URI);

				parseAndWriteDash(builderDashes, dash);
			}
		applyOperations(mOperations, context.getContentResolver());
		return resp;
	}
	
	/**
	 * Fills one MyDashes insert from a dash object and queues it, then queues its film strip. The
	 * id, name, ownerPersonaId, createdDate and four count fields are required; a missing one
	 * throws JSONException before this dash's insert is queued. The description, imageUrl,
	 * thumbnailUrl and lastActivity fields are optional. Within lastActivity, personaName,
	 * activityDate and activityType are required and personaImageUrl is optional.
	 */
	private void parseAndWriteDash(ContentProviderOperation.Builder builderDashes, JSONObject dash) throws JSONException {
		int dashId = dash.getInt(Tags.ID);
		builderDashes.withValue("dash_id", dashId);
		
		builderDashes.withValue("dash_name", dash.getString(Tags.DASH_NAME));

		builderDashes.withValue("author_id", dash.getInt(Tags.AUTHOR_ID));
		
		builderDashes.withValue("created_date", dash.getString(Tags.CREATED_DATE));
		
		builderDashes.withValue("contributor_count", dash.getInt(Tags.CONTRIBUTOR_COUNT));
		
		builderDashes.withValue("follower_count", dash.getInt(Tags.FOLLOWER_COUNT));
		
		builderDashes.withValue("publisher_count", dash.getInt(Tags.PUBLISHED_COUNT));
	
		builderDashes.withValue("notifications_count", dash.getInt(Tags.NOTIFICATION_COUNT));
		
		if (dash.has(Tags.DESCRIPTION)) {
			builderDashes.withValue("description", dash.getString(Tags.DESCRIPTION));
		}
		
		if (dash.has(Tags.IMAGE_URL)) {
			builderDashes.withValue("image_url", dash.getString(Tags.IMAGE_URL));
		}
		
		if (dash.has(Tags.THUMB_URL)) {
			builderDashes.withValue("thumb_url", dash.getString(Tags.THUMB_URL));
		}
		
		if (dash.has(Tags.LAST_ACTIVITY)) {
			JSONObject lastActivity = dash.getJSONObject(Tags.LAST_ACTIVITY);
			builderDashes.withValue("last_activity_username", lastActivity.getString(Tags.LAST_ACTIVITY_USERNAME));
			builderDashes.withValue("last_activity_date", lastActivity.getString(Tags.LAST_ACTIVITY_DATE));
			builderDashes.withValue("last_activity_type", lastActivity.getInt(Tags.LAST_ACTIVITY_TYPE));
			if (lastActivity.has(Tags.LAST_ACTIVITY_USER_AVATAR)) {
				builderDashes.withValue("last_activity_user_avatar",
						lastActivity.getString(Tags.LAST_ACTIVITY_USER_AVATAR));
			}
		}
		
		// The dash insert is queued before its film-strip inserts, which reuse dashId as their
		// dash_id to link each strip item to this dash.
		mOperations.add(builderDashes.build());
		
		if (dash.has(Tags.FILM_STRIP)) {
			JSONArray filmStrip = dash.getJSONArray(Tags.FILM_STRIP);
			parseFilmStrip(dashId, filmStrip);
		}
	}
	
	/**
	 * Queues one MyDashesFilmStrips insert per item, in array order. Each item needs id and type,
	 * and an empty array queues nothing. Example: a dash with id 7 and a two-item strip yields two
	 * rows, both with dash_id 7.
	 */
	private void parseFilmStrip(int dashId, JSONArray filmStrip) throws JSONException {
		for (int i = 0; i < filmStrip.length(); i++) {
			ContentProviderOperation.Builder builderFilmStrip = ContentProviderOperation.newInsert(VelviDorContract.MyDashesFilmStrips.CONTENT_URI);
			
			JSONObject filmStripItem = filmStrip.getJSONObject(i);
			int stripItemId = filmStripItem.getInt(Tags.ID);
			String type = filmStripItem.getString(Tags.TYPE);
			
			// Items without thumbnailUrl still get a thumb_url value from this blank default, so
			// every row sets the same four columns.
			String thumbUrl = ""; 
			if (filmStripItem.has(Tags.THUMB_URL)) {
				thumbUrl = filmStripItem.getString(Tags.THUMB_URL);
			}
			
			builderFilmStrip.withValue("strip_item_id", stripItemId);
			builderFilmStrip.withValue("dash_id", dashId);
			builderFilmStrip.withValue("strip_item_type", type);
			builderFilmStrip.withValue("thumb_url", thumbUrl);
			mOperations.add(builderFilmStrip.build());
		}
	}
	
	private Bitmap concatenateBitmaps(JSONArray filmStrip) throws JSONException {

		Bitmap result = Bitmap.createBitmap(120, 1000, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(result);
			
		for (int i = 0; i < filmStrip.length(); i++) {
			JSONObject filmStripItem = filmStrip.getJSONObject(i);
			
			if (filmStripItem.has(Tags.THUMB_URL)) {
				String thumbUrl = filmStripItem.getString(Tags.THUMB_URL);
				try {
					URL url = new URL(thumbUrl);
					Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
					comboImage.drawBitmap(bmp, result.getWidth(), 0f, null);
				} catch (Exception e) {
					e.printStackTrace();
					this.toString();
				}	
			}
			
		}
		try  
        {              
            OutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory() + "/testStrip.png");
            result.compress(Bitmap.CompressFormat.PNG, 50, os);
        } catch(IOException e)  
        { 
            e.printStackTrace();  
        }  
		
		return null;
	}

}
