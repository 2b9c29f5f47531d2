/*
 * Returns the dashId from the result object in the Response. If result or dashId is missing,
 * getJSONObject or getInt throws a JSONException, which propagates out of handleSuccess.
 */
package com.velvidor.android.response;

import android.content.Context;

import com.drarivio.android.api.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDashResponseHandler extends BaseResponseHandler {
    @Override
    public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
        final Response resp = new Response(true);

        JSONObject result = responseObj.getJSONObject(Tags.RESULT);
        int dashId = result.getInt(Tags.DASH_ID);
        resp.addResult("com.velvidor.android.DASH_ID", dashId);

        return resp;
    }

    private interface Tags {
        public static final String RESULT = "result";
        public static final String DASH_ID = "dashId";
    }
}
