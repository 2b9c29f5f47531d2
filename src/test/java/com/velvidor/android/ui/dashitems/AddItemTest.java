/*
 * Tests adding items to a dash through the add screen. The items are text, a photo from the camera
 * or the library (optionally run through a filter editor), and a video from the library or the
 * camera. Each test signs in and opens the add screen, either from the dash details or while
 * creating a new dash. It drives the child activities by reading the intents they start and
 * feeding results back. It then checks what the fake API stored and what the details pager shows.
 * A nested content provider answers library picks with a file path, and helpers write JPEG files
 * of known width so each preview can be recognised by its size.
 */
package com.velvidor.android.ui.dashitems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.aviary.android.feather.FeatherActivity;
import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;
import com.velvidor.android.ui.dashlist.DashesCursorAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiStub;

public class AddItemTest extends AppTest {

    private int ann;
    private int dashId;

    @Before
    public void seed() {
        Robolectric.setupContentProvider(MediaLibrary.class, "media.test");
        ann = api.addUser("ann@example.com", "secret", "Ann");
        dashId = api.addDash(ann, "Trip", false, false);
    }

    @Test
    public void textAddedFromDashDetailsIsShown() {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        AddDashActivity add = openAddScreen(dashes, "Trip");
        // For the owner every add button is enabled, contributors included.
        for (int id : new int[] {R.id.button_photos, R.id.button_videos, R.id.button_text, R.id.button_contributors}) {
            assertTrue(add.findViewById(id).isEnabled()); // the owner's
        }

        addText(add, "Hello there");
        // The item is checked in the fake API and the pager only after the add screen's result has
        // been passed back to the dashes activity.
        returnResult(add, dashes);

        assertEquals("Hello there", api.items(dashId).get(0).text());
        ViewPager pager = shownItems(dashes, 1);
        waitFor(() -> pager.findViewById(R.id.text_dashitem_text) != null);
        assertEquals("Hello there", ((TextView) pager.findViewById(R.id.text_dashitem_text)).getText().toString());
    }

    @Test
    public void textWhileCreatingADashCreatesTheDashFirst() {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        // Starting from the dash list rather than from dash details means no dash exists yet when
        // the text is added.
        clickText(dashes, R.string.button_add);
        AddDashActivity add = next(dashes, AddDashActivity.class);
        type(add, R.id.edit_dash_name, "Picnic");
        click(add, R.id.toggle_can_share);

        addText(add, "Bring bread");
        returnResult(add, dashes);

        ApiStub.DashInfo picnic = api.dash("Picnic");
        assertEquals(ann, picnic.ownerPersonaId());
        // The 0x110000 mask keeps two bits. A result of 0x10000 means the lower bit is set and
        // 0x100000 is clear.
        assertEquals(0x10000, picnic.privacyFlags() & 0x110000); // the toggles as set
        assertEquals("Bring bread", api.items(picnic.id()).get(0).text());
        shownItems(dashes, 1);
        assertEquals("Picnic", ((TextView) dashes.findViewById(R.id.dash_text)).getText().toString());
    }

    @Test
    public void photoFromTheCameraIsUploadedAndShown() throws IOException {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        AddDashActivity add = openAddScreen(dashes, "Trip");

        clickText(add, R.string.button_photos);
        // Choosing the new-photo entry starts a camera intent, which the test reads instead of
        // running a camera.
        choose(R.string.text_take_new_photo);
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the file named by EXTRA_OUTPUT, so the test puts a 40 by 30 JPEG
        // there and then sends RESULT_OK with no data intent.
        File shot = image(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 30);
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);

        AddPhotoActivity photo = next(add, AddPhotoActivity.class);
        // The preview loads in the background; a width of 40 identifies the camera shot.
        waitFor(() -> bitmapWidth(photo.findViewById(R.id.image_photo_preview)) == 40);
        type(photo, R.id.edit_photo_description, "Beach");
        ((CheckBox) photo.findViewById(R.id.check_is_cover_photo)).setChecked(true);
        clickText(photo, R.string.button_add_item);
        // Results unwind in order: the photo screen passes to the add screen, and the add screen
        // passes to the dashes activity.
        returnResult(photo, add);
        returnResult(add, dashes);

