/*
 * Robolectric test of finding people by name from the add-contacts screen, then following and
 * unfollowing the person found. The search box is opened through the action bar's search icon and
 * a query is submitted. The result row's follow button is clicked, and its label is read back from
 * freshly built row views. A query with no match ends with the no-users dialog.
 */
package com.velvidor.android.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PeopleSearchTest extends AppTest {

    /**
     * Depth-first search of the view tree for the first SearchView; a view that is not a ViewGroup
     * ends its branch, and null means none was found.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the action bar's search icon, as a user does, and returns the search box it opens. */
    private static SearchView openSearch(SearchActivity search) {
        ArrayList<View> icons = new ArrayList<>();
        // Views are matched by a content description containing Search, and the last match is
        // tapped; the main looper is then idled so the expanded search box exists before the tree
        // is searched.
        search.getWindow().getDecorView().findViewsWithText(icons, "Search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icons.get(icons.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return findSearchView(search.getWindow().getDecorView());
    }

    private static String followButton(ListView list) {
        // A null convertView makes the adapter build a new row, so the label reflects the
        // adapter's current state rather than a stale view.
        View row = list.getAdapter().getView(0, null, list);
        return ((Button) row.findViewById(R.id.button_person_follow)).getText().toString();
    }

    @Test
    public void searchFollowAndUnfollowFromAddContacts() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int bob = api.addUser("bob@example.com", "pw", "Bob Stone");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        openAddContacts(dashes);
        clickText(dashes, R.string.button_dash_users);
        SearchActivity search = next(dashes, SearchActivity.class);
        SearchView searchView = openSearch(search);

        // The query is lower case while the name is Bob Stone, so matching ignores case and finds
        // a part of the name.
        searchView.setQuery("stone", true);
        ListView list = (ListView) search.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.follower_name)).getText().toString());
        assertEquals(search.getString(R.string.text_add_person), followButton(list));

        row.findViewById(R.id.button_person_follow).performClick();
        waitFor(() -> search.getString(R.string.text_added_person).equals(followButton(list)));
        assertTrue(api.follows(ann, bob));

        // A fresh row's button now unfollows, turning the label back to the add text and removing
        // the follow.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_person_follow).performClick();
        waitFor(() -> search.getString(R.string.text_add_person).equals(followButton(list)));
        assertFalse(api.follows(ann, bob));

        searchView.setQuery("nobody", true);
        // the dialog after the "Searching..." one
        String noUsers = search.getString(R.string.text_no_users_found);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noUsers.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(0, list.getCount());
    }
}
