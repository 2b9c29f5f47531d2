/*
 * Tests the comments screen of an image item that Bob posted to Ann's dash Trip, opened by signing
 * in as Ann and tapping the item's comments area. seed writes users, dash, item and Bob's comments
 * into the ApiStub and keeps their ids in fields that later assertions compare against.
 * openComments also keeps My Dashes in dashes, so tests can return to it. Each test then checks
 * list order, sending, turning the device, feedback counts, profile navigation or photos, often
 * switching the ApiStub offline to force a failure.
 */
package com.velvidor.android.ui.commentlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStub;

public class CommentsTest extends AppTest {

    /**
     * Ids returned by the ApiStub for the two users and the item; tests compare recorded comments
     * and feedback against them.
     */
    private int ann, bob, item;
    private DashesActivity dashes;

    private void seed(String... comments) {
        ann = api.addUser("ann@example.com", "secret", "Ann");
        bob = api.addUser("bob@example.com", "secret", "Bob");
        int trip = api.addDash(ann, "Trip", true, true);
        api.addContributor(trip, bob);
        item = api.addImageItem(trip, bob, "Sunset", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // Comments are added in argument order, all by Bob, so the last one given is the newest.
        for (String text : comments) api.addComment(item, bob, text);
    }

    /** Signs in as Ann, opens her only dash and taps the item's comments area. */
    private CommentsActivity openComments() {
        dashes = signIn("ann@example.com", "secret");
        ListView dashList = (ListView) dashes.findViewById(android.R.id.list);
        waitFor(() -> dashList.getCount() == 1);
        // Clicks position 0 without a row view; the list has exactly one dash after the wait
        // above.
        dashList.performItemClick(null, 0, 0);
        waitFor(() -> dashes.findViewById(R.id.layout_comments) != null);
        click(dashes, R.id.layout_comments);
        return next(dashes, CommentsActivity.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(ListView list, int position) {
        // getChildAt counts laid-out children, so this waits until enough rows exist; position is
        // relative to the first visible row.
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    @Test
    public void commentsListNewestFirstAndSendingAddsOne() {
        seed("First", "Second");
        CommentsActivity comments = openComments();
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);

        waitFor(() -> list.getCount() == 2);
        assertEquals("Sunset", ((TextView) comments.findViewById(R.id.tv_comments_item_desc)).getText().toString());
        assertEquals("Trip", ((TextView) comments.findViewById(R.id.dash_text)).getText().toString());
        // Newest first: Second was seeded after First, so it is row 0.
        assertEquals("Second", text(row(list, 0), R.id.text_comment));
        assertEquals("Bob", text(row(list, 0), R.id.text_user_name));
        assertEquals("First", text(row(list, 1), R.id.text_comment));

        ((TextView) comments.findViewById(R.id.et_add_comment)).setText("Lovely");
        click(comments, R.id.send_comment_button);

        waitFor(() -> list.getCount() == 3);
        assertEquals("Lovely", text(row(list, 0), R.id.text_comment));
        assertEquals("Lovely", api.comments(item).get(0).text());
        assertEquals(ann, api.comments(item).get(0).personaId());

        api.setOffline(true); // a post the network drops keeps its text and says so
        ((TextView) comments.findViewById(R.id.et_add_comment)).setText("Again");
        click(comments, R.id.send_comment_button);
        waitFor(() -> comments.getString(R.string.error_unknown).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Again", ((TextView) comments.findViewById(R.id.et_add_comment)).getText().toString());
    }

    @Test
    public void turnedCommentsShowTheirItemsCommentsOnce() {
        seed("First");
        // A second CommentsActivity built from the first one's intent, under a controller so the
        // test can recreate it.
        ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class,
                openComments().getIntent()).setup();
        settle();

        controller.recreate(); // the device turns
        settle();
        CommentsActivity comments = controller.get();
        // A single child under content shows that recreation did not add the screen's layout a
        // second time.
        assertEquals(1, ((ViewGroup) comments.findViewById(android.R.id.content)).getChildCount());
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Sunset", ((TextView) comments.findViewById(R.id.tv_comments_item_desc)).getText().toString());
    }

    @Test
    public void anItemWithoutCommentsShowsNoneAndTheEasterEggToasts() {
        seed();
        CommentsActivity comments = openComments();
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);
        settle();
        // With no comments, the list never gets an adapter.
        assertNull(list.getAdapter());

        ((TextView) comments.findViewById(R.id.et_add_comment)).setText("abacabb!");
        click(comments, R.id.send_comment_button);

        // This is asserted before any wait, so the toast appears during the click itself; the
        // comment is still posted, as the single row later shows.
        assertEquals("Toasty!", ShadowToast.getTextOfLatestToast());
        waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
    }

    @Test
    public void likeDislikeAndFlagUpdateTheCommentsRow() {
        seed("First");
        CommentsActivity comments = openComments();
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);
        View row = row(list, 0);
        // The comment's id is what the flag entry in api.feedback() is matched on.
        int comment = api.comments(item).get(0).id();

        api.setOffline(true); // feedback the network drops is not counted
        row.findViewById(R.id.check_like).performClick();
        // getLatestAlertDialog is null until a dialog shows, hence the null check before reading
        // its message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && comments.getString(R.string.error_comment_feedback)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("0", text(row, R.id.text_like_count));
        api.setOffline(false);

        row.findViewById(R.id.check_like).performClick();
        waitFor(() -> text(row, R.id.text_like_count).equals("1"));
        assertEquals(1, api.comments(item).get(0).likeCount());

        row.findViewById(R.id.check_dislike).performClick();
        waitFor(() -> text(row, R.id.text_dislike_count).equals("1"));
        assertEquals(1, api.comments(item).get(0).dislikeCount());

        row.findViewById(R.id.check_flag).performClick();
        waitFor(() -> api.comments(item).get(0).flaggedCount() == 1);
        assertTrue(api.feedback().contains(new ApiStub.Feedback(ann, null, comment, "flagged")));
    }

    @Test
    public void tappingAnAuthorClosesTheCommentsAndOpensTheirProfile() {
        seed("Nice");
        // Ann's comment is added after Bob's, so it is row 0 and Bob's is row 1.
        api.addComment(item, ann, "Thanks");
        CommentsActivity comments = openComments();
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);
        waitFor(() -> list.getCount() == 2);

        row(list, 0).findViewById(R.id.img_user_image).performClick();
        // The tap finishes the comments screen; returnResult hands its result to My Dashes, which
        // then shows a screen with button_logout.
        returnResult(comments, dashes);
        waitFor(() -> dashes.findViewById(R.id.button_logout) != null);

        // Back leaves that screen and brings back the item with its comments area.
        dashes.onBackPressed();
        waitFor(() -> dashes.findViewById(R.id.layout_comments) != null);
        click(dashes, R.id.layout_comments);
        CommentsActivity again = next(dashes, CommentsActivity.class);
        ListView rows = (ListView) again.findViewById(R.id.comment_listview);
        waitFor(() -> rows.getCount() == 2);
        row(rows, 1).findViewById(R.id.text_user_name).performClick();
        returnResult(again, dashes);

        waitFor(() -> dashes.findViewById(R.id.text_user_bio) != null);
        // seed never makes Ann follow Bob, and his profile offers Add.
        assertEquals("Bob", ((TextView) dashes.findViewById(R.id.dash_text)).getText().toString());
        assertEquals("Add", ((TextView) dashes.findViewById(R.id.button_add_person)).getText().toString());
    }

    @Test
    public void commentAuthorsPhotosShow() throws IOException {
        seed("First");
        api.setProfile(bob, null, png(7, 5));
        CommentsActivity comments = openComments();
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);

        waitFor(() -> {
            ImageView photo = (ImageView) row(list, 0).findViewById(R.id.img_user_image);
            // A width of 7 matches only a bitmap decoded from the photo set on Bob's profile.
            return photo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 7;
        });
    }
}
