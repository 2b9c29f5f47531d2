/*
 * Returns the follow link id of a 2xx follow reply: the followerId inside result is put in the
 * Response under the FOLLOWED_BY_ME_LINK_ID key. A missing result or followerId throws
 * JSONException out of handleSuccess.
 */
package com.velvidor.android.response;

import android.content.Context;

import com.drarivio.android.api.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowPersonResponseHandler extends BaseResponseHandler {
    
    @Override 
    public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
        final Response resp = new Response(true);
        
        JSONObject result = responseObj.getJSONObject(Tags.RESULT);
        int followedByMeLinkId = result.getInt(Tags.FOLLOWED_BY_ME_LINK_ID);
        
        resp.addResult("com.velvidor.android.FOLLOWED_BY_ME_LINK_ID", followedByMeLinkId);
        
        return resp;
    }
    
    private interface Tags {
        public static final String RESULT = "result";
        public static final String FOLLOWED_BY_ME_LINK_ID = "followerId";
    }
}
