/*
 * Defines the SQLite schema behind the app's content provider and manages its lifecycle through
 * SQLiteOpenHelper. The constructor opens the database at once, which runs onCreate for a new file
 * or onUpgrade when the stored version is below DATABASE_VERSION. Column names come from the
 * VelviDorContract column interfaces, so a renamed constant changes the table definitions here
 * too. Every table holds cached rows keyed by a server id, with UNIQUE ... ON CONFLICT REPLACE so
 * that reinserting the same id overwrites the old row instead of failing.
 */
package com.velvidor.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvidor.android.provider.VelviDorContract.CurrentItemPositions;
import com.velvidor.android.provider.VelviDorContract.MyDashes;
import com.velvidor.android.provider.VelviDorContract.MyDashesFilmStrips;
import com.velvidor.android.provider.VelviDorContract.MyDashesItems;
import com.velvidor.android.provider.VelviDorContract.UserProfileDashes;
import com.velvidor.android.provider.VelviDorContract.UserProfileFilmStrips;
import com.velvidor.android.provider.VelviDorContract.UserProfileItems;

public class VelviDorDatabase extends SQLiteOpenHelper {
    /**
     * Log tag taken from the class name, so it follows a rename.
     */
    private static final String TAG = VelviDorDatabase.class.getSimpleName();

    // @formatter:off
    private static final boolean LOG = true;

    /** Database Name. */
    private static final String DATABASE_NAME = "velvidor.db";

    /** Database Version. */
    private static final int DATABASE_VERSION = 12;

    /** List of all database tables names. */
    public interface Tables {
        /**
         * Thirteen names are listed, but onCreate builds only seven of them; the dashes,
         * dash_items, film_strips and dashfeed_* names appear only in the DROP statements of
         * onUpgrade.
         */
        String DASHES = "dashes";
        String DASH_ITEMS = "dash_items";
        String FILM_STRIPS = "film_strips";
        /**
         * The seven created table names equal the PATH_ constants in VelviDorContract, for example
         * my_dashes and PATH_MY_DASHES.
         */
        String MY_DASHES = "my_dashes";
        String MY_DASHES_ITEMS = "my_dashes_items";
        String MY_DASHES_FILM_STRIPS = "my_dashes_film_strips";
        String DASHFEED_DASHES = "dashfeed_dashes";
        String DASHFEED_ITEMS = "dashfeed_items";
        String DASHFEED_FILM_STRIPS = "dashfeed_film_strips";
        String USER_PROFILE_DASHES = "user_profile_dashes";
        String USER_PROFILE_ITEMS = "user_profile_items";
        String USER_PROFILE_FILM_STRIPS = "user_profile_film_strips";
        String CURRENT_ITEM_POSITIONS = "current_item_positions";
    }

    // @formatter:on

