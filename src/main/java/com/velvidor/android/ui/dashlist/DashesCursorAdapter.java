/*
 * Renders each row of a dashes cursor as a list item. newView inflates the row layout once and
 * caches its child views in a ViewHolder stored as the view's tag. bindView then reads columns by
 * the DashesQuery indexes to set the name, lock icon, cover image, notification badge,
 * last-activity line and a strip of item thumbnails. The strip comes from a second cursor given
 * through setDashItemsCursor, which each bind scans from its first row for items whose dash id
 * matches the row being bound. Column constants in both query interfaces must stay in step with
 * their PROJECTION arrays.
 */
package com.velvidor.android.ui.dashlist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.model.DashEventTypes;
import com.velvidor.android.ui.widget.BezelImageView;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.DashesAPIUtils;
import com.velvidor.android.util.DateUtils;
import com.velvidor.android.util.Prefs;

import java.util.Locale;

/**
 * {@link CursorAdapter} that renders a list of dashes.
 */
public class DashesCursorAdapter extends CursorAdapter {

    /**
     * Film-strip items for all dashes, read by FilmStripsQuery indexes; while it is null every
     * strip is left empty. Each makeFilmStrip call moves its position, so its position is shared
     * state across all rows.
     */
    private Cursor mDashItemsCursor;
    /**
     * Read once here and passed to every image load; a token stored later is not seen by this
     * adapter.
     */
    private String mAccessToken;
    /**
     * Cap on thumbnails per row; matching items past it are still scanned but not shown.
     */
    private int mFilmStripMax = 20;

    public DashesCursorAdapter(Context context, Cursor cursor) {
        // False turns off auto-requery; new data arrives through swapCursor instead.
        super(context, cursor, false);
        mAccessToken = Prefs.getString(context, "com.velvidor.android.ACCESS_TOKEN");
    }

    /**
     * Does not notify the list, so rows already bound keep their old strips until they are bound
     * again.
     */
    public void setDashItemsCursor(Cursor cursor) {
        mDashItemsCursor = cursor;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Always present because every row view comes from newView, which sets this tag.
        final ViewHolder holder = (ViewHolder) view.getTag();

        final String dashName = cursor.getString(DashesQuery.DASH_NAME);
        final String dashImage = cursor.getString(DashesQuery.THUMB_URL);

        final int privacyFlags = cursor.getInt(DashesQuery.PRIVACY_FLAGS);
        final boolean membersCanAddMembers = DashesAPIUtils.membersCanAddMembers(privacyFlags);
        final boolean membersCanShareContent = DashesAPIUtils.membersCanShareContent(privacyFlags);
        final String lastUsername = cursor.getString(DashesQuery.LAST_ACTIVITY_USERNAME);
        final String lastUserAvatar = cursor.getString(DashesQuery.LAST_ACTIVITY_USER_AVATAR);
        final String lastDate = cursor.getString(DashesQuery.LAST_ACTIVITY_DATE);
        final int lastType = cursor.getInt(DashesQuery.LAST_ACTIVITY_TYPE);
        final int dashId = cursor.getInt(DashesQuery.DASH_ID);

        // The open icon shows if either member permission is set; the lock shows only when both
        // are off.
        if (membersCanAddMembers || membersCanShareContent) {
            holder.imageLock.setImageResource(R.drawable.img_unlock_small);
        } else {
            holder.imageLock.setImageResource(R.drawable.img_lock_small);
        }

        // Upper-cased with a fixed locale so the text does not change with the device language.
        holder.dashName.setText(dashName.toUpperCase(Locale.US));

        setDashImage(holder, dashImage);
        setNotifications(holder, cursor.getInt(DashesQuery.NOTIFICATIONS_COUNT));
        setLastActivityInfo(holder, lastUsername, lastUserAvatar, lastDate,
                lastType);
        makeFilmStrip(holder.filmStrip, dashId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.list_item_dash, parent,
                false);
    
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.dashName = (TextView) view.findViewById(R.id.text_dash_name);
        viewHolder.dashImage = (BezelImageView) view
                .findViewById(R.id.img_dash_image);
        viewHolder.dashImage.setTag(view.getId());
        viewHolder.imageLock = (ImageView) view
                .findViewById(R.id.image_lock);
        viewHolder.defaultDashImage = (ImageView) view
                .findViewById(R.id.img_dash_image_default);
        viewHolder.lastActivityUsername = (TextView) view
                .findViewById(R.id.text_last_participant_name);
        viewHolder.lastActivityAction = (TextView) view
                .findViewById(R.id.text_last_action);
        viewHolder.notificationsCount = (TextView) view
                .findViewById(R.id.text_notifications_count);
        viewHolder.notificationsCircle = (ImageView) view
                .findViewById(R.id.img_notification_circle);
        viewHolder.filmStrip = (LinearLayout) view
                .findViewById(R.id.img_dashitems);

        view.setTag(viewHolder);

        return view;
    }

