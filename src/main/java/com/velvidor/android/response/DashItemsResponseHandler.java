/*
 * Stores dash items from a 2xx reply as rows under the MyDashesItems content URI. handleSuccess
 * accepts result as an array of item objects or as a single object. It builds one insert per item
 * through parseAndWriteItem, queues the inserts in mOperations and applies them in one batch with
 * applyOperations. parseAndWriteItem writes the fields shared by every item, then picks the item
 * kind from whichever nested object is present.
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

public class DashItemsResponseHandler extends BaseResponseHandler {

    /**
     * Inserts built in handleSuccess are applied together, so a parse error before the batch
     * applies no operation.
     */
    private final ArrayList<ContentProviderOperation> mOperations = Lists.newArrayList();

    @Override
    public Response handleSuccess(Context context, JSONObject responseObj) throws JSONException {
        final Response resp = new Response(true);

        try {
            // An object-valued result makes getJSONArray throw here, so the single-item path in
            // the catch block runs instead.
            JSONArray items = responseObj.getJSONArray(Tags.RESULT);

            for (int i = 0; i < items.length(); i++) {
                ContentProviderOperation.Builder builderItems =
                        ContentProviderOperation.newInsert(VelviDorContract.MyDashesItems.CONTENT_URI);

                // Each element must be a JSON object. Anything else fails the cast, and because
                // result is an array, the catch rethrows.
                JSONObject item = (JSONObject) items.get(i);
                parseAndWriteItem(builderItems, item);

                mOperations.add(builderItems.build());
            }
        } catch (Exception e) {
            // The result may be a single JSON object instead of an array; a failed array keeps
            // its own error.
            if (responseObj.optJSONArray(Tags.RESULT) != null) {
                throw e;
            }
            // Reached only when result is not an array. If result is missing altogether, this
            // getJSONObject throws JSONException out of handleSuccess.
            JSONObject item = responseObj.getJSONObject(Tags.RESULT);

            ContentProviderOperation.Builder builderItems =
                    ContentProviderOperation.newInsert(VelviDorContract.MyDashesItems.CONTENT_URI);

            parseAndWriteItem(builderItems, item);

            mOperations.add(builderItems.build());
        }

        // This runs after all items have parsed; a failed batch surfaces as an
        // IllegalStateException.
        applyOperations(mOperations, context.getContentResolver());

        return resp;
    }

    /**
     * Required keys are read with getters that throw JSONException when the key is absent. The
     * flag booleans become 1 or 0 so they fit integer columns.
     */
    public void parseAndWriteItem(ContentProviderOperation.Builder builderItems, JSONObject item) throws JSONException {
        builderItems.withValue("dash_item_id", item.getInt(Tags.DASH_ITEM_ID));
        builderItems.withValue("dash_id", item.getInt(Tags.DASH_ID));
        builderItems.withValue("created_date", item.getString(Tags.CREATED_DATE));
        builderItems.withValue("persona_id", item.getString(Tags.PERSONA_ID));
        builderItems.withValue("persona_name", item.getString(Tags.PERSONA_NAME));
        builderItems.withValue("like_count", item.getInt(Tags.LIKE_COUNT));
        builderItems.withValue("dislike_count", item.getInt(Tags.DISLIKE_COUNT));
        builderItems.withValue("flagged_count", item.getInt(Tags.FLAGGED_COUNT));
        builderItems.withValue("is_liked_by_me", item.getBoolean(Tags.IS_LIKED_BY_ME) ? 1 : 0);
        builderItems.withValue("is_disliked_by_me", item.getBoolean(Tags.IS_DISLIKED_BY_ME) ? 1 : 0);
        builderItems.withValue("is_flagged_by_me", item.getBoolean(Tags.IS_FLAGGED_BY_ME) ? 1 : 0);
        builderItems.withValue("comments_count", item.getInt(Tags.COMMENTS_COUNT));

        if (item.has(Tags.PROFILE_PHOTO_THUMB_URL)) {
            builderItems.withValue("profile_photo_thumb_url", item.getString(Tags.PROFILE_PHOTO_THUMB_URL));
        }
        if (!item.isNull(Tags.PROFILE_PHOTO_URL)) {
            // isNull also covers a JSON null, which the builder cannot store.
            builderItems.withValue("profile_photo_url", item.getString(Tags.PROFILE_PHOTO_URL));
        }

        // The kind is chosen by the first key present, in the order textItem, imageItem,
        // videoItem, and that key itself is stored as item_type. For example, an item with both
        // textItem and imageItem is stored as textItem with only its text. An item with none of
        // the three gets no item_type, description or url.
        if (item.has(Tags.TEXT_ITEM)) {
            builderItems.withValue("item_type", Tags.TEXT_ITEM);

            JSONObject textItem = item.getJSONObject(Tags.TEXT_ITEM);
            // For text items, the text field (not description) fills the description column.
            builderItems.withValue("description", textItem.getString(Tags.TEXT));
        } else if (item.has(Tags.IMAGE_ITEM)) {
            builderItems.withValue("item_type", Tags.IMAGE_ITEM);

            JSONObject imageItem = item.getJSONObject(Tags.IMAGE_ITEM);

            // An image's description is optional while its three URLs and cover flag are required;
            // a video needs both description and url.
            if (imageItem.has(Tags.DESCRIPTION)) {
                builderItems.withValue("description", imageItem.getString(Tags.DESCRIPTION));
            }
            builderItems.withValue("url", imageItem.getString(Tags.URL));
            builderItems.withValue("original_url", imageItem.getString(Tags.ORIGINAL_URL));
            builderItems.withValue("thumb_url", imageItem.getString(Tags.THUMB_URL));
            builderItems.withValue("is_cover_photo", imageItem.getBoolean(Tags.IS_COVER_PHOTO) ? 1 : 0);
        } else if (item.has(Tags.VIDEO_ITEM)) {
            builderItems.withValue("item_type", Tags.VIDEO_ITEM);

            JSONObject videoItem = item.getJSONObject(Tags.VIDEO_ITEM);
            builderItems.withValue("description", videoItem.getString(Tags.DESCRIPTION));
            builderItems.withValue("url", videoItem.getString(Tags.URL));
        }
    }

    /**
     * JSON keys of the reply. DASH_ITEM_ID reads the item's own id key.
     */
    private interface Tags {
        public static final String RESULT = "result";
        public static final String DASH_ITEM_ID = "id";
        public static final String DASH_ID = "dashId";
        public static final String CREATED_DATE = "createdDate";
        public static final String PERSONA_ID = "personaId";
        public static final String PERSONA_NAME = "personaName";
        public static final String LIKE_COUNT = "likeCount";
        public static final String DISLIKE_COUNT = "dislikeCount";
        public static final String FLAGGED_COUNT = "flaggedCount";
        public static final String IS_LIKED_BY_ME = "isLikedByMe";
        public static final String IS_DISLIKED_BY_ME = "isDislikedByMe";
        public static final String IS_FLAGGED_BY_ME = "isFlaggedByMe";
        public static final String COMMENTS_COUNT = "commentsCount";
        public static final String PROFILE_PHOTO_THUMB_URL = "profilePhotoThumbnailUrl";
        public static final String PROFILE_PHOTO_URL = "profilePhotoUrl";
        public static final String TEXT_ITEM = "textItem";
        public static final String TEXT = "text";
        public static final String IMAGE_ITEM = "imageItem";
        public static final String DESCRIPTION = "description";
        public static final String URL = "url";
        public static final String ORIGINAL_URL = "originalUrl";
        public static final String THUMB_URL = "thumbnailUrl";
        public static final String IS_COVER_PHOTO = "isCoverPhoto";
        public static final String VIDEO_ITEM = "videoItem";
    }
}
