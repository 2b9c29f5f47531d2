/*
 * Robolectric tests of the activity feed, opened from the dashes activity. Each test seeds users,
 * a shared dash and items through api, signs in as Ann, and opens the feed. Rows run newest first,
 * and a contributor joining the dash is itself a row. Tapping a row opens the item in the dash
 * details or its comments; an empty feed shows a no-activity dialog instead. The last two tests
 * check that photos keep loading after many photo rows and that a reused row view clears an old
 * photo.
 */
package com.velvidor.android.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.commentlist.CommentsActivity;
import com.velvidor.android.ui.dashitems.AddDashActivity;
import com.velvidor.android.ui.dashlist.DashSettingsActivity;
import com.velvidor.android.ui.dashlist.DashesActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FeedTest extends AppTest {

    private int ann, bob, trip;

    /**
     * Bob owns Trip with both flags on and adds Ann as a contributor, which puts one row in the
     * feed before any item is added.
     */
    private void seed() {
        ann = api.addUser("ann@example.com", "secret", "Ann");
        bob = api.addUser("bob@example.com", "secret", "Bob");
        trip = api.addDash(bob, "Trip", true, true);
        api.addContributor(trip, ann);
    }

    /**
     * Waits until the shared list shows the feed adapter with exactly rows entries and at least
     * one row view, so callers can read getChildAt(0) at once.
     */
    private ListView openFeed(DashesActivity dashes, int rows) {
        click(dashes, R.id.button_activity);
        waitFor(() -> feedList(dashes) != null && feedList(dashes).getCount() == rows
                && feedList(dashes).getChildCount() > 0);
        return feedList(dashes);
    }

    /**
     * My Dashes and the feed use the same list id, so the list counts as the feed only while its
     * adapter is a UserFeedAdapter; otherwise the null keeps openFeed waiting.
     */
    private static ListView feedList(DashesActivity dashes) {
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        return list.getAdapter() instanceof UserFeedAdapter ? list : null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListsActivitiesAndOpensTheirDash() {
        seed();
        api.addTextItem(trip, bob, "First");
        api.addTextItem(trip, bob, "Hello");
        DashesActivity dashes = signIn("ann@example.com", "secret");

        // Three rows: Ann joining and the two text items.
        ListView feed = openFeed(dashes, 3);

        View newest = feed.getChildAt(0);
        assertEquals("Bob", text(newest, R.id.text_user_name));
        assertEquals(dashes.getString(R.string.event_text_add), text(newest, R.id.text_feed_action));
        assertEquals("Hello", text(newest, R.id.text_feed_text));
        // Tapping the newest row opens Trip at its item: Hello is the second of two items, so the
        // pager lands on page 1.
        feed.performItemClick(newest, 0, 0);
        waitFor(() -> dashes.findViewById(R.id.text_dashitem_text) != null);
        ViewPager pager = (ViewPager) dashes.findViewById(R.id.pager_dash_items);
        waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);

        pager.setCurrentItem(0, false); // the user goes to the first item, leaves the app and comes back
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming must keep the page the user chose rather than jump back to the
        // tapped item.
        instrumentation.callActivityOnPause(dashes);
        instrumentation.callActivityOnResume(dashes);
        settle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Trip", ((TextView) dashes.findViewById(R.id.dash_text)).getText().toString());
    }

    @Test
    public void aDashFromTheFeedOpensItsSettingsAndAddsToIt() {
        ann = api.addUser("ann@example.com", "secret", "Ann");
        bob = api.addUser("bob@example.com", "secret", "Bob");
        trip = api.addDash(ann, "Trip", true, true);
        api.addContributor(trip, bob);
        api.addTextItem(trip, bob, "Hello");
        DashesActivity dashes = signIn("ann@example.com", "secret");

        // Two rows: Bob's joining, which is older, and his Hello item on top.
        ListView feed = openFeed(dashes, 2);
        assertEquals("Bob", text(feed.getChildAt(1), R.id.text_user_name));
        assertEquals(dashes.getString(R.string.event_dash_add), text(feed.getChildAt(1), R.id.text_feed_action));
        // From the feed, the owner can still rename the dash through Settings, and the details
        // title follows once the result is returned.
        feed.performItemClick(feed.getChildAt(0), 0, 0);
        waitFor(() -> dashes.findViewById(R.id.text_dashitem_text) != null);

        clickText(dashes, R.string.button_settings);
        DashSettingsActivity settings = next(dashes, DashSettingsActivity.class);
        type(settings, R.id.edit_dash_name, "Road trip");
        clickText(settings, R.string.text_save);
        waitFor(() -> api.dash("Road trip") != null);
        returnResult(settings, dashes);
        waitFor(() -> "Road trip".equals(((TextView) dashes.findViewById(R.id.dash_text)).getText().toString()));

        // The add screen passes the dash's id on to the text item screen it starts.
        clickText(dashes, R.string.button_add);
        AddDashActivity add = next(dashes, AddDashActivity.class);
        click(add, R.id.button_text);
        assertEquals(trip, shadowOf(add).getNextStartedActivity().getIntExtra("com.velvidor.android.DASH_ID", -1));
    }

    @Test
    public void aCommentActivityOpensTheItemsComments() {
        seed();
        api.addTextItem(trip, bob, "First");
        int item = api.addTextItem(trip, bob, "Hello");
        api.addComment(item, bob, "Nice view");
        DashesActivity dashes = signIn("ann@example.com", "secret");

        // Four rows: the joining, two items, and the comment, which is newest.
        ListView feed = openFeed(dashes, 4);
        assertEquals(dashes.getString(R.string.event_comment_add), text(feed.getChildAt(0), R.id.text_feed_action));
        // A comment row opens the comments screen, not the details; that screen shows the
        // commented item's dash, its text, and its one comment.
        feed.performItemClick(feed.getChildAt(0), 0, 0);

        waitFor(() -> shadowOf(dashes).peekNextStartedActivity() != null);
        CommentsActivity comments = next(dashes, CommentsActivity.class);
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Trip", ((TextView) comments.findViewById(R.id.dash_text)).getText().toString());
        assertEquals("Hello", ((TextView) comments.findViewById(R.id.tv_comments_item_desc)).getText().toString());
    }

    @Test
    public void noActivitiesShowTheNoActivityDialog() {
        api.addUser("ann@example.com", "secret", "Ann");
        DashesActivity dashes = signIn("ann@example.com", "secret");

        click(dashes, R.id.button_activity);

        String noActivity = dashes.getString(R.string.text_no_activity_found);
        // Polled until the latest dialog carries the no-activity title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noActivity.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void photosStillLoadAfterAFeedOfManyPhotos() throws IOException {
        seed();
        api.setProfile(bob, null, png(3, 3));
        // Four 3-pixel photos and a 5-pixel-wide one make five image rows plus the joining, six in
        // all; the width of 5 tells the tapped Sunset apart.
        for (int i = 0; i < 4; i++) api.addImageItem(trip, bob, "Photo " + i, png(3, 3));
        api.addImageItem(trip, bob, "Sunset", png(5, 4));
        DashesActivity dashes = signIn("ann@example.com", "secret");

        ListView feed = openFeed(dashes, 6);
        feed.performItemClick(feed.getChildAt(0), 0, 0);

        waitFor(() -> { // the tapped item's page shows its photo
            ViewPager pager = (ViewPager) dashes.findViewById(R.id.pager_dash_items);
            // The page is looked up again on each poll, since the pager and its adapter may not
            // exist yet when polling starts.
            View page = pager == null || pager.getAdapter() == null ? null
                    : ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            ImageView photo = page == null ? null : (ImageView) page.findViewById(R.id.img_dashitem_image);
            return photo != null && photo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 5;
        });
    }

    @Test
    public void aRecycledRowDropsThePhotoItShowedBefore() throws IOException {
        seed();
        api.addImageItem(trip, bob, "Sunset", png(5, 4));
        api.addTextItem(trip, bob, "Hello");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        ListView feed = openFeed(dashes, 3);
        // Row 1 is the Sunset photo and row 0 the newer text item; the photo must finish loading
        // before the row is reused.
        View photoRow = feed.getChildAt(1);
        ImageView photo = (ImageView) photoRow.findViewById(R.id.image_dash_photo);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 5);

        View reused = feed.getAdapter().getView(0, photoRow, feed); // the text item, as the list recycles rows
        // Binding the text item into the photo's row must clear the image view, or the old photo
        // would show beside the text.
        assertNull(((ImageView) reused.findViewById(R.id.image_dash_photo)).getDrawable());
    }
}