        ApiStub.ItemInfo item = api.items(dashId).get(0);
        assertEquals("img", item.type());
        assertEquals("Beach", item.text());
        // The uploaded bytes must equal the file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), api.uploadedBytes(item.id()));
        assertEquals(Integer.valueOf(item.id()), api.dash("Trip").coverItemId());
        ViewPager pager = shownItems(dashes, 1);
        waitFor(() -> bitmapWidth(pager.findViewById(R.id.img_dashitem_image)) == 40);
        assertEquals("Beach", ((TextView) pager.findViewById(R.id.text_description)).getText().toString());
    }

    @Test
    public void photoFromTheLibraryGoesThroughTheFilter() throws IOException {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        AddDashActivity add = openAddScreen(dashes, "Trip");
        // Written under the public Pictures directory so that the library Uri built from its
        // absolute path names a real file.
        File picked = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "dog.jpg"), 24, 18);

        clickText(add, R.string.button_photos);
        choose(R.string.choose_from_library);
        pickFromLibrary(add, picked);
        AddPhotoActivity photo = next(add, AddPhotoActivity.class);
        ImageView preview = (ImageView) photo.findViewById(R.id.image_photo_preview);
        waitFor(() -> bitmapWidth(preview) == 24);
        // Kept so the preview after filtering can be compared with it.
        Bitmap loaded = ((BitmapDrawable) preview.getDrawable()).getBitmap();

        clickText(photo, R.string.button_filter);
        // The filter editor's result is handed back at once, without running the editor.
        returnResult(next(photo, FeatherActivity.class), photo);
        // the preview shows the bitmap read from the Uri the editor returned
        Bitmap filtered = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // A different Bitmap object proves the preview was reloaded. Robolectric's bitmap
        // description shows it was decoded from the picked file's Uri.
        assertTrue(filtered != loaded);
        assertEquals("Bitmap for " + Uri.fromFile(picked), shadowOf(filtered).getDescription());
        clickText(photo, R.string.button_add_item);
        returnResult(photo, add);
        returnResult(add, dashes);

        ApiStub.ItemInfo item = api.items(dashId).get(0);
        assertEquals("img", item.type());
        // The upload still carries the picked file's bytes. With the cover box unchecked, the dash
        // has no cover item.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), api.uploadedBytes(item.id()));
        assertNull(api.dash("Trip").coverItemId());
        shownItems(dashes, 1);
    }

    @Test
    public void photoFromALibraryWithoutFilePathsOpensTheAddPhotoScreen() {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        AddDashActivity add = openAddScreen(dashes, "Trip");
        // a cloud library: its rows name the photo but give no file path
        Uri cloud = Uri.parse("content://photos.test/7");
        // The content resolver's shadow answers queries on this Uri with a row that has a display
        // name but no DATA column.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DISPLAY_NAME));
        row.setResults(new Object[][] {{"dog.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(cloud, row);

        clickText(add, R.string.button_photos);
        choose(R.string.choose_from_library);
        Intent pick = shadowOf(add).getNextStartedActivity();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(cloud));
        AddPhotoActivity photo = next(add, AddPhotoActivity.class);
        // Even with no file path, the photo screen opens and tags its preview with the content Uri
        // itself.
        assertEquals(cloud.toString(), photo.findViewById(R.id.image_photo_preview).getTag());
    }

    @Test
    public void videoFromTheLibraryOrTheCameraIsUploadedAndShown() throws IOException {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        // The clip needs no real video content, because only its bytes are compared after upload.
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), "not really a movie".getBytes());

        AddDashActivity add = openAddScreen(dashes, "Trip");
        clickText(add, R.string.button_videos);
        choose(R.string.choose_from_library);
        pickFromLibrary(add, clip);
        // Videos use the same AddPhotoActivity. For a video it shows the video header and hides
        // the filter button and the cover box.
        AddPhotoActivity video = next(add, AddPhotoActivity.class);
        assertEquals(video.getString(R.string.text_add_new_video),
                ((TextView) video.findViewById(R.id.text_header)).getText().toString());
        assertFalse(video.findViewById(R.id.addfilter).isShown());
        assertFalse(video.findViewById(R.id.check_is_cover_photo).isShown());
        type(video, R.id.edit_photo_description, "Waves");
        clickText(video, R.string.button_add_item);
        returnResult(video, add);
        returnResult(add, dashes);

        ApiStub.ItemInfo item = api.items(dashId).get(0);
        assertEquals("vid", item.type());
        assertEquals("Waves", item.text());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), api.uploadedBytes(item.id()));
        ViewPager pager = shownItems(dashes, 1);
        waitFor(() -> pager.findViewById(R.id.text_description) != null);
        assertEquals("Waves", ((TextView) pager.findViewById(R.id.text_description)).getText().toString());

        // the camera answers with the recorded video's media store entry
        add = openAddScreen(dashes, "Trip");
        // The second add goes through the camera entry instead of the library, reusing the same
        // clip.
        clickText(add, R.string.button_videos);
        choose(R.string.text_take_video);
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // Unlike the photo camera, the video result carries the media store Uri in its data, here
        // built by libraryUri from the clip.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(libraryUri(clip)));
        video = next(add, AddPhotoActivity.class);
        clickText(video, R.string.button_add_item);
        returnResult(video, add);
        returnResult(add, dashes);
        // The second item follows the first, at index 1.
        assertEquals("vid", api.items(dashId).get(1).type());
    }

    @Test
    public void aRefusedOrFailedAddClosesTheAddScreenWithoutAResult() throws IOException {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        AddDashActivity add = openAddScreen(dashes, "Trip");
        addText(add, ""); // the stand-in refuses a text item without text
        returnResult(add, dashes);
        // A refused add ends the add screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());

        add = openAddScreen(dashes, "Trip");
        File gone = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "gone.jpg"), 8, 8);
        clickText(add, R.string.button_photos);
        choose(R.string.choose_from_library);
        pickFromLibrary(add, gone);
        AddPhotoActivity photo = next(add, AddPhotoActivity.class);
        // The file existed when it was picked, so the photo screen opened normally; the failure
        // comes only at upload.
        assertTrue(gone.delete()); // the upload cannot read the file
        clickText(photo, R.string.button_add_item);
        returnResult(photo, add);
        returnResult(add, dashes);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());

        // Neither attempt stored an item, and the pager shows none.
        assertTrue(api.items(dashId).isEmpty());
        shownItems(dashes, 0);
    }

    @Test
    public void addButtonsFollowParticipationAndPrivacyFlags() {
        // The second user contributes to two dashes owned by the first. The two dashes differ only
        // in the third argument to addDash.
        int bob = api.addUser("bob@example.com", "secret", "Bob");
        api.addContributor(api.addDash(ann, "Closed", false, false), bob);
        api.addContributor(api.addDash(ann, "Open", true, false), bob);
        DashesActivity dashes = signIn("bob@example.com", "secret");

        // On the dash created with true, a contributor may add photos, videos and text but may not
        // manage contributors.
        AddDashActivity add = openAddScreen(dashes, "Open");
        assertTrue(add.findViewById(R.id.button_photos).isEnabled());
        assertTrue(add.findViewById(R.id.button_videos).isEnabled());
        assertTrue(add.findViewById(R.id.button_text).isEnabled());
        assertFalse(add.findViewById(R.id.button_contributors).isEnabled());

        // Goes back to the dash list so that openAddScreen can find the other dash by name.
        click(dashes, R.id.button_my_dashes);
        settle();
        add = openAddScreen(dashes, "Closed");
        // On the dash created with false, every add button is disabled, contributors included.
        for (int id : new int[] {R.id.button_photos, R.id.button_videos, R.id.button_text, R.id.button_contributors}) {
            assertFalse(add.findViewById(id).isEnabled());
        }
    }

    /** Opens the "+" screen from the details of the dash with that name (from those shown, if shown). */
    private AddDashActivity openAddScreen(DashesActivity dashes, String dashName) {
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        // When no list view is on screen, the row click is skipped and the add button of the
        // current screen is pressed directly.
        if (list != null) {
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            int position = 0;
            // Walks the cursor rows until the name matches. The loop has no other bound, so the
            // named dash must be among the rows.
            while (!((Cursor) list.getAdapter().getItem(position)).getString(DashesCursorAdapter.DashesQuery.DASH_NAME)
                    .equals(dashName)) {
                position++;
            }
            shadowOf(list).performItemClick(position);
            settle();
        }
        clickText(dashes, R.string.button_add);
        return next(dashes, AddDashActivity.class);
    }

    private void addText(AddDashActivity add, String words) {
        clickText(add, R.string.button_text);
        AddTextActivity text = next(add, AddTextActivity.class);
        // Robolectric's getCurrentFocus answers only what the test sets: the field the user typed in
        shadowOf(text).setCurrentFocus(text.findViewById(R.id.edit_text));
        type(text, R.id.edit_text, words);
        clickText(text, R.string.button_add_item);
        returnResult(text, add);
    }

    /** The dash details now shown, once their pager holds count items. */
    private ViewPager shownItems(DashesActivity dashes, int count) {
        ViewPager pager = (ViewPager) dashes.findViewById(R.id.pager_dash_items);
        // Waits until the pager's adapter reports exactly count items; a count of 0 checks an
        // empty dash.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == count);
        return pager;
    }
    @Test
    public void aPhotoPickedAgainIsPreviewedFromMemory() throws IOException {
        DashesActivity dashes = signIn("ann@example.com", "secret");
        AddDashActivity add = openAddScreen(dashes, "Trip");
        File picked = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "cat.jpg"), 40, 30);
        clickText(add, R.string.button_photos);
        choose(R.string.choose_from_library);
        pickFromLibrary(add, picked);
        AddPhotoActivity photo = next(add, AddPhotoActivity.class);
        waitFor(() -> bitmapWidth(photo.findViewById(R.id.image_photo_preview)) == 40);
        Bitmap first = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.image_photo_preview)).getDrawable()).getBitmap();
        // Backing out drops the first pick without adding an item, and that result still has to
        // reach the add screen.
        photo.onBackPressed();
        returnResult(photo, add);

        clickText(add, R.string.button_photos);
        choose(R.string.choose_from_library);
        pickFromLibrary(add, picked);
        AddPhotoActivity again = next(add, AddPhotoActivity.class);

        waitFor(() -> bitmapWidth(again.findViewById(R.id.image_photo_preview)) == 40);
        // The second preview holds the very same Bitmap instance, so it was not decoded afresh
        // from the file.
        assertSame(first, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.image_photo_preview)).getDrawable()).getBitmap());
    }

    private static void choose(int itemText) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Matches the dialog items against the resource text and clicks by index. A text that is
        // not listed gives index -1.
        int index = Arrays.asList(items).indexOf(dialog.getContext().getText(itemText));
        shadowOf(dialog).clickOnItem(index);
    }

    /** The device's library answers the pick with the file's media store entry. */
    private static void pickFromLibrary(Activity activity, File file) {
        // The next started activity must be a pick. It is answered with the nested provider's Uri
        // for the file.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(libraryUri(file)));
    }

    private static Uri libraryUri(File file) {
        // The absolute path begins with a slash, so Uri.getPath in the provider's query returns
        // that same path.
        return Uri.parse("content://media.test" + file.getAbsolutePath());
    }

    private static File image(File file, int width, int height) throws IOException {
        // Creates parent directories, then writes a blank width by height bitmap as a JPEG at
        // quality 90. Previews are later told apart by this width.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int bitmapWidth(View view) {
        Object drawable = ((ImageView) view).getDrawable();
        // Gives -1 when the view holds no bitmap drawable or its bitmap is null, so a waitFor on a
        // width simply keeps polling.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }


    /** The device's media store: content://media.test/{file path} gives that path in its DATA column. */
    public static class MediaLibrary extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations return null or 0 and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
