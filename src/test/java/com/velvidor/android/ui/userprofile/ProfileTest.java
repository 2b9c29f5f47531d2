/*
 * Robolectric tests drive the dashes screen through the profile flows: showing one's own name, bio
 * and photo, reusing a loaded photo, sharing one's code through the Barcode Scanner app, signing
 * out, viewing another author's profile with common dashes and a follow toggle, opening a followed
 * contact, and opening one's own profile from an item's author. Each test seeds users, dashes and
 * items through the inherited api object, signs in, taps views and waits for conditions. It then
 * checks views, started intents, preferences, content provider tables or the api's follow state.
 */
package com.velvidor.android.ui.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.ui.auth.LoginActivity;
import com.velvidor.android.ui.dashlist.DashesActivity;
import com.velvidor.android.util.Prefs;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Every user created here has the password "secret", which myProfile and the direct signIn calls
 * depend on.
 */
public class ProfileTest extends AppTest {

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView, and a
     * missing view gives a NullPointerException, because findViewById returns null.
     */
    private static String text(DashesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The profile is read from the same DashesActivity that signIn returns, so callers look up
     * profile views on the returned activity rather than on a new one.
     */
    private DashesActivity myProfile(String email) {
        DashesActivity dashes = signIn(email, "secret");
        click(dashes, R.id.button_profile);
        settle();
        return dashes;
    }

    @Test
    public void myProfileShowsNameBioAndPhoto() throws IOException {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        api.setProfile(ann, "Paints boats", png(7, 5));

        DashesActivity dashes = myProfile("ann@example.com");

        // The display name is expected in the dash_text view, which the other profile tests also
        // read for the name.
        assertEquals("Ann", text(dashes, R.id.dash_text));
        assertEquals("Paints boats", text(dashes, R.id.text_owner_bio));
        ImageView photo = (ImageView) dashes.findViewById(R.id.image_owner_photo);
        // The photo arrives after the screen settles, so its width is polled; width 7 identifies
        // the bitmap made by png(7, 5).
        waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 7);
    }

    @Test
    public void myPhotoComesBackFromMemoryOnTheNextVisit() throws IOException {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        api.setProfile(ann, null, png(40, 30));
        DashesActivity dashes = myProfile("ann@example.com");
        ImageView photo = (ImageView) dashes.findViewById(R.id.image_owner_photo);
        // The instanceof test keeps the cast from throwing while the view still holds a drawable
        // of another kind.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40);
        Bitmap first = ((BitmapDrawable) photo.getDrawable()).getBitmap();

        // Leaving for the dash list and returning builds the profile again, so the photo view is
        // looked up afresh below.
        click(dashes, R.id.button_my_dashes);
        settle();
        click(dashes, R.id.button_profile);
        settle();

        ImageView again = (ImageView) dashes.findViewById(R.id.image_owner_photo);
        waitFor(() -> again.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth() == 40);
        // assertSame needs the very same Bitmap object as the first visit, so a fresh decode of
        // equal pixels would fail.
        assertSame(first, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void myQrCodeAsksForTheScannerOrShowsMyCode() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        DashesActivity dashes = myProfile("ann@example.com");

        click(dashes, R.id.button_qrcode);
        // With no scanner package installed, the tap shows a dialog whose message names Barcode
        // Scanner.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Barcode Scanner"));
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the work posted by the button click before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://search?q=pname:com.google.zxing.client.android"),
                shadowOf(dashes).getNextStartedActivity().getData());

        // Installing a package with the scanner's name through the shadow package manager makes
        // the second tap take the encode path instead of the dialog.
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.google.zxing.client.android";
        scanner.applicationInfo = new ApplicationInfo();
        scanner.applicationInfo.packageName = scanner.packageName;
        shadowOf(dashes.getPackageManager()).installPackage(scanner);
        click(dashes, R.id.button_qrcode);
        Intent encode = shadowOf(dashes).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.ENCODE", encode.getAction());
        assertEquals("dashes:///personaId?" + ann, encode.getStringExtra("ENCODE_DATA"));
    }

    @Test
    public void signOutAfterViewingADashForgetsTheUserAndShowsLogin() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int trip = api.addDash(ann, "Trip", true, true);
        api.addTextItem(trip, ann, "One");
        api.addTextItem(trip, ann, "Two");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        // Opening a dash before signing out lets the table checks below cover data loaded by that
        // visit.
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        waitFor(() -> dashes.findViewById(R.id.text_dashitem_text) != null);
        click(dashes, R.id.button_profile);
        settle();

        clickText(dashes, R.string.button_logout);

