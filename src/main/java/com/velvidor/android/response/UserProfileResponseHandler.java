/*
 * Stores the dashes of a paged profile response in the UserProfileDashes and UserProfileFilmStrips
 * tables. handleSuccess reads the paging fields and queues deletes of both tables only for the
 * first page. It then hands each dash to parseAndWriteDash, which queues its insert and calls
 * parseFilmStrip for the strip rows. Everything collects in mOperations and goes to
 * applyOperations as one list. A result that is a single object rather than an array is also
 * accepted.
 */
package com.velvidor.android.response;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.util.Lists;
import com.drarivio.android.api.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the dashes of a user profile and their film strips into the provider.
 */
public class UserProfileResponseHandler extends BaseResponseHandler {
	private static final String TAG = "UserProfileResponseHandler";
	private static final boolean LOG = true;
	
	private static interface Tags{
		String RESULT = "result";
		String TOTAL = "total";
		String OFFSET = "offset";
		
		String MY_PARTICIPATION = "myDashParticipation";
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
		String PRIVACY_FLAGS = "privacyFlags";
	}
	
	/**
	 * Filled in call order by handleSuccess, parseAndWriteDash and parseFilmStrip, so deletes
	 * precede inserts and each dash row precedes its strip rows.
	 */
	private final ArrayList<ContentProviderOperation> mOperations = Lists.newArrayList();
	private Context mContext;

	@Override
	public Response handleSuccess(final Context context, final JSONObject responseObj) throws JSONException {
			mContext = context;
			final Response resp = new Response(true);
			
			try {
				
				// optJSONArray returns null instead of throwing when result is missing or is an
				// object; the null check below uses that to choose between the single-object and
				// array paths.
				JSONArray dashes = responseObj.optJSONArray(Tags.RESULT);
				int offset = 0;
				// offset is read only when both total and offset are present; with either missing,
				// the response is treated as a first page and total is not passed on.
				if (responseObj.has(Tags.TOTAL) && responseObj.has(Tags.OFFSET)){
					int total = responseObj.getInt(Tags.TOTAL);
					offset = responseObj.getInt(Tags.OFFSET);
					
					resp.addResult("total", total);
				}
				// Delete old data
				if (offset == 0){
					// Only the first page clears the tables. Example: offset 0 deletes and then
					// inserts page one; a later response with offset 20 skips the deletes, so its
					// dashes are appended to the rows already stored.
					ContentProviderOperation.Builder builderDeleteDashes = ContentProviderOperation.newDelete(VelviDorContract.UserProfileDashes.CONTENT_URI);
					mOperations.add(builderDeleteDashes.build());
					ContentProviderOperation.Builder builderDeleteFilmStrip = ContentProviderOperation.newDelete(VelviDorContract.UserProfileFilmStrips.CONTENT_URI);
					mOperations.add(builderDeleteFilmStrip.build());
				}
				
				// For a single dash, its name and myDashParticipation (optional, as in
				// parseAndWriteDash) are also returned in the Response, along with the inserted row.
				if (dashes == null){ // Not an array of dashes
					JSONObject objDashes = responseObj.getJSONObject(Tags.RESULT);

					ContentProviderOperation.Builder builderDashes = ContentProviderOperation.newInsert(VelviDorContract.UserProfileDashes.CONTENT_URI);
					
					parseAndWriteDash(builderDashes, objDashes);
					// name is read again with getString, and optString yields null when
					// myDashParticipation is absent.
					resp.addResult("name", objDashes.getString("name"));
					resp.addResult("myDashParticipation", objDashes.optString("myDashParticipation", null));
				} 
				else
					// Write dashes and filmstrips to the DB
					for (int i = 0; i < dashes.length(); i++) {
						ContentProviderOperation.Builder builderDashes = ContentProviderOperation.newInsert(VelviDorContract.UserProfileDashes.CONTENT_URI);
						JSONObject dash = dashes.getJSONObject(i);
						
						parseAndWriteDash(builderDashes, dash);
						
					}

				
				
			} catch (Exception e) {
				
				// Reached when parsing throws. If result is an array, its own error is thrown again
				// and applyOperations is skipped.
				if (responseObj.optJSONArray(Tags.RESULT) != null)
					throw e;
				// Here result is not an array; if it is missing or not an object, getJSONObject
				// throws JSONException out of handleSuccess.
				JSONObject dash = responseObj.getJSONObject(Tags.RESULT);
					
				ContentProviderOperation.Builder builderDashes = ContentProviderOperation.newInsert(VelviDorContract.UserProfileDashes.CONTENT_URI);
				parseAndWriteDash(builderDashes, dash);
			}
		applyOperations(mOperations, context.getContentResolver());
		return resp;
	}
	
	/**
	 * Builds and queues one UserProfileDashes insert and then the film-strip inserts. The id,
	 * name, ownerPersonaId, createdDate and four count fields are required and throw JSONException
	 * when absent. The myDashParticipation, description, imageUrl, thumbnailUrl, privacyFlags and
	 * lastActivity fields are set only when present, and privacyFlags is stored as an int.
	 */
	private void parseAndWriteDash(ContentProviderOperation.Builder builderDashes, JSONObject dash) throws JSONException {
		int dashId = dash.getInt(Tags.ID);
		builderDashes.withValue("dash_id", dashId);
		
		if (dash.has(Tags.MY_PARTICIPATION))
			builderDashes.withValue("my_participation", dash.getString(Tags.MY_PARTICIPATION));
		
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
		
		if (dash.has(Tags.PRIVACY_FLAGS)) {
			builderDashes.withValue("privacy_flags", dash.getInt(Tags.PRIVACY_FLAGS));
		}
		
		// Inside lastActivity, personaName, activityDate and activityType must all be present;
		// only personaImageUrl may be left out.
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
		
		// Queued before the strip rows, which carry the same dashId to tie them to this dash.
		mOperations.add(builderDashes.build());
		
		if (dash.has(Tags.FILM_STRIP)) {
			JSONArray filmStrip = dash.getJSONArray(Tags.FILM_STRIP);
			parseFilmStrip(dashId, filmStrip);
		}
	}
	
	/**
	 * Queues one insert per strip item in array order, each needing id and type. thumbnailUrl
	 * falls back to a blank value so all rows set the same four columns, and an empty array adds
	 * nothing.
	 */
	private void parseFilmStrip(int dashId, JSONArray filmStrip) throws JSONException {
		for (int i = 0; i < filmStrip.length(); i++) {
			ContentProviderOperation.Builder builderFilmStrip = ContentProviderOperation.newInsert(VelviDorContract.UserProfileFilmStrips.CONTENT_URI);
			
			JSONObject filmStripItem = filmStrip.getJSONObject(i);
			int stripItemId = filmStripItem.getInt(Tags.ID);
			String type = filmStripItem.getString(Tags.TYPE);
			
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

}
