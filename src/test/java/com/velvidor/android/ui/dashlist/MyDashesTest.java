/*
 * Robolectric tests of the My Dashes list. One checks row contents, loading more rows on scroll,
 * and opening a dash's details. The other checks that the list survives an activity recreate such
 * as a screen rotation.
 */
package com.velvidor.android.ui.dashlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyDashesTest extends AppTest {

    @Test
    public void myDashesShowRowsLoadMoreOnScrollAndOpenDetails() throws Exception {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        // Eleven plain dashes plus Trip make twelve, two more than the ten the list shows before
        // it loads more.
        for (int i = 0; i < 11; i++) {
            api.addDash(ann, "Dash " + i, false, false);
        }
        int trip = api.addDash(ann, "Trip", false, true);
        api.addContributor(trip, api.addUser("bob@example.com", "pw", "Bob"));
        api.addTextItem(trip, ann, "hello");
        api.addImageItem(trip, ann, "beach", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        api.addVideoItem(trip, ann, "waves", new byte[] {1, 2, 3});
        // Lets time pass before sign-in so the last action reads as some seconds ago; the pattern
        // below accepts "a second" as well as a count.
        Thread.sleep(1000);

        DashesActivity dashes = signIn("ann@example.com", "secret");
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() > 1);

        // Rows come newest first: Trip, created last, is on top with its name in upper case,
        // followed by Dash 10.
        View tripRow = list.getChildAt(0);
        assertEquals("TRIP", text(tripRow, R.id.text_dash_name));
        assertEquals("Ann", text(tripRow, R.id.text_last_participant_name));
        assertTrue(text(tripRow, R.id.text_last_action).matches("added a video (a|\\d+) seconds? ago"));
        // One thumbnail per item of Trip.
        assertEquals(3, ((LinearLayout) tripRow.findViewById(R.id.img_dashitems)).getChildCount());
        assertEquals("1", text(tripRow, R.id.text_notifications_count)); // Bob joined
        // Trip was created with its last flag true and shows the small unlocked icon; Dash 10,
        // created with both flags false, shows the lock and no notification circle.
        assertEquals(R.drawable.img_unlock_small, drawableOf(tripRow, R.id.image_lock));
        View lockedRow = list.getChildAt(1);
        assertEquals("DASH 10", text(lockedRow, R.id.text_dash_name));
        assertTrue(text(lockedRow, R.id.text_last_action).startsWith("created the dash "));
        assertEquals(R.drawable.img_lock_small, drawableOf(lockedRow, R.id.image_lock));
        assertEquals(View.INVISIBLE, lockedRow.findViewById(R.id.img_notification_circle).getVisibility());

        assertEquals(10, list.getAdapter().getCount());
        // Selecting row 9, the last one loaded, makes the list fetch the next page, bringing the
        // count to all 12.
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() == 12);

        list.setSelection(0);
        settle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> current(dashes)
                instanceof com.velvidor.android.ui.dashitems.DashDetailsFragment);
        settle();
        assertEquals("Trip", ((TextView) dashes.findViewById(R.id.dash_text)).getText().toString());
    }

    @Test
    public void myDashesStayWhenTheDeviceTurns() {
        api.addDash(api.addUser("ann@example.com", "secret", "Ann"), "Trip", false, false);
        ActivityController<DashesActivity> controller = Robolectric.buildActivity(DashesActivity.class,
                signIn("ann@example.com", "secret").getIntent()).setup();
        settle();

        // recreate destroys the activity and builds a new one, so the list is looked up again on
        // the new instance.
        controller.recreate();
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("TRIP", text(list.getChildAt(0), R.id.text_dash_name));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