    private void setDashImage(final ViewHolder viewHolder, String dashImage) {

        // A null or empty URL hides the loaded image and shows the default one, so a recycled row
        // never keeps another dash's picture.
        if (!TextUtils.isEmpty(dashImage)) {
            final AuthorizedImageLoader imageLoader = AuthorizedImageLoader
                    .getInstance(mContext);
            imageLoader.displayImage(dashImage, viewHolder.dashImage, false,
                    true, mAccessToken);
            viewHolder.dashImage.setVisibility(View.VISIBLE);
            viewHolder.defaultDashImage.setVisibility(View.GONE);
        } else {
            viewHolder.dashImage.setVisibility(View.GONE);
            viewHolder.defaultDashImage.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Sets the number of notifications and changes display accordingly. Also
     * hides notifications circle.
     */
    private void setNotifications(final ViewHolder holder,
            final int notificationsCount) {

        // Zero hides the badge; any other value, negative included, is shown as its number.
        // INVISIBLE keeps the badge's space so row layout does not shift.
        if (notificationsCount == 0) {
            holder.notificationsCircle.setVisibility(View.INVISIBLE);
            holder.notificationsCount.setVisibility(View.INVISIBLE);
            holder.notificationsCount.setText("");
        } else {
            holder.notificationsCircle.setVisibility(View.VISIBLE);
            holder.notificationsCount.setVisibility(View.VISIBLE);
            holder.notificationsCount.setText(String
                    .valueOf(notificationsCount));
        }
    }

    /*
     * Sets last activity information and hides it if this information is empty.
     */
    private void setLastActivityInfo(final ViewHolder holder,
            final String lastUsername, final String lastUserAvatar,
            final String lastDate, final int lastType) {

        // Both strings are computed before the check, but they are only shown when name, date and
        // event type are all non-empty.
        final String eventType = DashEventTypes.getDashEventType(mContext,
                lastType);
        final String lastActivityDate = DateUtils.getRemotenessString(mContext,
                lastDate);

        if (!TextUtils.isEmpty(lastUsername) && !TextUtils.isEmpty(lastDate)
                && !TextUtils.isEmpty(eventType)) {
            holder.lastActivityUsername.setVisibility(View.VISIBLE);
            holder.lastActivityAction.setVisibility(View.VISIBLE);
            holder.lastActivityUsername.setText(lastUsername);
            holder.lastActivityAction.setText(eventType + " "
                    + lastActivityDate);
        } else {
            // Hidden with INVISIBLE so the row height stays the same; the old text stays but
            // cannot be seen.
            holder.lastActivityUsername.setVisibility(View.INVISIBLE);
            holder.lastActivityAction.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Scans every row of the items cursor for each bound row, so cost grows with total items times
     * rows bound. A dash with 25 matching items and a cap of 20 gets 20 thumbnails.
     */
    private void makeFilmStrip(LinearLayout layout, int dashId) {
        // A recycled row still holds the previous dash's thumbnails, which must be cleared first.
        layout.removeAllViews();
        int loadedContentCount = 0;
        
        // getDimension gives pixels as a float; the cast truncates any fraction.
        int itemImageSize = (int) mContext.getResources().getDimension(R.dimen.film_strip_item_image);
        int itemOtherSize = (int) mContext.getResources().getDimension(R.dimen.film_strip_item_other);

        ViewGroup.LayoutParams lpImage = new ViewGroup.LayoutParams(itemImageSize, itemImageSize);
        // Text and video tiles use their own width but the image height, so all tiles line up at
        // one height.
        ViewGroup.LayoutParams lpOther = new ViewGroup.LayoutParams(itemOtherSize, itemImageSize);
        
        if (mDashItemsCursor != null) {
            // Rewinds on each call because an earlier bind left the cursor at its end. On an empty
            // cursor isAfterLast is already true and the loop does not run.
            mDashItemsCursor.moveToFirst();
            while ( ! mDashItemsCursor.isAfterLast()) {
                if (mDashItemsCursor.getInt(FilmStripsQuery.DASH_ID)  == dashId) {
                    if (loadedContentCount < mFilmStripMax) {
                        ImageView img = new ImageView(mContext);
                        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        
                        String type = mDashItemsCursor.getString(FilmStripsQuery.STRIP_ITEM_TYPE);
                        // An unknown type still adds an empty view with default layout params and
                        // counts toward the cap.
                        if (type.equals("img")) {
                            img.setLayoutParams(lpImage);
                            // The tag records the tile's position within the strip.
                            img.setTag(loadedContentCount);
                            String imgURL = mDashItemsCursor.getString(FilmStripsQuery.THUMB_URL);
                            AuthorizedImageLoader.getInstance(mContext).displayImage(imgURL, img, false, true, mAccessToken);
                        } else if (type.equals("txt")) {
                            img.setLayoutParams(lpOther);
                            img.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.img_film_strip_text));
                        } else if (type.equals("vid")) {
                            img.setLayoutParams(lpOther);
                            img.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.img_film_strip_video));
                        }
                        
                        layout.addView(img);

                        loadedContentCount++;
                    }
                }
                // Advances on every row, matching or not, so the loop ends after the last row.
                mDashItemsCursor.moveToNext();
            }
        }
    }

