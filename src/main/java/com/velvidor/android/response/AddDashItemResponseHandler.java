/*
 * Takes the id of a newly added dash item out of result and returns it in the Response under one
 * key, whatever the item's kind.
 */
package com.velvidor.android.response;

import android.content.Context;

import com.drarivio.android.api.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDashItemResponseHandler extends BaseResponseHandler {

    @Override
    public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
        final Response resp = new Response(true);

        JSONObject result = responseObj.getJSONObject(Tags.RESULT);
        // The value stays -1 when result has none of the three id keys. Keys are checked image,
        // then text, then video: {"dashTextItemId": 7} yields 7, and a result holding both image
        // and text ids yields the image one.
        int dashId = -1;
        if (result.has(Tags.IMAGE_ITEM_ID)) {
            dashId = result.getInt(Tags.IMAGE_ITEM_ID);
        } else if (result.has(Tags.TEXT_ITEM_ID)) {
            dashId = result.getInt(Tags.TEXT_ITEM_ID);
        } else if (result.has(Tags.VIDEO_ITEM_ID)) {
            dashId = result.getInt(Tags.VIDEO_ITEM_ID);
        }
        resp.addResult("com.velvidor.android.DASH_ITEM_ID", dashId);

        return resp;
    }

    private interface Tags {
        public static final String RESULT = "result";
        public static final String IMAGE_ITEM_ID = "dashImageItemId";
        public static final String TEXT_ITEM_ID = "dashTextItemId";
        public static final String VIDEO_ITEM_ID = "dashVideoItemId";
    }
}