        assertEquals("", Prefs.getString(app, "com.velvidor.android.ACCESS_TOKEN"));
        assertEquals("", Prefs.getString(app, "com.velvidor.android.REFRESH_TOKEN"));
        // SharedPreferences returns the null default only for an absent key, so this expects the
        // password to be stored as an empty string, not removed.
        assertEquals("", app.getSharedPreferences("dashlogin", 0).getString("password", null));
        for (Uri table : new Uri[] {VelviDorContract.MyDashes.CONTENT_URI, VelviDorContract.MyDashesFilmStrips.CONTENT_URI,
                VelviDorContract.MyDashesItems.CONTENT_URI, VelviDorContract.UserProfileDashes.CONTENT_URI,
                VelviDorContract.UserProfileFilmStrips.CONTENT_URI, VelviDorContract.UserProfileItems.CONTENT_URI}) {
            try (Cursor c = app.getContentResolver().query(table, null, null, null, null)) {
                // The table Uri is the failure message, so a failing assertion names the table
                // that still has rows.
                assertEquals(table.toString(), 0, c.getCount());
            }
        }
        assertTrue(dashes.isFinishing());
        // The dashes activity must be finishing and a LoginActivity must have been started from it
        // and stay open.
        LoginActivity login = next(dashes, LoginActivity.class);
        settle();
        assertFalse(login.isFinishing());
    }

    @Test
    public void authorsProfileShowsCommonDashesAndFollows() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int bob = api.addUser("bob@example.com", "secret", "Bob");
        api.setProfile(bob, "Sails", null);
        int trip = api.addDash(ann, "Trip", true, true);
        // Ann owns Solo without Bob, so only Trip is common to them, giving the count of 1 checked
        // below.
        api.addDash(ann, "Solo", true, true);
        api.addContributor(trip, bob);
        api.addTextItem(trip, bob, "Hello");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);
        list.performItemClick(null, 0, 0); // Trip, the dash with the newest activity
        waitFor(() -> authorShown(dashes, "Bob"));

        click(dashes, R.id.text_persona_name);
        // The count button first shows the plain text_dashes label; waiting until its text differs
        // ensures the common-dash count has loaded.
        waitFor(() -> dashes.findViewById(R.id.button_dashes_count) != null
                && !text(dashes, R.id.button_dashes_count).equals(dashes.getString(R.string.text_dashes)));

        assertEquals("Bob", text(dashes, R.id.dash_text));
        assertEquals("Sails", text(dashes, R.id.text_user_bio));
        assertEquals("Dashes (1)", text(dashes, R.id.button_dashes_count));
        ListView theirs = (ListView) dashes.findViewById(R.id.fragment_user_dash_list).findViewById(android.R.id.list);
        // The adapter count and the laid-out child count are both awaited because getChildAt(0)
        // needs the row view to exist, not just the data.
        waitFor(() -> theirs.getAdapter().getCount() == 1 && theirs.getChildCount() == 1);
        assertEquals(R.drawable.img_unlock_small, drawableOf(theirs.getChildAt(0), R.id.image_lock));
        assertEquals("Add", text(dashes, R.id.button_add_person));
        click(dashes, R.id.button_add_person);
        // Each tap toggles the button label, and the api's follow state is checked after each
        // change so that both follow and unfollow reach the server.
        waitFor(() -> "Added".equals(text(dashes, R.id.button_add_person)));
        assertTrue(api.follows(ann, bob));
        click(dashes, R.id.button_add_person);
        waitFor(() -> "Add".equals(text(dashes, R.id.button_add_person)));
        assertFalse(api.follows(ann, bob));
    }

    @Test
    public void contactsPhotoShowsTheFollowedProfile() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        int bob = api.addUser("bob@example.com", "secret", "Bob");
        // Ann follows Bob before signing in, so the contacts list has his photo to tap.
        api.follow(ann, bob);
        DashesActivity dashes = signIn("ann@example.com", "secret");
        click(dashes, R.id.button_people);
        waitFor(() -> dashes.findViewById(R.id.image_contact_image) != null);

        click(dashes, R.id.image_contact_image);

        // The button already reads "Added" because the follow exists.
        waitFor(() -> dashes.findViewById(R.id.button_add_person) != null
                && "Added".equals(text(dashes, R.id.button_add_person)));
        assertEquals("Bob", text(dashes, R.id.dash_text));
        click(dashes, R.id.button_add_person);
        waitFor(() -> "Add".equals(text(dashes, R.id.button_add_person)));
        assertFalse(api.follows(ann, bob));
    }

    @Test
    public void tappingMyOwnItemsAuthorOpensMyProfile() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        api.addTextItem(api.addDash(ann, "Trip", true, true), ann, "Hello");
        DashesActivity dashes = signIn("ann@example.com", "secret");
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        waitFor(() -> authorShown(dashes, "Ann"));

        click(dashes, R.id.text_persona_name);

        // The logout button appears on one's own profile, as in the sign-out test, so its presence
        // shows that the own profile opened, not the author view used for others.
        waitFor(() -> dashes.findViewById(R.id.button_logout) != null);
    }

    /** The item's author is shown once its page has loaded; a tap before that names nobody. */
    private static boolean authorShown(DashesActivity dashes, String name) {
        // The null check comes first because text would throw on a view that is not yet inflated.
        return dashes.findViewById(R.id.text_persona_name) != null && name.equals(text(dashes, R.id.text_persona_name));
    }
}
