/*
 * A ContentProvider over the SQLite database from VelviDorDatabase that maps each contract URI to
 * one table through a static UriMatcher. query, insert, update and delete all go through
 * Selection. Selection turns a URI and the caller's selection into a table name, a notification
 * URI and a final WHERE clause with its arguments. applyBatch runs the base class's batch, which
 * calls back into these same methods, inside one database transaction.
 */
package com.velvidor.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvidor.android.provider.VelviDorContract.CurrentItemPositions;
import com.velvidor.android.provider.VelviDorContract.MyDashes;
import com.velvidor.android.provider.VelviDorContract.MyDashesFilmStrips;
import com.velvidor.android.provider.VelviDorContract.MyDashesItems;
import com.velvidor.android.provider.VelviDorContract.UserProfileDashes;
import com.velvidor.android.provider.VelviDorContract.UserProfileFilmStrips;
import com.velvidor.android.provider.VelviDorContract.UserProfileItems;
import com.velvidor.android.provider.VelviDorDatabase.Tables;

import java.util.ArrayList;

/**
 * Serves the VelviDorContract URIs from VelviDorDatabase. A URI with an id segment selects the
 * rows of that dash item (items) or that dash (positions). Cursors are tied to their table's
 * CONTENT_URI, and every write notifies it, so loaders see each change.
 */
public class VelviDorProvider extends ContentProvider {

    /**
     * The hundreds pick a table and a trailing 1 marks the form with an id segment. The values
     * only need to be distinct from each other and from NO_MATCH.
     */
    private static final int MY_DASHES = 100;
    private static final int MY_DASHES_FILM_STRIPS = 200;
    private static final int MY_DASHES_ITEMS = 300;
    private static final int MY_DASHES_ITEMS_ID = 301;
    private static final int USER_PROFILE_DASHES = 400;
    private static final int USER_PROFILE_FILM_STRIPS = 500;
    private static final int USER_PROFILE_ITEMS = 600;
    private static final int USER_PROFILE_ITEMS_ID = 601;
    private static final int CURRENT_ITEM_POSITIONS = 700;
    private static final int CURRENT_ITEM_POSITIONS_ID = 701;

    /**
     * Built once when the class loads, then shared by getType and Selection.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private VelviDorDatabase mOpenHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = VelviDorContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, VelviDorContract.PATH_MY_DASHES, MY_DASHES);
        matcher.addURI(authority, VelviDorContract.PATH_MY_DASHES_FILM_STRIPS, MY_DASHES_FILM_STRIPS);
        matcher.addURI(authority, VelviDorContract.PATH_MY_DASHES_ITEMS, MY_DASHES_ITEMS);
        // The * wildcard matches any single path segment, so ids need not be numeric. A URI with
        // more segments matches nothing and is rejected.
        matcher.addURI(authority, VelviDorContract.PATH_MY_DASHES_ITEMS + "/*", MY_DASHES_ITEMS_ID);
        matcher.addURI(authority, VelviDorContract.PATH_USER_PROFILE_DASHES, USER_PROFILE_DASHES);
        matcher.addURI(authority, VelviDorContract.PATH_USER_PROFILE_FILM_STRIPS, USER_PROFILE_FILM_STRIPS);
        matcher.addURI(authority, VelviDorContract.PATH_USER_PROFILE_ITEMS, USER_PROFILE_ITEMS);
        matcher.addURI(authority, VelviDorContract.PATH_USER_PROFILE_ITEMS + "/*", USER_PROFILE_ITEMS_ID);
        matcher.addURI(authority, VelviDorContract.PATH_CURRENT_ITEM_POSITIONS, CURRENT_ITEM_POSITIONS);
        matcher.addURI(authority, VelviDorContract.PATH_CURRENT_ITEM_POSITIONS + "/*", CURRENT_ITEM_POSITIONS_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new VelviDorDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // An unknown URI throws rather than returning null.
        switch (sUriMatcher.match(uri)) {
            case MY_DASHES:
                return MyDashes.CONTENT_TYPE;
            case MY_DASHES_FILM_STRIPS:
                return MyDashesFilmStrips.CONTENT_TYPE;
            case MY_DASHES_ITEMS:
                return MyDashesItems.CONTENT_TYPE;
            case MY_DASHES_ITEMS_ID:
                return MyDashesItems.CONTENT_ITEM_TYPE;
            case USER_PROFILE_DASHES:
                return UserProfileDashes.CONTENT_TYPE;
            case USER_PROFILE_FILM_STRIPS:
                return UserProfileFilmStrips.CONTENT_TYPE;
            case USER_PROFILE_ITEMS:
                return UserProfileItems.CONTENT_TYPE;
            case USER_PROFILE_ITEMS_ID:
                return UserProfileItems.CONTENT_ITEM_TYPE;
            case CURRENT_ITEM_POSITIONS:
                return CurrentItemPositions.CONTENT_TYPE;
            case CURRENT_ITEM_POSITIONS_ID:
                return CurrentItemPositions.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The caller's selection is kept and, for an id URI, joined with the id test; groupBy and
        // having are always null.
        Selection s = new Selection(uri, selection, selectionArgs);
        Cursor cursor = mOpenHelper.getReadableDatabase().query(s.table, projection, s.where, s.args,
                null, null, sortOrder);
        // The notification URI is the table's CONTENT_URI even for an id URI, so a cursor on one
        // item is refreshed by any change to its table. The write methods below notify that same
        // URI.
        cursor.setNotificationUri(getContext().getContentResolver(), s.tableUri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An id URI inserts into the same table as its plain form; the narrowed where clause plays
        // no part here.
        Selection s = new Selection(uri, null, null);
        // insertOrThrow raises SQLException on failure instead of returning -1, so no URI ending
        // in -1 is built.
        long id = mOpenHelper.getWritableDatabase().insertOrThrow(s.table, null, values);
        getContext().getContentResolver().notifyChange(s.tableUri, null);
        // The new row id is appended to the table URI, so row 42 gives CONTENT_URI/42.
        return s.tableUri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Selection s = new Selection(uri, selection, selectionArgs);
        // Returns the number of rows changed; the change is notified even when that number is 0.
        int count = mOpenHelper.getWritableDatabase().update(s.table, values, s.where, s.args);
        getContext().getContentResolver().notifyChange(s.tableUri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Selection s = new Selection(uri, selection, selectionArgs);
        // On a plain table URI with a null selection, where stays null and every row of the table
        // is deleted.
        int count = mOpenHelper.getWritableDatabase().delete(s.table, s.where, s.args);
        getContext().getContentResolver().notifyChange(s.tableUri, null);
        return count;
    }

    /**
     * Applies the whole batch in one transaction, so a failing operation leaves no part of it.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Each operation calls back into insert, update or delete, which use this same writable
        // database, so their writes fall inside this transaction.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only if every operation returned normally. An exception skips it, and
            // endTransaction then rolls the whole batch back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The table a URI names, its CONTENT_URI, and the caller's selection narrowed to the URI's id.
     */
    private static class Selection {
        String table;
        Uri tableUri;
        String where;
        String[] args;