    public VelviDorDatabase(Context context) {
        // No CursorFactory is passed, so SQLite's default cursor is used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opens or creates the file immediately on the calling thread, so schema creation or
        // upgrade happens during construction rather than on first query, and any open failure
        // surfaces here.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per dash: reinserting dash_id 5 deletes the existing row and inserts a new one,
        // and AUTOINCREMENT gives it a larger _id (old _id 1 becomes 2). NULL dash_id values do
        // not collide, since SQLite treats NULLs as distinct in a UNIQUE constraint.
        db.execSQL("CREATE TABLE " + Tables.MY_DASHES + "("
                + MyDashes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MyDashes.DASH_ID + " INTEGER, "
                + MyDashes.DASH_NAME + " TEXT, "
                + MyDashes.DESCRIPTION + " TEXT, "
                + MyDashes.AUTHOR_ID + " INTEGER, "
                + MyDashes.CREATED_DATE + " TEXT, "
                + MyDashes.IMAGE_URL + " TEXT, "
                + MyDashes.THUMB_URL + " TEXT, "
                + MyDashes.MY_PARTICIPATION + " TEXT,"
                + MyDashes.CONTRIBUTOR_COUNT + " INTEGER, "
                + MyDashes.FOLLOWER_COUNT + " INTEGER, "
                + MyDashes.PUBLISHER_COUNT + " INTEGER, "
                + MyDashes.NOTIFICATIONS_COUNT + " INTEGER, "
                + MyDashes.LAST_ACTIVITY_USERNAME + " TEXT, "
                + MyDashes.LAST_ACTIVITY_USER_AVATAR + " TEXT, "
                + MyDashes.LAST_ACTIVITY_DATE + " TEXT, "
                + MyDashes.LAST_ACTIVITY_TYPE + " INTEGER, "
                + MyDashes.PRIVACY_FLAGS + " INTEGER, "
                + "UNIQUE (" + MyDashes.DASH_ID + ") ON CONFLICT REPLACE)");

        // Keyed on dash_item_id alone, so an item id seen under a second dash_id replaces the
        // first row rather than adding one.
        db.execSQL("CREATE TABLE " + Tables.MY_DASHES_ITEMS + "("
                + MyDashesItems._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MyDashesItems.DASH_ITEM_ID + " INTEGER, "
                + MyDashesItems.DASH_ID + " INTEGER, "
                + MyDashesItems.ITEM_TYPE + " TEXT, "
                + MyDashesItems.CREATED_DATE + " TEXT, "
                + MyDashesItems.PERSONA_ID + " INTEGER, "
                + MyDashesItems.PERSONA_NAME + " TEXT, "
                + MyDashesItems.LIKE_COUNT + " INTEGER, "
                + MyDashesItems.DISLIKE_COUNT + " INTEGER, "
                + MyDashesItems.FLAGGED_COUNT + " INTEGER, "
                + MyDashesItems.IS_LIKED_BY_ME + " INTEGER, "
                + MyDashesItems.IS_DISLIKED_BY_ME + " INTEGER, "
                + MyDashesItems.IS_FLAGGED_BY_ME + " INTEGER, "
                + MyDashesItems.PROFILE_PHOTO_THUMB_URL + " TEXT, "
                + MyDashesItems.PROFILE_PHOTO_URL + " TEXT, "
                + MyDashesItems.COMMENTS_COUNT + " INTEGER, "
                + MyDashesItems.DESCRIPTION + " TEXT, "
                + MyDashesItems.URL + " TEXT, "
                + MyDashesItems.ORIGINAL_URL + " TEXT, "
                + MyDashesItems.THUMB_URL + " TEXT, "
                + MyDashesItems.IS_COVER_PHOTO + " INTEGER, "
                + "UNIQUE (" + MyDashesItems.DASH_ITEM_ID + ") ON CONFLICT REPLACE)");

        // Film strip rows are unique per strip_item_id, not per dash, with the same
        // replace-on-conflict behaviour.
        db.execSQL("CREATE TABLE " + Tables.MY_DASHES_FILM_STRIPS + "("
                + MyDashesFilmStrips._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MyDashesFilmStrips.STRIP_ITEM_ID + " INTEGER, "
                + MyDashesFilmStrips.DASH_ID + " INTEGER, "
                + MyDashesFilmStrips.STRIP_ITEM_TYPE + " TEXT, "
                + MyDashesFilmStrips.THUMB_URL + " TEXT, "
                + "UNIQUE (" + MyDashesFilmStrips.STRIP_ITEM_ID + ") ON CONFLICT REPLACE)");

        // Same columns and constraint as my_dashes, kept as a separate table so the two caches can
        // be replaced independently.
        db.execSQL("CREATE TABLE " + Tables.USER_PROFILE_DASHES + "("
                + UserProfileDashes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UserProfileDashes.DASH_ID + " INTEGER, "
                + UserProfileDashes.DASH_NAME + " TEXT, "
                + UserProfileDashes.DESCRIPTION + " TEXT, "
                + UserProfileDashes.AUTHOR_ID + " INTEGER, "
                + UserProfileDashes.CREATED_DATE + " TEXT, "
                + UserProfileDashes.IMAGE_URL + " TEXT, "
                + UserProfileDashes.THUMB_URL + " TEXT, "
                + UserProfileDashes.MY_PARTICIPATION + " TEXT,"
                + UserProfileDashes.CONTRIBUTOR_COUNT + " INTEGER, "
                + UserProfileDashes.FOLLOWER_COUNT + " INTEGER, "
                + UserProfileDashes.PUBLISHER_COUNT + " INTEGER, "
                + UserProfileDashes.NOTIFICATIONS_COUNT + " INTEGER, "
                + UserProfileDashes.LAST_ACTIVITY_USERNAME + " TEXT, "
                + UserProfileDashes.LAST_ACTIVITY_USER_AVATAR + " TEXT, "
                + UserProfileDashes.LAST_ACTIVITY_DATE + " TEXT, "
                + UserProfileDashes.LAST_ACTIVITY_TYPE + " INTEGER, "
                + UserProfileDashes.PRIVACY_FLAGS + " INTEGER, "
                + "UNIQUE (" + UserProfileDashes.DASH_ID + ") ON CONFLICT REPLACE)");

        // Mirrors my_dashes_items column for column; a change to one definition usually needs the
        // same change in the other.
        db.execSQL("CREATE TABLE " + Tables.USER_PROFILE_ITEMS + "("
                + UserProfileItems._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UserProfileItems.DASH_ITEM_ID + " INTEGER, "
                + UserProfileItems.DASH_ID + " INTEGER, "
                + UserProfileItems.ITEM_TYPE + " TEXT, "
                + UserProfileItems.CREATED_DATE + " TEXT, "
                + UserProfileItems.PERSONA_ID + " INTEGER, "
                + UserProfileItems.PERSONA_NAME + " TEXT, "
                + UserProfileItems.LIKE_COUNT + " INTEGER, "
                + UserProfileItems.DISLIKE_COUNT + " INTEGER, "
                + UserProfileItems.FLAGGED_COUNT + " INTEGER, "
                + UserProfileItems.IS_LIKED_BY_ME + " INTEGER, "
                + UserProfileItems.IS_DISLIKED_BY_ME + " INTEGER, "
                + UserProfileItems.IS_FLAGGED_BY_ME + " INTEGER, "
                + UserProfileItems.PROFILE_PHOTO_THUMB_URL + " TEXT, "
                + UserProfileItems.PROFILE_PHOTO_URL + " TEXT, "
                + UserProfileItems.COMMENTS_COUNT + " INTEGER, "
                + UserProfileItems.DESCRIPTION + " TEXT, "
                + UserProfileItems.URL + " TEXT, "
                + UserProfileItems.ORIGINAL_URL + " TEXT, "
                + UserProfileItems.THUMB_URL + " TEXT, "
                + UserProfileItems.IS_COVER_PHOTO + " INTEGER, "
                + "UNIQUE (" + UserProfileItems.DASH_ITEM_ID + ") ON CONFLICT REPLACE)");

        // Mirrors my_dashes_film_strips.
        db.execSQL("CREATE TABLE " + Tables.USER_PROFILE_FILM_STRIPS + "("
                + UserProfileFilmStrips._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UserProfileFilmStrips.STRIP_ITEM_ID + " INTEGER, "
                + UserProfileFilmStrips.DASH_ID + " INTEGER, "
                + UserProfileFilmStrips.STRIP_ITEM_TYPE + " TEXT, "
                + UserProfileFilmStrips.THUMB_URL + " TEXT, "
                + "UNIQUE (" + UserProfileFilmStrips.STRIP_ITEM_ID + ") ON CONFLICT REPLACE)");

        // Holds at most one position per dash_id: writing a new position for a dash replaces the
        // previous row.
        db.execSQL("CREATE TABLE " + Tables.CURRENT_ITEM_POSITIONS + "("
                + CurrentItemPositions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CurrentItemPositions.DASH_ID + " INTEGER, "
                + CurrentItemPositions.POSITION + " INTEGER, "
                + "UNIQUE (" + CurrentItemPositions.DASH_ID + ") ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // LOG is a compile-time constant, so this branch stays in place while it is true.
        if (LOG)
            Log.d(TAG, "Updating database from v." + oldVersion + " to v." + newVersion);

        // Every table is dropped whatever oldVersion is, so any version bump discards all cached
        // rows; IF EXISTS lets this run on databases that never had some of these tables, such as
        // the dashfeed ones.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.DASHES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.DASH_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.FILM_STRIPS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.MY_DASHES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.MY_DASHES_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.MY_DASHES_FILM_STRIPS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.DASHFEED_DASHES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.DASHFEED_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.DASHFEED_FILM_STRIPS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_PROFILE_DASHES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_PROFILE_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_PROFILE_FILM_STRIPS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CURRENT_ITEM_POSITIONS);
        // Recreates the seven current tables empty, leaving the same schema a fresh install gets.
        // A stored version above 12 goes to SQLiteOpenHelper's onDowngrade instead of this method.
        onCreate(db);
    }

    interface Trigger {
    }
}
