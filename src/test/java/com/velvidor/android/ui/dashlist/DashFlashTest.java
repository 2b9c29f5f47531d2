/*
 * Robolectric test of following a person by scanning a Dash Flash QR code from the add-contacts
 * screen. A scanner app is registered with the package manager so that the app's scan request
 * resolves. Each scan is then answered by feeding a result intent back to the activity that asked
 * for it. Three results are tried in turn: a foreign URL, a code for Bob, and a code naming no
 * user.
 */
package com.velvidor.android.ui.dashlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.contacts.ContactsListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class DashFlashTest extends AppTest {

    /** The Barcode Scanner app, as installed on a device: it answers the zxing SCAN action. */
    private void installScanner() {
        // Registers an activity and a SCAN filter with the default category, which implicit
        // intents need in order to match, so starting the scan finds a target.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(scanner);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, scan);
    }

    /**
     * Builds the result the scanner returns: the decoded text under SCAN_RESULT and its format
     * under SCAN_RESULT_FORMAT.
     */
    private Intent scanned(String contents) {
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    @Test
    public void scanningADashFlashCodeFollowsThatPerson() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int bob = api.addUser("bob@example.com", "pw", "Bob");
        installScanner();
        DashesActivity dashes = signIn("ann@example.com", "secret");
        openAddContacts(dashes);

        clickText(dashes, R.string.button_dash_flash);
        // Robolectric records the for-result start instead of running the scanner, so its intent
        // is reused below to deliver the result.
        ShadowActivity.IntentForResult scan = shadowOf(dashes).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // a code that is not a Dash Flash code follows nobody
        shadowOf(dashes).receiveResult(scan.intent, Activity.RESULT_OK, scanned("https://example.com/"));
        settle();
        assertFalse(api.follows(ann, bob));

        clickText(dashes, R.string.button_dash_flash);
        scan = shadowOf(dashes).getNextStartedActivityForResult();
        shadowOf(dashes).receiveResult(scan.intent, Activity.RESULT_OK, scanned("dashes:///personaId?" + bob));
        waitFor(() -> api.follows(ann, bob));
        assertEquals("Added to Contacts", ShadowToast.getTextOfLatestToast());
        waitFor(() -> current(dashes)
                instanceof ContactsListFragment);

        openAddContacts(dashes); // a code naming nobody fails, and the app goes on
        clickText(dashes, R.string.button_dash_flash);
        scan = shadowOf(dashes).getNextStartedActivityForResult();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(dashes).receiveResult(scan.intent, Activity.RESULT_OK, scanned("dashes:///personaId?99999"));
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2); // "Added", then the failure
        assertFalse(dashes.isFinishing());
    }
}