        /**
         * where and args start as the caller's values and are only ever extended by narrow, never
         * replaced.
         */
        Selection(Uri uri, String selection, String[] selectionArgs) {
            where = selection;
            args = selectionArgs;
            switch (sUriMatcher.match(uri)) {
                case MY_DASHES:
                    set(Tables.MY_DASHES, MyDashes.CONTENT_URI);
                    break;
                case MY_DASHES_FILM_STRIPS:
                    set(Tables.MY_DASHES_FILM_STRIPS, MyDashesFilmStrips.CONTENT_URI);
                    break;
                case MY_DASHES_ITEMS:
                    set(Tables.MY_DASHES_ITEMS, MyDashesItems.CONTENT_URI);
                    break;
                case MY_DASHES_ITEMS_ID:
                    set(Tables.MY_DASHES_ITEMS, MyDashesItems.CONTENT_URI);
                    // The id read from the URI by the contract's getter is added as an equality
                    // test on DASH_ITEM_ID.
                    narrow(MyDashesItems.DASH_ITEM_ID, MyDashesItems.getDashItemId(uri));
                    break;
                case USER_PROFILE_DASHES:
                    set(Tables.USER_PROFILE_DASHES, UserProfileDashes.CONTENT_URI);
                    break;
                case USER_PROFILE_FILM_STRIPS:
                    set(Tables.USER_PROFILE_FILM_STRIPS, UserProfileFilmStrips.CONTENT_URI);
                    break;
                case USER_PROFILE_ITEMS:
                    set(Tables.USER_PROFILE_ITEMS, UserProfileItems.CONTENT_URI);
                    break;
                case USER_PROFILE_ITEMS_ID:
                    set(Tables.USER_PROFILE_ITEMS, UserProfileItems.CONTENT_URI);
                    narrow(UserProfileItems.DASH_ITEM_ID, UserProfileItems.getDashItemId(uri));
                    break;
                case CURRENT_ITEM_POSITIONS:
                    set(Tables.CURRENT_ITEM_POSITIONS, CurrentItemPositions.CONTENT_URI);
                    break;
                case CURRENT_ITEM_POSITIONS_ID:
                    set(Tables.CURRENT_ITEM_POSITIONS, CurrentItemPositions.CONTENT_URI);
                    // Positions are narrowed by DASH_ID rather than by an item id.
                    narrow(CurrentItemPositions.DASH_ID, CurrentItemPositions.getDashId(uri));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }

        private void set(String table, Uri tableUri) {
            this.table = table;
            this.tableUri = tableUri;
        }

        private void narrow(String column, String id) {
            where = DatabaseUtils.concatenateWhere(where, column + "=?");
            // The id goes last, matching the ? added last to the clause. For example, args {"1"}
            // become {"1", id}, and null args become {id}.
            args = DatabaseUtils.appendSelectionArgs(args, new String[] {id});
        }
    }
}
