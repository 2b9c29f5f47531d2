/*
 * Signs in against users held by the ApiStub and checks three outcomes. A success stores an access
 * token and shows an empty dash list. Bad input or a failed request keeps the login screen with a
 * matching toast. A previous sign-in lets a new LoginActivity go on to My Dashes unaided.
 */
package com.velvidor.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;
import com.velvidor.android.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void signInShowsMyDashes() {
        api.addUser("ann@example.com", "secret", "Ann");

        DashesActivity dashes = signIn("ann@example.com", "secret");

        assertFalse(Prefs.getString(app, "com.velvidor.android.ACCESS_TOKEN").isEmpty());
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        // The adapter is set only once loading ends, so counting before it exists would throw.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysWithAToast() {
        api.addUser("ann@example.com", "secret", "Ann");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        type(login, R.id.edit_email, "ann@example.com");
        clickText(login, R.string.button_login);
        // This is checked right after the click with no wait: the empty-field toast comes without
        // any request.
        assertEquals(login.getString(R.string.text_please_fill_fields), ShadowToast.getTextOfLatestToast());

        type(login, R.id.edit_password, "wrong");
        clickText(login, R.string.button_login);
        waitFor(() -> login.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // Null here means the failed sign-in opened no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        api.setOffline(true); // any other failure is told too
        type(login, R.id.edit_password, "secret");
        clickText(login, R.string.button_login);
        waitFor(() -> login.getString(R.string.error_unknown).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedLoginSignsInByItself() {
        api.addUser("ann@example.com", "secret", "Ann");
        signIn("ann@example.com", "secret");
        assertEquals("", app.getSharedPreferences("dashlogin", 0).getString("password", "")); // no password kept

        // This new LoginActivity reads the preferences left by the sign-in above, which is what
        // lets it finish without any typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        waitFor(login::isFinishing);
        next(login, DashesActivity.class);
    }
}
