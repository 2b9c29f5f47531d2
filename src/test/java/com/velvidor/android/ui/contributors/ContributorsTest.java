/*
 * Tests the screen that adds and removes contributors of a dash. Four users are seeded; the owner
 * follows two of them, and one of those two already contributes. Rows come first from a followers
 * adapter and, after a search, from a search adapter. In both, clicking a row flips that user's
 * contributor state through the fake API, and the row's toggle follows. A network drop shows an
 * error dialog, and a search with no match shows a no-users message. Each test reaches the screen
 * through the owner's dash list, the dash details and the add screen.
 */
package com.velvidor.android.ui.contributors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashitems.AddDashActivity;
import com.velvidor.android.ui.dashlist.DashesActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContributorsTest extends AppTest {

    /**
     * User ids and the dash id returned by the fake API, set again before every test.
     */
    private int ann, bob, cy, dan, dashId;

    @Before
    public void seed() {
        ann = api.addUser("ann@example.com", "secret", "Ann");
        bob = api.addUser("bob@example.com", "secret", "Bob");
        cy = api.addUser("cy@example.com", "secret", "Cy");
        dan = api.addUser("dan@example.com", "secret", "Dan");
        // The owner follows the second and third users only, so the fourth can be reached only
        // through search.
        api.follow(ann, bob);
        api.follow(ann, cy);
        dashId = api.addDash(ann, "Trip", false, false);
        // Making the third user a contributor gives the followers list one toggle already on and
        // one off.
        api.addContributor(dashId, cy);
    }

    @Test
    public void followedPeopleAreToggledAsContributors() {
        AddContributorActivity screen = openContributors();
        ListView list = (ListView) screen.findViewById(R.id.search_result_list);
        // Both rows must be laid out before names and toggles are read, because getChildAt returns
        // only views the list has created.
        waitFor(() -> list.getAdapter() instanceof FollowersAdapter && list.getChildCount() == 2);
        assertEquals("Bob", name(list, 0));
        assertFalse(toggle(list, 0).isChecked());
        assertEquals("Cy", name(list, 1));
        assertTrue(toggle(list, 1).isChecked());

        // Clicking the unchecked row adds that user. The list reloads, so the test waits for two
        // rows again before reading the toggle.
        shadowOf(list).performItemClick(0);
        waitFor(() -> api.contributors(dashId).contains(bob));
        waitFor(() -> list.getChildCount() == 2 && toggle(list, 0).isChecked());

        // Clicking the checked row removes its user, which leaves exactly the one added above.
        shadowOf(list).performItemClick(1);
        waitFor(() -> !api.contributors(dashId).contains(cy));
        assertEquals(List.of(bob), api.contributors(dashId));

        waitFor(() -> list.getChildCount() == 2 && !toggle(list, 1).isChecked());
        // The row just cleared is clicked again, so the call is an add. With the network off it
        // fails, and the dialog shows the add-contributor error.
        api.setOffline(true); // an add the network drops says so
        shadowOf(list).performItemClick(1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && screen.getString(R.string.add_contributor_error)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void searchedUsersAreToggledTheSameWay() {
        AddContributorActivity screen = openContributors();
        ListView list = (ListView) screen.findViewById(R.id.search_result_list);
        waitFor(() -> list.getAdapter() instanceof FollowersAdapter);

        // A partial name matches exactly one user, someone the owner does not follow.
        search(screen, "da");
        waitFor(() -> list.getAdapter() instanceof ContributorSearchAdapter && list.getChildCount() == 1);
        assertEquals("Dan", name(list, 0));
        assertFalse(toggle(list, 0).isChecked());
        shadowOf(list).performItemClick(0);
        waitFor(() -> api.contributors(dashId).contains(dan));

        // After a toggle the list returns to the followers adapter. The test waits for that, then
        // searches the full name, whose toggle now reflects the earlier add.
        waitFor(() -> list.getAdapter() instanceof FollowersAdapter);
        search(screen, "dan");
        waitFor(() -> list.getAdapter() instanceof ContributorSearchAdapter && list.getChildCount() == 1);
        assertTrue(toggle(list, 0).isChecked());
        shadowOf(list).performItemClick(0);
        waitFor(() -> !api.contributors(dashId).contains(dan));

        // A search with no matches shows a dialog rather than an empty list, so the test waits
        // until that dialog is showing.
        search(screen, "nobody");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(screen.getString(R.string.text_no_users_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Signs in as the dash's owner, opens its details, "+" and Contributors. */
    private AddContributorActivity openContributors() {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        ListView dashList = (ListView) dashes.findViewById(android.R.id.list);
        // The dash list fills in the background. The owner has exactly one dash, so row 0 is it.
        waitFor(() -> dashList.getAdapter() != null && dashList.getAdapter().getCount() == 1);
        shadowOf(dashList).performItemClick(0);
        settle();
        clickText(dashes, R.string.button_add);
        AddDashActivity add = next(dashes, AddDashActivity.class);
        clickText(add, R.string.button_contributors);
        return next(add, AddContributorActivity.class);
    }

    private void search(AddContributorActivity screen, String text) {
        // The search starts from the keyboard's search action, not a button. Settling afterwards
        // lets the request's pending work run.
        EditText box = (EditText) screen.findViewById(R.id.user_search_edittext);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private static String name(ListView list, int row) {
        // Row indexes count the list's laid-out child views, not adapter positions.
        return ((TextView) list.getChildAt(row).findViewById(R.id.follower_name)).getText().toString();
    }

    private static ToggleButton toggle(ListView list, int row) {
        View child = list.getChildAt(row);
        return (ToggleButton) child.findViewById(R.id.contributing_checkbox);
    }
}
