/*
 * Stores comments from a 2xx reply as inserts on the MyDashesItems content URI. handleSuccess
 * accepts result either as an array of comment objects or as one object. It turns each comment
 * into an insert via parseAndWriteItem, queues it in mOperations and applies the queue as one
 * batch through applyOperations. The batch runs only after every comment has parsed, so a bad
 * comment makes handleSuccess throw before any operation is applied.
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

public class DashItemCommentsResponseHandler extends BaseResponseHandler {
    /**
     * Inserts queued by handleSuccess, passed whole to applyOperations.
     */
    private final ArrayList<ContentProviderOperation> mOperations = Lists.newArrayList();

    @Override
    public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
        final Response resp = new Response(true);

        try {
            // getJSONArray throws when result is an object, which sends control to the catch block
            // before any insert is queued.
            JSONArray comments = responseObj.getJSONArray(Tags.RESULT);

            for (int i = 0; i < comments.length(); i++) {
                ContentProviderOperation.Builder builderComment =
                        ContentProviderOperation.newInsert(VelviDorContract.MyDashesItems.CONTENT_URI);

                // The cast needs each array element to be a JSON object. A number or string here
                // throws ClassCastException, which the catch rethrows because result is an array.
                JSONObject comment = (JSONObject) comments.get(i);
                parseAndWriteItem(builderComment, comment);

                mOperations.add(builderComment.build());
            }
        } catch (Exception e) {
            // The result may be a single JSON object instead of an array; a failed array keeps
            // its own error.
            if (responseObj.optJSONArray(Tags.RESULT) != null) {
                throw e;
            }
            JSONObject comment = responseObj.getJSONObject(Tags.RESULT);

            ContentProviderOperation.Builder builderComment =
                    ContentProviderOperation.newInsert(VelviDorContract.MyDashesItems.CONTENT_URI);
            parseAndWriteItem(builderComment, comment);

            mOperations.add(builderComment.build());
        }

        // A failed batch comes back as an IllegalStateException from applyOperations; the count it
        // returns is not used.
        applyOperations(mOperations, context.getContentResolver());

        return resp;
    }

    /**
     * Maps one comment object onto the builder's column values. Every key except the two photo
     * URLs is required, and a missing one makes the getter throw JSONException. The three flags
     * are stored as 1 or 0; for example, isLikedByMe true gives is_liked_by_me 1.
     */
    public void parseAndWriteItem(ContentProviderOperation.Builder builderComment, JSONObject comment) throws JSONException {
        builderComment.withValue("id", comment.getInt(Tags.COMMENT_ID));
        builderComment.withValue("dash_item_id", comment.getInt(Tags.DASH_ITEM_ID));
        builderComment.withValue("comment_text", comment.getString(Tags.COMMENT_TEXT));
        builderComment.withValue("created_date", comment.getString(Tags.CREATED_DATE));
        builderComment.withValue("persona_id", comment.getString(Tags.PERSONA_ID));
        builderComment.withValue("persona_name", comment.getString(Tags.PERSONA_NAME));
        builderComment.withValue("like_count", comment.getInt(Tags.LIKE_COUNT));
        builderComment.withValue("dislike_count", comment.getInt(Tags.DISLIKE_COUNT));
        builderComment.withValue("flagged_count", comment.getInt(Tags.FLAGGED_COUNT));
        builderComment.withValue("is_liked_by_me", comment.getBoolean(Tags.IS_LIKED_BY_ME) ? 1 : 0);
        builderComment.withValue("is_disliked_by_me", comment.getBoolean(Tags.IS_DISLIKED_BY_ME) ? 1 : 0);
        builderComment.withValue("is_flagged_by_me", comment.getBoolean(Tags.IS_FLAGGED_BY_ME) ? 1 : 0);

        // The thumbnail column is set only when the key exists, so a comment without it leaves
        // that column out of the insert.
        if (comment.has(Tags.PROFILE_PHOTO_THUMB_URL)) {
            builderComment.withValue("profile_photo_thumb_url", comment.getString(Tags.PROFILE_PHOTO_THUMB_URL));
        }
        if (!comment.isNull(Tags.PROFILE_PHOTO_URL)) {
            // isNull also covers a JSON null, which the builder cannot store.
            builderComment.withValue("profile_photo_url", comment.getString(Tags.PROFILE_PHOTO_URL));
        }
    }

    private interface Tags {
        public static final String RESULT = "result";
        public static final String DASH_ITEM_ID = "dashItemId";
        public static final String COMMENT_ID = "id";
        public static final String COMMENT_TEXT = "text";
        public static final String CREATED_DATE = "createdDate";
        public static final String PERSONA_ID = "personaId";
        public static final String PERSONA_NAME = "personaName";
        public static final String LIKE_COUNT = "likeCount";
        public static final String DISLIKE_COUNT = "dislikeCount";
        public static final String FLAGGED_COUNT = "flaggedCount";
        public static final String IS_LIKED_BY_ME = "isLikedByMe";
        public static final String IS_DISLIKED_BY_ME = "isDislikedByMe";
        public static final String IS_FLAGGED_BY_ME = "isFlaggedByMe";
        public static final String PROFILE_PHOTO_THUMB_URL = "profilePhotoThumbnailUrl";
        public static final String PROFILE_PHOTO_URL = "profilePhotoUrl";
    }
}
