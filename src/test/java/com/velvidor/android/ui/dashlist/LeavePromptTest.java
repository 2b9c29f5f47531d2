/*
 * Robolectric test of the back button on the dashes activity. Back from the people screen returns
 * to My Dashes, and back on My Dashes asks before leaving. In that prompt, the negative button
 * keeps the app open and the positive button finishes the activity.
 */
package com.velvidor.android.ui.dashlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LeavePromptTest extends AppTest {

    @Test
    public void backOnTheLastScreenAsksBeforeLeaving() {
        api.addUser("ann@example.com", "secret", "Ann");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        click(dashes, R.id.button_people);
        settle();

        dashes.onBackPressed();
        assertTrue(current(dashes)
                instanceof DashesListFragment);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // My Dashes has loaded

        // Back now has no earlier screen to return to, so it shows the exit prompt instead of
        // finishing.
        dashes.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashes.getString(R.string.text_exit_message), shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> current(dashes)
                instanceof DashesListFragment);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(dashes.isFinishing());

        // A second prompt, accepted with the positive button, finishes the activity.
        dashes.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(dashes::isFinishing);
    }
}
