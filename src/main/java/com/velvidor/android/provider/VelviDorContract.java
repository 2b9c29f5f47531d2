package com.velvidor.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names, URIs and MIME types shared by the provider and its callers. Column constants must match
 * the CREATE TABLE statements in VelviDorDatabase.
 */
public class VelviDorContract {

    /**
     * Use this variable when you want to reference this content provider.
     */
    public final static String CONTENT_AUTHORITY = "com.velvidor.android.provider";

    private final static Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Paths can be appended to {@link #BASE_CONTENT_URI} in order to reference
     * various types of information in the provider.
     */

    /**
     * MY DASHES PATHS
     */

    public static final String PATH_MY_DASHES = "my_dashes";
    /**
     * Path values equal the table names in VelviDorDatabase.Tables.
     */
    public static final String PATH_MY_DASHES_FILM_STRIPS = "my_dashes_film_strips";
    public static final String PATH_MY_DASHES_ITEMS = "my_dashes_items";

    /**
     * USER PROFILE PATHS
     */

    public static final String PATH_USER_PROFILE_DASHES = "user_profile_dashes";
    public static final String PATH_USER_PROFILE_FILM_STRIPS = "user_profile_film_strips";
    public static final String PATH_USER_PROFILE_ITEMS = "user_profile_items";

    /**
     * CURRENT ITEM POSITIONS PATH
     */
    public static final String PATH_CURRENT_ITEM_POSITIONS = "current_item_positions";

    /**
     * Shared by MyDashes and UserProfileDashes, so both tables carry the same columns. A change
     * here needs both CREATE TABLE statements updated.
     */
    interface DashesColumns {

        /**
         * TEXT string containing the dash's name.
         */
        public static final String DASH_NAME = "dash_name";

        /**
         * INTEGER id
         */
        public static final String DASH_ID = "dash_id";

        /**
         * TEXT string containing the dash's description.
         */
        public static final String DESCRIPTION = "description";

        /**
         * INTEGER id
         */
        public static final String AUTHOR_ID = "author_id";

        /**
         * TEXT string containing the created date of Dash.
         */
        public static final String CREATED_DATE = "created_date";

        /**
         * TEXT string containing the image url of Dash.
         */
        public static final String IMAGE_URL = "image_url";

        /**
         * TEXT string containing the thumb url of Dash.
         */
        public static final String THUMB_URL = "thumb_url";

        /**
         * TEXT string containing the current user's participation in Dash.
         */
        public static final String MY_PARTICIPATION = "my_participation";

        /**
         * INTEGER count of contributors
         */
        public static final String CONTRIBUTOR_COUNT = "contributor_count";

        /**
         * INTEGER count of followers
         */
        public static final String FOLLOWER_COUNT = "follower_count";

        /**
         * INTEGER count of publishers
         */
        public static final String PUBLISHER_COUNT = "publisher_count";

        /**
         * INTEGER count of notifications
         */
        public static final String NOTIFICATIONS_COUNT = "notifications_count";

        /**
         * TEXT string containing username of the user who had last activity in the Dash.
         */
        public static final String LAST_ACTIVITY_USERNAME = "last_activity_username";

        /**
         * TEXT string containing url to avatar image of last activity user
         */
        public static final String LAST_ACTIVITY_USER_AVATAR = "last_activity_user_avatar";

        /**
         * TEXT string containing date of last activity in the Dash.
         */
        public static final String LAST_ACTIVITY_DATE = "last_activity_date";

        /**
         * INTEGER representing Type of last activity in the Dash.
         */
        public static final String LAST_ACTIVITY_TYPE = "last_activity_type";

        /**
         * INTEGER containing privacy flags
         */
        public static final String PRIVACY_FLAGS = "privacy_flags";

        /**
         * BOOLEAN containing information about members can share content rule
         */
        public static final String MEMBERS_CAN_SHARE_CONTENT = "members_can_share_content";

        /**
         * BOOLEAN containing information about members can add members rule
         */
        public static final String MEMBERS_CAN_ADD_MEMBERS = "members_can_add_members";
    }

    /**
     * Shared by MyDashesItems and UserProfileItems, with the same rule as DashesColumns.
     */
    interface DashItemsColumns {

        /**
         * INTEGER id
         */
        public static final String DASH_ITEM_ID = "dash_item_id";

        /**
         * INTEGER id
         */
        public static final String DASH_ID = "dash_id";

        /**
         * TEXT string containing the type of item.
         */
        public static final String ITEM_TYPE = "item_type";

        /**
         * TEXT string containing the created date of Item.
         */
        public static final String CREATED_DATE = "created_date";

        /**
         * INTEGER id
         */
        public static final String PERSONA_ID = "persona_id";

        /**
         * TEXT string containing the persona's name.
         */
        public static final String PERSONA_NAME = "persona_name";

        /**
         * INTEGER like count
         */
        public static final String LIKE_COUNT = "like_count";

        /**
         * INTEGER dislike count
         */
        public static final String DISLIKE_COUNT = "dislike_count";

        /**
         * INTEGER flagged count
         */
        public static final String FLAGGED_COUNT = "flagged_count";

        /**
         * BOOLEAN (INTEGER)
         */
        public static final String IS_LIKED_BY_ME = "is_liked_by_me";

        /**
         * BOOLEAN (INTEGER)
         */
        public static final String IS_DISLIKED_BY_ME = "is_disliked_by_me";

        /**
         * BOOLEAN (INTEGER)
         */
        public static final String IS_FLAGGED_BY_ME = "is_flagged_by_me";

        /**
         * TEXT string containing the profile photo thumb url of Item.
         */
        public static final String PROFILE_PHOTO_THUMB_URL = "profile_photo_thumb_url";

        /**
         * TEXT string containing the profile photo url of Item.
         */
        public static final String PROFILE_PHOTO_URL = "profile_photo_url";

        /**
         * BOOLEAN (INTEGER)
         */
        public static final String IS_COVER_PHOTO = "is_cover_photo";

        /**
         * INTEGER comments count
         */
        public static final String COMMENTS_COUNT = "comments_count";

        /**
         * Comment id
         */
        public static final String COMMENT_ID = "id";

        /**
         * Comment text
         */
        public static final String COMMENT_TEXT = "comment_text";

        /**
         * TEXT Caption/Description text
         */
        public static final String DESCRIPTION = "description";

        /**
         * TEXT string containing the image url of Item.
         */
        public static final String URL = "url";

        /**
         * TEXT string containing the original url of Item.
         */
        public static final String ORIGINAL_URL = "original_url";

        /**
         * TEXT string containing the thumb url of Item.
         */
        public static final String THUMB_URL = "thumb_url";
    }

    /**
     * Shared by both film strip tables.
     */
    interface FilmStripsColumns {

        /**
         * INTEGER id
         */
        public static final String STRIP_ITEM_ID = "strip_item_id";

        /**
         * INTEGER id
         */
        public static final String DASH_ID = "dash_id";

        /**
         * TEXT string containing the type of item.
         */
        public static final String STRIP_ITEM_TYPE = "strip_item_type";

        /**
         * TEXT string containing the thumb url of Item.
         */
        public static final String THUMB_URL = "thumb_url";

    }

    /**
     * One row per dash. The table is unique on DASH_ID.
     */
    interface CurrentItemPositionsColumns {

        /**
         * INTEGER id
         */
        public static final String DASH_ID = "dash_id";

        /**
         * INTEGER containing the position of an item.
         */
        public static final String POSITION = "position";
    }

    /**
     * BaseColumns supplies _ID, which the tables use as their autoincrement primary key.
     */
    public static class MyDashes implements DashesColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MY_DASHES).build();

