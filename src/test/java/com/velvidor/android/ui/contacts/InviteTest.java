/*
 * Drives the add-contacts invite screens end to end, through a signed-in activity and the fake API
 * from the base test. Each test adds one user, signs in, opens the add-contacts screen and picks
 * email or SMS. It then checks the alert dialog text after each send. For email that means a bad
 * address, a network failure and a success. For SMS it means a bad number and a sent text, plus
 * the no-telephony message when the device lacks that feature. Pressing the success dialog's
 * negative button must land back on the contacts list.
 */
package com.velvidor.android.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

public class InviteTest extends AppTest {

    /**
     * Adds the user to the fake API first, so that sign-in has an account to match.
     */
    private DashesActivity addContacts() {
        api.addUser("ann@example.com", "secret", "Ann");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        openAddContacts(dashes);
        return dashes;
    }

    /**
     * Reads the message of the alert dialog created most recently, so each check sees the dialog
     * of the latest action. It assumes some dialog has already been shown.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void emailInviteIsSentAndOkReturnsToContacts() {
        DashesActivity dashes = addContacts();
        clickText(dashes, R.string.button_email);
        waitFor(() -> current(dashes) instanceof SendContactEmailInviteFragment);

        type(dashes, R.id.enter_email_edittext, "not an address");
        click(dashes, R.id.send_invite_btn);
        // The malformed address is checked right away, with no wait.
        assertEquals(dashes.getString(R.string.invalid_email_error), latestMessage());

        api.setOffline(true); // a dropped invite is not told as sent
        type(dashes, R.id.enter_email_edittext, "cy@example.com");
        click(dashes, R.id.send_invite_btn);
        // The error dialog comes only after the send completes in the background, so the test
        // polls for it.
        waitFor(() -> dashes.getString(R.string.invite_error).equals(latestMessage()));
        api.setOffline(false);

        // The spaces around the address check that it is trimmed: the recorded invite holds the
        // address without them.
        type(dashes, R.id.enter_email_edittext, " cy@example.com ");
        click(dashes, R.id.send_invite_btn);
        waitFor(() -> dashes.getString(R.string.invitation_sent).equals(latestMessage()));
        assertEquals("cy@example.com", api.invites().get(0).email());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> current(dashes) instanceof ContactsListFragment);
    }

    @Test
    public void smsInviteIsTextedAndOkReturnsToContacts() {
        // The device must report telephony, or pressing SMS gives the no-telephony message
        // instead, as the last test checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        DashesActivity dashes = addContacts();
        clickText(dashes, R.string.button_sms);
        waitFor(() -> current(dashes) instanceof SendContactSMSInviteFragment);

        type(dashes, R.id.enter_phone_edittext, "call me");
        click(dashes, R.id.send_sms_btn);
        assertEquals(dashes.getString(R.string.invalid_phone_error), latestMessage());

        type(dashes, R.id.enter_phone_edittext, "+1 555 0100");
        click(dashes, R.id.send_sms_btn);
        // The platform SMS manager's shadow records the last text sent. Both the text and the
        // success dialog are checked without waiting.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+1 555 0100", sms.getDestinationAddress());
        assertTrue(sms.getText().contains("https://web.sample-service.example"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashes.getString(R.string.invitation_sent), latestMessage());
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> current(dashes) instanceof ContactsListFragment);
    }

    @Test
    public void withoutTelephonyTheSmsInviteGivesTheMessage() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        DashesActivity dashes = addContacts();
        clickText(dashes, R.string.button_sms);
        assertEquals(dashes.getString(R.string.text_no_telephony), latestMessage());
        // After pending work is run, the add-contacts screen must still be current: the message
        // replaces the switch to the SMS screen.
        settle();
        assertTrue(current(dashes) instanceof AddContactsFragment);
    }
}
