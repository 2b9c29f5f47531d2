package com.velvidor.android.response;

import android.content.Context;

import com.drarivio.android.api.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserResponseHandler extends BaseResponseHandler {
	private static interface Tags{
		String RESULT = "result";
		String STATUS_CODE = "statusCode";
		
		String PERSONA_ID = "personaId";
		String DISPLAY_NAME = "displayName";
		String FOLLOWED_BY_ME_LINK_ID = "followedByMeLinkId";
		String BIO = "bio";
		String FOLLOWING_COUNT = "followingCount";
		String FOLLOWERS_COUNT = "followersCount";
		String PROFILE_THUMB_URL = "profilePhotoThumbnailUrl";
		String PROFILE_PHOTO_URL = "profilePhotoUrl";
	}

	@Override
	public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
		// Any 2xx statusCode reaches here and is a success; a parse failure is thrown on.
		final Response resp = new Response(true);
		
		// Any exception, including a missing statusCode or result, leaves handleSuccess, so the
		// request ends in an error.
		try{
			int statusCode = responseObj.getInt(Tags.STATUS_CODE);
			// Stat code is successful
			if (statusCode >= 200 && statusCode < 300){
				JSONObject objUser = responseObj.getJSONObject(Tags.RESULT);

				// Every field is optional and is returned under the same key name it has in the
				// JSON.
				if (objUser.has(Tags.PERSONA_ID)){
					resp.addResult("personaId", objUser.getInt(Tags.PERSONA_ID));
				}
				
				if (objUser.has(Tags.DISPLAY_NAME)){
					resp.addResult("displayName", objUser.getString(Tags.DISPLAY_NAME));
				}
				
				if (objUser.has(Tags.FOLLOWED_BY_ME_LINK_ID)){
					resp.addResult("followedByMeLinkId", objUser.getInt(Tags.FOLLOWED_BY_ME_LINK_ID));
				}
				
				if (objUser.has(Tags.BIO)){
					resp.addResult("bio", objUser.getString(Tags.BIO));
				}
				
				if (objUser.has(Tags.FOLLOWING_COUNT)){
					resp.addResult("followingCount", objUser.getInt(Tags.FOLLOWING_COUNT));
				}
				
				if (objUser.has(Tags.FOLLOWERS_COUNT)){
					resp.addResult("followersCount", objUser.getInt(Tags.FOLLOWERS_COUNT));
				}
				
				if (objUser.has(Tags.PROFILE_THUMB_URL)){
					resp.addResult("profilePhotoThumbnailUrl", objUser.getString(Tags.PROFILE_THUMB_URL));
				}
				
				if (objUser.has(Tags.PROFILE_PHOTO_URL)){
					resp.addResult("profilePhotoUrl", objUser.getString(Tags.PROFILE_PHOTO_URL));
				}
			}
			
			
		}catch(Exception e){
			// Should not be here, but just in case
			throw e;
		}

		return resp;
	}

}
