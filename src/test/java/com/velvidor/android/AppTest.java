package com.velvidor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.android.ui.auth.LoginActivity;
import com.velvidor.android.ui.dashlist.DashesActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import apistub.ApiStub;

/**
 * The app's host for the tests: the API stand-in running with fresh state, the services the app
 * starts run as Android would run them, and the main looper turned until the app settles.
 */
@RunWith(HostRunner.class)
@Config(shadows = ShadowPostingResultReceiver.class)
public abstract class AppTest {

    protected ApiStub api;
    protected Application app;

    @Before
    public void startApi() {
        api = ApiStub.start();
        api.reset();
        app = RuntimeEnvironment.getApplication();
        // a fresh app start: no image loader (and its disk cache) kept from an earlier test's app
        ReflectionHelpers.setStaticField(AuthorizedImageLoader.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ImageLoader.class, "sInstance", null);
    }

    /** Runs started services and the main looper until done holds; fails after ten seconds. */
    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("the app did not get there in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's pending work finish: requests, loaders and tasks started so far. */
    protected void settle() {
        long quietSince = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - quietSince > 300);
    }

    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Hands the finished child's result to its caller, which Android pauses and then resumes. */
    protected void returnResult(Activity child, Activity caller) {
        waitFor(child::isFinishing);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        instrumentation.callActivityOnResume(caller);
        settle();
    }

    /** A black PNG of the given size, as a user's photo. */
    protected static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The resource id of the drawable that the ImageView with that id (under root) shows. */
    protected static int drawableOf(View root, int imageViewId) {
        return shadowOf(((ImageView) root.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    protected static void type(Activity activity, int editId, String text) {
        ((EditText) activity.findViewById(editId)).setText(text);
    }

    protected static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
    }

    /** Clicks the view that shows the given string, as a user who reads the screen would. */
    protected static void clickText(Activity activity, int stringId) {
        View view = findText(activity.getWindow().getDecorView(), activity.getString(stringId));
        if (view == null) {
            fail("no view shows \"" + activity.getString(stringId) + "\"");
        }
        view.performClick();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen My Dashes shows now: the fragment in its window. */
    protected static Fragment current(DashesActivity dashes) {
        return dashes.getSupportFragmentManager().findFragmentById(R.id.fragment_dash_window);
    }

    /** From My Dashes: the Contacts tab, then the title bar's add button. */
    protected void openAddContacts(DashesActivity dashes) {
        click(dashes, R.id.button_people);
        settle();
        click(dashes, R.id.button_add_contacts);
        settle();
    }

    /** Signs in from the launcher, as a user does, and returns My Dashes. */
    protected DashesActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_email, email);
        type(login, R.id.edit_password, password);
        clickText(login, R.string.button_login);
        waitFor(login::isFinishing);
        DashesActivity dashes = next(login, DashesActivity.class);
        settle();
        return dashes;
    }
}
