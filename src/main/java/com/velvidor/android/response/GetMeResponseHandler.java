/*
 * Turns the result object of a profile response into named values on a Response built with true.
 * Each field is copied only when present, under a key prefixed with com.velvidor.android., so a
 * caller must treat every key as optional. Counts and the persona id are read as ints and the rest
 * as strings.
 */
package com.velvidor.android.response;

import android.content.Context;

import com.drarivio.android.api.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMeResponseHandler extends BaseResponseHandler {
	
	/**
	 * JSON key names read from the result object; the Response keys are written out separately in
	 * handleSuccess.
	 */
	private static interface Tags{
		String RESULT = "result";
		String DASH_OWNERSHIPS_COUNT = "dashOwnershipsCount";
		String FOLLOWING_COUNT = "followingCount";
		String PROFILE_PHOTO_THUMBNAIL_URL = "profilePhotoThumbnailUrl";
		String PROFILE_PHOTO_URL = "profilePhotoUrl";
		String DASH_MEMBERSHIPS_COUNT = "dashMembershipsCount";
		String FOLLOWERS_COUNT = "followersCount";
		String USER_LOGIN = "login";
		String DISPLAY_NAME = "displayName";
		String PERSONA_ID = "personaId";
		String BIO = "bio";
	}

	@Override
	public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
		final Response resp = new Response(true);
		
		// The result object itself is required: getJSONObject throws JSONException when it is
		// absent or not an object, and nothing is returned.
		JSONObject result = responseObj.getJSONObject(Tags.RESULT);

		// Check for dash counts and add them to response
		if (result.has(Tags.DASH_OWNERSHIPS_COUNT)) {
			// Each has() guard makes a field optional, but a present value of the wrong type still
			// throws; a non-numeric dashOwnershipsCount makes getInt abort the whole parse rather
			// than skip that field.
			int dashOwnerShipCount = result.getInt(Tags.DASH_OWNERSHIPS_COUNT);
			resp.addResult("com.velvidor.android.DASH_OWNERSHIPS_COUNT", dashOwnerShipCount);
		}
		
		if (result.has(Tags.FOLLOWING_COUNT)) {
			int followingCount = result.getInt(Tags.FOLLOWING_COUNT);
			resp.addResult("com.velvidor.android.FOLLOWING_COUNT", followingCount);
		}
		
		// Add profile pic thumbnail URL
		if (result.has(Tags.PROFILE_PHOTO_THUMBNAIL_URL)) {
			String profileThumbnailUrl = result.getString(Tags.PROFILE_PHOTO_THUMBNAIL_URL);
			resp.addResult("com.velvidor.android.PROFILE_PHOTO_THUMBNAIL_URL", profileThumbnailUrl);
		}
		
		// Add profile pic URL
		if (result.has(Tags.PROFILE_PHOTO_URL)) {
			String profilePhotoUrl = result.getString(Tags.PROFILE_PHOTO_URL);
			resp.addResult("com.velvidor.android.PROFILE_PHOTO_URL", profilePhotoUrl);
		}
		
		if (result.has(Tags.DASH_MEMBERSHIPS_COUNT)) {
			int dashMembershipsCount = result.getInt(Tags.DASH_MEMBERSHIPS_COUNT);
			resp.addResult("com.velvidor.android.DASH_MEMBERSHIPS_COUNT", dashMembershipsCount);
		}
		
		if (result.has(Tags.FOLLOWERS_COUNT)) {
			int followersCount = result.getInt(Tags.FOLLOWERS_COUNT);
			resp.addResult("com.velvidor.android.FOLLOWERS_COUNT", followersCount);
		}
		
		if (result.has(Tags.USER_LOGIN)) {
			String userLogin = result.getString(Tags.USER_LOGIN);
			resp.addResult("com.velvidor.android.USER_LOGIN", userLogin);
		}
		
		if (result.has(Tags.DISPLAY_NAME)) {
			String displayName = result.getString(Tags.DISPLAY_NAME);
			resp.addResult("com.velvidor.android.DISPLAY_NAME", displayName);
		}
		
		// Unlike login and displayName, personaId is stored as an Integer, so readers must fetch
		// it as an int.
		if (result.has(Tags.PERSONA_ID)) {
			int personaId = result.getInt(Tags.PERSONA_ID);
			resp.addResult("com.velvidor.android.PERSONA_ID", personaId);
		}
		
		if (result.has(Tags.BIO)) {
			String bio = result.getString(Tags.BIO);
			resp.addResult("com.velvidor.android.BIO", bio);
		}

		return resp;
	}

}
