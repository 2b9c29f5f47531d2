package com.velvidor.android.response;

import android.content.Context;

import com.drarivio.android.api.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing beyond the 2xx statusCode check in BaseResponseHandler is read from the body.
 */
public class DashItemFeedbackResponseHandler extends BaseResponseHandler {

    @Override
    public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
        final Response resp = new Response(true);
        return resp;
    }

}
