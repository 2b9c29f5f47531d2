/*
 * Stores the dash list from a 2xx reply as rows under the MyDashes and MyDashesFilmStrips content
 * URIs. handleSuccess reads the paging fields and queues delete operations for a first page. It
 * then turns result, either an array of dashes or one dash object, into inserts via
 * parseAndWriteDash, which also queues an insert for each film strip entry. All operations sit in
 * mOperations in that order and go to applyOperations as one batch, so the deletes are applied
 * before the new rows are inserted.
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

public class DashesResponseHandler extends BaseResponseHandler {

    private final static String TAG = "DashesResponseHandler";
    private static final boolean LOG = true;

    /**
     * Operation queue shared by clearDashes, parseAndWriteDash and parseFilmStrip. Its order is
     * the order in which the batch applies the operations.
     */
    private final ArrayList<ContentProviderOperation> mOperations = Lists.newArrayList();
    private Context mContext;

    @Override
    public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
        mContext = context;

        final Response resp = new Response(true);

        try {
            // optJSONArray returns null instead of throwing when result is an object, and that
            // null selects the single-dash branch below.
            JSONArray dashes = responseObj.optJSONArray(Tags.RESULT);

            int offset = 0;
            // Paging is honored only when both total and offset are present; total is then also
            // returned to the caller under the key total.
            if (responseObj.has(Tags.TOTAL) && responseObj.has(Tags.OFFSET)) {
                int total = responseObj.getInt(Tags.TOTAL);
                offset = responseObj.getInt(Tags.OFFSET);
                resp.addResult(Tags.TOTAL, total);
            }
            // An offset of 0, or missing paging fields, queues the deletes ahead of every insert
            // of this reply. With offset 20 no delete is queued, and the new page's inserts are
            // added alongside the rows already stored.
            if (offset == 0) {
                clearDashes();
            }

            // Single-dash path: result is an object, so one dash insert and its film strip inserts
            // are queued.
            if (dashes == null) {
                JSONObject objDashes = responseObj.getJSONObject(Tags.RESULT);
                ContentProviderOperation.Builder builderDashes =
                        ContentProviderOperation.newInsert(VelviDorContract.MyDashes.CONTENT_URI);
                parseAndWriteDash(builderDashes, objDashes);

                // For a single dash, these fields are also returned to the caller. privacyFlags is
                // optional, as in parseAndWriteDash, and a missing one is returned as 0.
                resp.addResult(Tags.DASH_NAME, objDashes.getString(Tags.DASH_NAME));
                resp.addResult(Tags.MY_PARTICIPATION, objDashes.getString(Tags.MY_PARTICIPATION));
                resp.addResult(Tags.PRIVACY_FLAGS, objDashes.optInt(Tags.PRIVACY_FLAGS));
            } else {
                for (int i = 0; i < dashes.length(); i++) {
                    ContentProviderOperation.Builder builderDashes =
                            ContentProviderOperation.newInsert(VelviDorContract.MyDashes.CONTENT_URI);

                    // getJSONObject throws when an element is not an object, and the catch block
                    // then rethrows because result is an array.
                    JSONObject dash = dashes.getJSONObject(i);

                    parseAndWriteDash(builderDashes, dash);
                }
            }
        } catch (Exception e) {
            // The result may be a single JSON object instead of an array; a failed array keeps
            // its own error.
            if (responseObj.optJSONArray(Tags.RESULT) != null) {
                throw e;
            }
            // Reached when result is not an array. A missing result makes this getJSONObject throw
            // out of handleSuccess.
            JSONObject dash = responseObj.getJSONObject(Tags.RESULT);

            ContentProviderOperation.Builder builderDashes =
                    ContentProviderOperation.newInsert(VelviDorContract.MyDashes.CONTENT_URI);

            parseAndWriteDash(builderDashes, dash);
        }

        // The result count is ignored; a failed batch throws in applyOperations.
        applyOperations(mOperations, context.getContentResolver());

        return resp;
    }

    /**
     * Queues deletes on the MyDashes and MyDashesFilmStrips URIs without a selection. Because this
     * runs before any parsing, the deletes come first in the batch and cannot remove the rows this
     * reply inserts.
     */
    private void clearDashes() {
        ContentProviderOperation.Builder builderDeleteDashes =
                ContentProviderOperation.newDelete(VelviDorContract.MyDashes.CONTENT_URI);
        mOperations.add(builderDeleteDashes.build());

        ContentProviderOperation.Builder builderDeleteFilmStrip =
                ContentProviderOperation.newDelete(VelviDorContract.MyDashesFilmStrips.CONTENT_URI);
        mOperations.add(builderDeleteFilmStrip.build());
    }

    private void parseAndWriteDash(ContentProviderOperation.Builder builderDashes, JSONObject dash)
            throws JSONException {
        // The id is kept in dashId so that each film strip row can point back to this dash.
        int dashId = dash.getInt(Tags.ID);
        builderDashes.withValue("dash_id", dashId);
        builderDashes.withValue("my_participation", dash.getString(Tags.MY_PARTICIPATION));
        builderDashes.withValue("dash_name", dash.getString(Tags.DASH_NAME));
        builderDashes.withValue("author_id", dash.getInt(Tags.AUTHOR_ID));
        builderDashes.withValue("created_date", dash.getString(Tags.CREATED_DATE));
        builderDashes.withValue("contributor_count", dash.getInt(Tags.CONTRIBUTOR_COUNT));
        builderDashes.withValue("follower_count", dash.getInt(Tags.FOLLOWER_COUNT));
        builderDashes.withValue("publisher_count", dash.getInt(Tags.PUBLISHED_COUNT));
        builderDashes.withValue("notifications_count", dash.getInt(Tags.NOTIFICATION_COUNT));

        // Optional fields are set only when their key exists; absent ones are left out of the
        // insert.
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

        // lastActivity is optional, but once it is present, its persona name, date and type are
        // required; only the avatar may be missing.
        if (dash.has(Tags.LAST_ACTIVITY)) {
            JSONObject lastActivity = dash.getJSONObject(Tags.LAST_ACTIVITY);
            builderDashes.withValue("last_activity_username",
                    lastActivity.getString(Tags.LAST_ACTIVITY_USERNAME));
            builderDashes.withValue("last_activity_date",
                    lastActivity.getString(Tags.LAST_ACTIVITY_DATE));
            builderDashes.withValue("last_activity_type",
                    lastActivity.getInt(Tags.LAST_ACTIVITY_TYPE));

            if (lastActivity.has(Tags.LAST_ACTIVITY_USER_AVATAR)) {
                builderDashes.withValue("last_activity_user_avatar",
                        lastActivity.getString(Tags.LAST_ACTIVITY_USER_AVATAR));
            }
        }

        // The dash insert is queued before its film strip inserts, so the dash row comes first in
        // the batch.
        mOperations.add(builderDashes.build());

        if (dash.has(Tags.FILM_STRIP)) {
            JSONArray filmStrip = dash.getJSONArray(Tags.FILM_STRIP);
            parseFilmStrip(dashId, filmStrip);
        }
    }

    /**
     * Queues one insert per film strip entry, each tied to the given dashId. The id and type are
     * required in every entry, and an empty array queues nothing.
     */
    private void parseFilmStrip(int dashId, JSONArray filmStrip) throws JSONException {
        for (int i = 0; i < filmStrip.length(); i++) {
            ContentProviderOperation.Builder builderFilmStrip =
                    ContentProviderOperation.newInsert(VelviDorContract.MyDashesFilmStrips.CONTENT_URI);

            JSONObject filmStripItem = filmStrip.getJSONObject(i);

            int stripItemId = filmStripItem.getInt(Tags.ID);
            String type = filmStripItem.getString(Tags.TYPE);
            // A missing thumbnailUrl is stored as an empty string, so the thumb_url column always
            // receives a value.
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

    private interface Tags {
        public static final String RESULT = "result";
        public static final String TOTAL = "total";
        public static final String OFFSET = "offset";
        public static final String ID = "id";
        public static final String DASH_NAME = "name";
        public static final String MY_PARTICIPATION = "myDashParticipation";
        public static final String AUTHOR_ID = "ownerPersonaId";
        public static final String CREATED_DATE = "createdDate";
        public static final String CONTRIBUTOR_COUNT = "contributorCount";
        public static final String FOLLOWER_COUNT = "followerCount";
        public static final String PUBLISHED_COUNT = "publishedCount";
        public static final String NOTIFICATION_COUNT = "pendingNotificationCount";
        public static final String IMAGE_URL = "imageUrl";
        public static final String THUMB_URL = "thumbnailUrl";
        public static final String PRIVACY_FLAGS = "privacyFlags";
        public static final String LAST_ACTIVITY = "lastActivity";
        public static final String LAST_ACTIVITY_USERNAME = "personaName";
        public static final String LAST_ACTIVITY_DATE = "activityDate";
        public static final String LAST_ACTIVITY_USER_AVATAR = "personaImageUrl";
        public static final String LAST_ACTIVITY_TYPE = "activityType";
        public static final String FILM_STRIP = "filmStrip";
        public static final String TYPE = "type";
        public static final String DESCRIPTION = "description";
    }
}
