/*
 * Extracts the new user id from the result object of a registration response and returns it under
 * com.velvidor.android.USER_ID; a missing result or userId throws JSONException instead.
 */
package com.velvidor.android.response;

import android.content.Context;

import com.drarivio.android.api.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponseHandler extends BaseResponseHandler {
	private static interface Tags{
		String RESULT = "result";
		String USER_ID = "userId";
	}

	@Override
	public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
		final Response resp = new Response(true);
		JSONObject result = responseObj.getJSONObject(Tags.RESULT);
		int userId = result.getInt(Tags.USER_ID);
		resp.addResult("com.velvidor.android.USER_ID", userId);
		return resp;
	}

}
