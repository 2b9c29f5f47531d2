/*
 * Robolectric tests of the dash settings screen, reached from the Settings button of the details.
 * openSettings signs in, opens the first dash, and returns the settings activity. The tests then
 * check an owner's rename and privacy toggle, and how the details refresh afterwards. They also
 * check that a Greek name is saved as typed, that saving unchanged settings only reports no
 * changes, and that a contributor gets read-only fields.
 */
package com.velvidor.android.ui.dashlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DashSettingsTest extends AppTest {

    /**
     * Kept in a field so a test can hand the settings result back to the details screen.
     */
    private DashesActivity dashes;

    /** Signs in, opens the first dash of My Dashes and taps Settings. */
    private DashSettingsActivity openSettings(String email) {
        dashes = signIn(email, "secret");
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The Settings button exists only once the details have loaded, so the tap waits until it
        // is shown.
        waitFor(() -> dashes.findViewById(R.id.button_settings) != null
                && dashes.findViewById(R.id.button_settings).isShown());
        clickText(dashes, R.string.button_settings);
        return next(dashes, DashSettingsActivity.class);
    }

    @Test
    public void theOwnerRenamesAndOpensTheDashAndTheDetailsRefresh() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int trip = api.addDash(ann, "Trip", false, false);
        DashSettingsActivity settings = openSettings("ann@example.com");

        // The form starts from the stored dash: its name, add-members off, and the locked padlock.
        assertEquals("Trip", ((TextView) settings.findViewById(R.id.edit_dash_name)).getText().toString());
        assertFalse(((ToggleButton) settings.findViewById(R.id.toggle_can_add)).isChecked());
        assertFalse(settings.findViewById(R.id.button_photos).isShown());
        assertEquals(R.drawable.img_lock, drawableOf(settings.getWindow().getDecorView(), R.id.img_padlock));
        type(settings, R.id.edit_dash_name, "Road trip");
        click(settings, R.id.toggle_can_add);
        // Flipping the toggle swaps the padlock to the unlocked image before anything is saved.
        assertEquals(R.drawable.img_unlock, drawableOf(settings.getWindow().getDecorView(), R.id.img_padlock));
        clickText(settings, R.string.text_save);

        // A changed name and a changed privacy setting each report their own toast.
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.text_dash_name_updated)));
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.text_privacy_add_members_updated)));
        // The rename and the flag change are polled on api; the same id afterwards shows that the
        // existing dash was updated rather than a new one created.
        waitFor(() -> api.dash("Road trip") != null && (api.dash("Road trip").privacyFlags() & 0x100000) != 0);
        assertEquals(trip, api.dash("Road trip").id());
        assertEquals(0, api.dash("Road trip").privacyFlags() & 0x10000);
        assertTrue(settings.isFinishing());

        // After the result is returned, the details title is polled until it shows the new name.
        returnResult(settings, dashes);
        waitFor(() -> "Road trip".equals(((TextView) dashes.findViewById(R.id.dash_text)).getText().toString()));
    }

    @Test
    public void aGreekNameIsStoredAsTyped() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int trip = api.addDash(ann, "Trip", false, false);
        DashSettingsActivity settings = openSettings("ann@example.com");

        // Non-ASCII text must reach api unchanged, since the lookup below matches the exact name.
        type(settings, R.id.edit_dash_name, "Κρήτη");
        clickText(settings, R.string.text_save);

        waitFor(() -> api.dash("Κρήτη") != null);
        assertEquals(trip, api.dash("Κρήτη").id());
    }

    @Test
    public void savingWithoutChangesOnlySaysSo() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        api.addDash(ann, "Trip", true, true);
        DashSettingsActivity settings = openSettings("ann@example.com");

        // Both toggles start on here, and saving them unchanged shows the no-changes toast and no
        // other.
        assertTrue(((ToggleButton) settings.findViewById(R.id.toggle_can_share)).isChecked());
        clickText(settings, R.string.text_save);

        assertEquals(settings.getString(R.string.text_no_changes), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aContributorSeesTheSettingsReadOnly() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int bob = api.addUser("bob@example.com", "secret", "Bob");
        api.addContributor(api.addDash(ann, "Trip", false, false), bob);
        DashSettingsActivity settings = openSettings("bob@example.com");

        // A contributor who is not the owner gets disabled fields, a member notice, and no create
        // button.
        assertFalse(settings.findViewById(R.id.edit_dash_name).isEnabled());
        assertFalse(settings.findViewById(R.id.toggle_can_add).isEnabled());
        assertFalse(settings.findViewById(R.id.toggle_can_share).isEnabled());
        assertTrue(settings.findViewById(R.id.text_member_message).isShown());
        assertFalse(settings.findViewById(R.id.button_create).isShown());
    }
}
