/*
 * Seeds the ApiStub with one demo user, starts the activity the app's package resolves for the
 * launcher intent under Robolectric, and saves a PNG of its screen. start finds the launcher
 * intent within the app's own package and builds the activity it names. It then waits through the
 * inherited settle, so pending requests and loaders finish before the picture is taken. screenshot
 * measures and lays out the decor view at a fixed 480 by 800 pixels, so the image has that size
 * whatever display Robolectric configures.
 */
package com.velvidor.android;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: "Start the app"): the API stand-in running with a demo user, the
 * launcher activity started under Robolectric, and a screenshot of its screen written to
 * target/screenshots/launcher.png. Not one of the tests: surefire runs it only when named.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        api.addUser("demo@example.com", "demo", "Demo");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("no launcher activity", info);
        // Making the intent explicit means the activity is built with the same component-bearing
        // intent Android would hand it.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        settle();

        File png = screenshot(activity, new File("target/screenshots/launcher.png"));
        System.out.println("Started " + info.activityInfo.name + "; screenshot: " + png.getAbsolutePath());
    }

    static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored; a directory that cannot be made shows up as the
        // FileOutputStream's IOException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