        /** Mime-type used when retrieving {@link #CONTENT_URI}. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvidor.dashes";

        /** Mime-type used when retrieving a single {@link #CONTENT_URI} item. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvidor.dashes";
    }

    /**
     * Its MIME types are the same as UserProfileFilmStrips', so a type alone cannot tell the two
     * tables apart.
     */
    public static class MyDashesFilmStrips implements FilmStripsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MY_DASHES_FILM_STRIPS).build();

        /** Mime-type used when retrieving {@link #CONTENT_URI}. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvidor.film_strips";

        /** Mime-type used when retrieving a single {@link #CONTENT_URI} item. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvidor.film_strips";
    }

    public static class MyDashesItems implements DashItemsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MY_DASHES_ITEMS).build();

        /** Mime-type used when retrieving {@link #CONTENT_URI}. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvidor.dash_items";

        /** Mime-type used when retrieving a single {@link #CONTENT_URI} item. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvidor.dash_items";

        /**
         * The id becomes one extra path segment, and Uri.Builder encodes it. For example, "42"
         * gives .../my_dashes_items/42.
         */
        public static Uri buildDashItemUri(String dashItemId) {
            return CONTENT_URI.buildUpon().appendPath(dashItemId).build();
        }

        /**
         * Segment 0 is the table path and segment 1 is the id. The bare CONTENT_URI has only one
         * segment, so get(1) throws IndexOutOfBoundsException. The id comes back as a string.
         */
        public static String getDashItemId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Its MIME types are the same as MyDashes', so a type alone cannot tell the two tables apart.
     */
    public static class UserProfileDashes implements DashesColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_PROFILE_DASHES).build();

        /** Mime-type used when retrieving {@link #CONTENT_URI}. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvidor.dashes";

        /** Mime-type used when retrieving a single {@link #CONTENT_URI} item. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvidor.dashes";
    }

    public static class UserProfileFilmStrips implements FilmStripsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_PROFILE_FILM_STRIPS).build();

        /** Mime-type used when retrieving {@link #CONTENT_URI}. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvidor.film_strips";

        /** Mime-type used when retrieving a single {@link #CONTENT_URI} item. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvidor.film_strips";
    }

    /**
     * Its MIME types are the same as MyDashesItems'.
     */
    public static class UserProfileItems implements DashItemsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_PROFILE_ITEMS).build();

        /** Mime-type used when retrieving {@link #CONTENT_URI}. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvidor.dash_items";

        /** Mime-type used when retrieving a single {@link #CONTENT_URI} item. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvidor.dash_items";

        /**
         * Same shape as MyDashesItems.buildDashItemUri, but under user_profile_items.
         */
        public static Uri buildDashItemUri(String dashItemId) {
            return CONTENT_URI.buildUpon().appendPath(dashItemId).build();
        }

        /**
         * Same rule as MyDashesItems.getDashItemId: this throws when there is no id segment.
         */
        public static String getDashItemId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Stored item position per dash.
     */
    public static class CurrentItemPositions implements CurrentItemPositionsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CURRENT_ITEM_POSITIONS).build();

        /** Mime-type used when retrieving {@link #CONTENT_URI}. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvidor.current_item_positions";

        /** Mime-type used when retrieving a single {@link #CONTENT_URI} item. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvidor.current_item_positions";

        /**
         * The int is written in decimal. For example, 7 gives .../current_item_positions/7.
         */
        public static Uri buildCurrentItemPositionUri(int dashId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf((dashId))).build();
        }

        /**
         * Returns the segment as a string, so callers convert it back to an int themselves. This
         * throws if there is no id segment.
         */
        public static String getDashId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
