/*
 * Tests the Contacts tab of My Dashes, where contact lists, group lists, group selection and user
 * profiles appear as fragments in one window, and AddGroupActivity creates groups. Each test seeds
 * Ann's follows and groups in the ApiStub, signs in and moves between screens by clicking. list
 * waits until the current fragment has the expected type, has a view and shows the expected row
 * count; later steps read rows through the adapter. New groups reach My Dashes when the test hands
 * AddGroupActivity's result over with receiveResult.
 */
package com.velvidor.android.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;
import com.velvidor.android.ui.userprofile.UserProfileFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends AppTest {

    static String title(DashesActivity dashes) {
        TextView title = (TextView) dashes.findViewById(R.id.dash_text);
        // Null when no title view is in the window.
        return title == null ? null : title.getText().toString();
    }

    /** The list of the current screen once it shows count rows. */
    ListView list(DashesActivity dashes, Class<? extends Fragment> screen, int count) {
        // All three checks are needed: the old fragment can still be current, its view may not
        // exist yet, and rows arrive only after loading.
        waitFor(() -> screen.isInstance(current(dashes)) && current(dashes).getView() != null
                && ((ListView) current(dashes).getView().findViewById(android.R.id.list)).getCount() == count);
        return (ListView) current(dashes).getView().findViewById(android.R.id.list);
    }

    static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no recycled view, so any position can be read
        // whether or not it is laid out; the view is not attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void clickRow(ListView list, int position) {
        // Passes such a detached row along with the position; the item id argument is always 0.
        list.performItemClick(row(list, position), position, 0);
    }

    @Test
    public void contactsTabShowsContactsAndGroups() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int bob = api.addUser("bob@example.com", "pw", "Bob");
        api.follow(ann, bob);
        api.follow(ann, api.addUser("cy@example.com", "pw", "Cy"));
        api.addToGroup(api.addGroup(ann, "Work"), bob);
        DashesActivity dashes = signIn("ann@example.com", "secret");

        click(dashes, R.id.button_people);
        ListView contacts = list(dashes, ContactsListFragment.class, 2);
        // The title counts the two contacts Ann follows.
        waitFor(() -> "All Contacts (2)".equals(title(dashes)));
        assertEquals("Bob", text(row(contacts, 0), R.id.text_contact_name));
        // The affiliation column names Bob's one group.
        assertEquals("Work", text(row(contacts, 0), R.id.text_group_affiliations));
        assertEquals("Cy", text(row(contacts, 1), R.id.text_contact_name));

        clickText(dashes, R.string.text_groups_title);
        ListView groups = list(dashes, ContactGroupsFragment.class, 2);
        assertEquals("All Contacts (2)", text(row(groups, 0), R.id.text_group_name));
        // The checkmark marks the group whose contacts are shown, which is All Contacts so far.
        assertEquals(View.VISIBLE, row(groups, 0).findViewById(R.id.image_icon_checkmark).getVisibility());
        assertEquals("Work (1)", text(row(groups, 1), R.id.text_group_name));
        clickRow(groups, 1);
        contacts = list(dashes, ContactsListFragment.class, 1);
        waitFor(() -> "Work (1)".equals(title(dashes)));
        assertEquals("Bob", text(row(contacts, 0), R.id.text_contact_name));

        clickText(dashes, R.string.text_groups_title);
        groups = list(dashes, ContactGroupsFragment.class, 2);
        // After Work is chosen, its row carries the checkmark instead.
        assertEquals(View.VISIBLE, row(groups, 1).findViewById(R.id.image_icon_checkmark).getVisibility());
        clickText(dashes, R.string.text_create_group);
        // Peeked before next takes it off the queue, so the result can be replayed against it.
        Intent started = shadowOf(dashes).peekNextStartedActivity();
        AddGroupActivity addGroup = next(dashes, AddGroupActivity.class);
        click(addGroup, R.id.button_group_create);
        // An empty name shows an alert and leaves AddGroupActivity open.
        assertEquals(addGroup.getString(R.string.text_no_group_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        type(addGroup, R.id.new_group_name, "Family");
        click(addGroup, R.id.button_group_create);
        waitFor(addGroup::isFinishing);
        shadowOf(dashes).receiveResult(started, shadowOf(addGroup).getResultCode(), shadowOf(addGroup).getResultIntent());
        groups = list(dashes, ContactGroupsFragment.class, 3);
        // The new group comes last, with no members.
        assertEquals("Family (0)", text(row(groups, 2), R.id.text_group_name));

        clickRow(groups, 0);
        contacts = list(dashes, ContactsListFragment.class, 2);
        row(contacts, 0).findViewById(R.id.image_contact_image).performClick();
        // Tapping a contact's photo opens their profile in the same window.
        waitFor(() -> current(dashes) instanceof UserProfileFragment);
    }

    @Test
    public void aGroupNamedInGreekIsStoredAsTyped() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        click(dashes, R.id.button_people);
        clickText(dashes, R.string.text_groups_title);
        // One row: only the All Contacts entry, since Ann has no groups.
        list(dashes, ContactGroupsFragment.class, 1);
        clickText(dashes, R.string.text_create_group);
        AddGroupActivity addGroup = next(dashes, AddGroupActivity.class);

        type(addGroup, R.id.new_group_name, "Οικογένεια");
        click(addGroup, R.id.button_group_create);

        waitFor(addGroup::isFinishing);
        // The name reaches the ApiStub unchanged, so non-ASCII text survives the request.
        assertEquals("Οικογένεια", api.groups(ann).get(0).name());
    }

    @Test
    public void groupButtonChangesTheContactsGroups() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int bob = api.addUser("bob@example.com", "pw", "Bob");
        api.follow(ann, bob);
        api.addToGroup(api.addGroup(ann, "Work"), bob);
        api.addGroup(ann, "Family");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        click(dashes, R.id.button_people);
        ListView contacts = list(dashes, ContactsListFragment.class, 1);

        row(contacts, 0).findViewById(R.id.button_contact_group).performClick();
        // The selection screen lists Ann's two groups, without All Contacts, and is titled with
        // the contact's name.
        ListView groups = list(dashes, ContactGroupSelectionFragment.class, 2);
        assertEquals("Bob", title(dashes));
        // Work, Bob's group, is row 0 and shows the green check.
        assertEquals(R.drawable.btn_green_check, shadowOf(((ImageView) row(groups, 0)
                .findViewById(R.id.image_btn_green_uncheck)).getDrawable()).getCreatedFromResId());
        clickText(dashes, R.string.button_done);
        // Pressing Done with nothing toggled changes nothing and says so.
        assertEquals(dashes.getString(R.string.text_no_changes), ShadowToast.getTextOfLatestToast());

        contacts = list(dashes, ContactsListFragment.class, 1);
        row(contacts, 0).findViewById(R.id.button_contact_group).performClick();
        groups = list(dashes, ContactGroupSelectionFragment.class, 2);
        // Unchecks Work, then checks Family, so Bob ends up in Family alone.
        clickRow(groups, 0);
        clickRow(groups, 1);
        clickText(dashes, R.string.button_done);
        waitFor(() -> "Family".equals(text(row(list(dashes, ContactsListFragment.class, 1), 0),
                R.id.text_group_affiliations)));
        // The ApiStub confirms that the saved membership matches what the row shows.
        assertEquals(List.of("Family"), api.contactGroups(ann, bob));
    }

    @Test
    public void withoutGroupsTheGroupsScreenStillListsAllContacts() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        api.follow(ann, api.addUser("bob@example.com", "pw", "Bob"));
        DashesActivity dashes = signIn("ann@example.com", "secret");
        click(dashes, R.id.button_people);
        waitFor(() -> "All Contacts (1)".equals(title(dashes)));

        clickText(dashes, R.string.text_groups_title);
        ListView groups = list(dashes, ContactGroupsFragment.class, 1);
        assertEquals("All Contacts (1)", text(row(groups, 0), R.id.text_group_name));
    }

    @Test
    public void pendingGroupTapsStayCheckedAfterANewGroupIsCreated() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int bob = api.addUser("bob@example.com", "pw", "Bob");
        api.follow(ann, bob);
        api.addToGroup(api.addGroup(ann, "Work"), bob);
        api.addGroup(ann, "Family");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        click(dashes, R.id.button_people);
        row(list(dashes, ContactsListFragment.class, 1), 0).findViewById(R.id.button_contact_group).performClick();
        // Taps Family (row 1) without pressing Done, leaving a pending change.
        clickRow(list(dashes, ContactGroupSelectionFragment.class, 2), 1);

        clickText(dashes, R.string.text_create_group);
        Intent started = shadowOf(dashes).peekNextStartedActivity();
        AddGroupActivity addGroup = next(dashes, AddGroupActivity.class);
        type(addGroup, R.id.new_group_name, "Club");
        click(addGroup, R.id.button_group_create);
        waitFor(addGroup::isFinishing);
        shadowOf(dashes).receiveResult(started, shadowOf(addGroup).getResultCode(), shadowOf(addGroup).getResultIntent());
        ListView groups = list(dashes, ContactGroupSelectionFragment.class, 3);
        // Family still shows the green check after the list reloads with Club, so the pending tap
        // survived.
        assertEquals(R.drawable.btn_green_check, drawableOf(row(groups, 1), R.id.image_btn_green_uncheck));
    }
}
