/*
 * Drives sign-up and forgot-password through the real screens by typing into fields and clicking
 * visible labels, then checks both the activity's outcome and what the ApiStub recorded.
 * fillSignUp and forgotPassword leave a submitted form behind, so each test only waits and
 * asserts. fillSignUp also keeps the intent LoginActivity started in signUpIntent, so a test can
 * hand the sign-up result back to login by hand.
 */
package com.velvidor.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    private Intent signUpIntent;

    private SignUpActivity fillSignUp(LoginActivity login, String password, String confirm) {
        clickText(login, R.string.button_sign_up);
        // The peek must come before next, which takes the same intent off the queue with
        // getNextStartedActivity; after that it could no longer be read.
        signUpIntent = shadowOf(login).peekNextStartedActivity();
        SignUpActivity signUp = next(login, SignUpActivity.class);
        type(signUp, R.id.edit_name, "Bea Stone");
        type(signUp, R.id.edit_email, "bea@example.com");
        type(signUp, R.id.edit_password, password);
        type(signUp, R.id.edit_confirm_password, confirm);
        clickText(signUp, R.string.button_sign_up);
        return signUp;
    }

    @Test
    public void signUpRegistersNamesAndOpensMyDashes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SignUpActivity signUp = fillSignUp(login, "pw1", "pw1");

        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("Bea Stone", api.user("bea@example.com").displayName());
        // Replays the result under the original request intent; login is then expected to finish
        // and open My Dashes, as the next two lines check.
        shadowOf(login).receiveResult(signUpIntent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        next(login, DashesActivity.class);

        // Signing in with pw1 confirms the account was stored with the password that was typed.
        signIn("bea@example.com", "pw1");
    }

    @Test
    public void differentPasswordsRegisterNobody() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SignUpActivity signUp = fillSignUp(login, "pw1", "pw2");

        waitFor(() -> signUp.getString(R.string.text_confirm_password_mismatch)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Settling after the toast gives any request that might still be sent time to reach the
        // ApiStub before asserting that no user exists.
        settle();
        assertFalse(signUp.isFinishing());
        assertNull(api.user("bea@example.com"));
    }

    private ForgotPasswordActivity forgotPassword(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickText(login, R.string.button_forgot_password);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        // the user taps the field (Robolectric keeps the focused view in its shadow)
        shadowOf(forgot).setCurrentFocus(forgot.findViewById(R.id.edit_email));
        type(forgot, R.id.edit_email, email);
        clickText(forgot, R.string.button_continue);
        return forgot;
    }

    @Test
    public void forgotPasswordSendsTheRequest() {
        api.addUser("ann@example.com", "secret", "Ann");
        ForgotPasswordActivity forgot = forgotPassword("ann@example.com");

        waitFor(forgot::isFinishing);
        assertEquals(forgot.getString(R.string.text_email_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, api.forgotPasswordRequests().size());
        assertEquals("ann@example.com", api.forgotPasswordRequests().get(0).email());
    }

    @Test
    public void forgotPasswordWithAnInvalidEmailSendsNothing() {
        ForgotPasswordActivity forgot = forgotPassword("not-an-email");
        // Settling first means the empty forgotPasswordRequests is checked after any pending work
        // has run, not before a request could arrive.
        settle();

        assertEquals(forgot.getString(R.string.text_valid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
        assertTrue(api.forgotPasswordRequests().isEmpty());
    }
}