    /**
     * Caches the row's child views so bindView does no view lookups.
     */
    private static class ViewHolder {
        public TextView dashName;
        public BezelImageView dashImage;
        public ImageView imageLock;
        public ImageView defaultDashImage;
        public TextView lastActivityAction;
        public TextView lastActivityUsername;
        public TextView notificationsCount;
        public ImageView notificationsCircle;
        public LinearLayout filmStrip;
    }

    /**
     * A projection of dash query.
     */
    public interface DashesQuery {
        /**
         * The order here defines the index constants below; adding or reordering a column requires
         * renumbering them.
         */
        String[] PROJECTION = { "_id", "dash_id",
                "dash_name", "description", "author_id",
                "created_date", "image_url", "thumb_url",
                "my_participation", "contributor_count",
                "follower_count", "publisher_count",
                "notifications_count", "last_activity_username",
                "last_activity_user_avatar", "last_activity_date",
                "last_activity_type", "privacy_flags", };

        int _ID = 0;
        int DASH_ID = 1;
        int DASH_NAME = 2;
        int DESCRIPTION = 3;
        int AUTHOR_ID = 4;
        int CREATED_DATE = 5;
        int IMAGE_URL = 6;
        int THUMB_URL = 7;
        int MY_PARTICIPATION = 8;
        int CONTRIBUTOR_COUNT = 9;
        int FOLLOWER_COUNT = 10;
        int PUBLISHER_COUNT = 11;
        int NOTIFICATIONS_COUNT = 12;
        int LAST_ACTIVITY_USERNAME = 13;
        int LAST_ACTIVITY_USER_AVATAR = 14;
        int LAST_ACTIVITY_DATE = 15;
        int LAST_ACTIVITY_TYPE = 16;
        int PRIVACY_FLAGS = 17;
    }
    
    public interface FilmStripsQuery {
        /**
         * Rows arrive sorted by strip_item_id ascending, so each dash's tiles appear in that
         * order.
         */
        String[] PROJECTION = { "_id", "dash_id", "strip_item_id", "strip_item_type", "thumb_url" };
        int _ID = 0;
        int DASH_ID = 1;
        int STRIP_ITEM_ID = 2;
        int STRIP_ITEM_TYPE = 3;
        int THUMB_URL = 4;
    }
}
