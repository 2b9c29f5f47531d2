/*
 * Robolectric tests of the dash details screen. Each test seeds a user, a dash and its items
 * through api, signs in, and opens the first row of My Dashes. It then checks the ViewPager of
 * items and the thumbnail strip under it, the like, dislike and flag controls, and the photo zoom
 * and video screens that tapping an item starts. openFirstDash must run after seeding, because it
 * taps the list's first row, and it stores the activity and pager in fields that page and the
 * tests then read. Checks whose result arrives later poll with waitFor instead of asserting at
 * once.
 */
package com.velvidor.android.ui.dashitems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.ui.dashlist.DashesActivity;
import com.velvidor.android.util.Prefs;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DashDetailsTest extends AppTest {

    private DashesActivity dashes;
    private ViewPager pager;
    /**
     * Ids returned by api for the seeded user and dash, compared later against what the app
     * records and stores.
     */
    private int ann, trip;

    /** Ann's dash "Trip" with a text, a photo (5x3 PNG) and a video, oldest first. */
    private void seedTrip() throws Exception {
        ann = api.addUser("ann@example.com", "secret", "Ann");
        trip = api.addDash(ann, "Trip", false, false);
        api.addTextItem(trip, ann, "hello");
        // The width of 5 pixels is what later checks use to tell the loaded bitmap from a
        // placeholder.
        api.addImageItem(trip, ann, "beach", png(5, 3));
        api.addVideoItem(trip, ann, "waves", new byte[] {1, 2, 3});
    }

    /** Signs in and taps the first row of My Dashes. */
    private void openFirstDash(String email) {
        dashes = signIn(email, "secret");
        ListView list = (ListView) dashes.findViewById(android.R.id.list);
        // The list fills after sign-in, and the tap needs a row to exist, so it waits for the
        // first child.
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The pager appears only once the details replace the list, and its adapter may be set
        // later, so both are polled before the field is read.
        waitFor(() -> dashes.findViewById(R.id.pager_dash_items) != null
                && ((ViewPager) dashes.findViewById(R.id.pager_dash_items)).getAdapter() != null);
        pager = (ViewPager) dashes.findViewById(R.id.pager_dash_items);
        settle();
    }

    /**
     * Returns the root view of the fragment the adapter gives for position; that view is null if
     * the fragment has not yet been created with a view.
     */
    private View page(int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void detailsShowTheItemsInOrderWithTheFilmStripAndRecordTheView() throws Exception {
        seedTrip();
        openFirstDash("ann@example.com");

        assertEquals("Trip", text(dashes.getWindow().getDecorView(), R.id.dash_text));
        assertTrue(dashes.findViewById(R.id.button_settings).isShown());
        // Three pages in the order the items were added: text, photo, video.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("hello", text(page(0), R.id.text_dashitem_text));
        assertEquals("beach", text(page(1), R.id.text_description));
        // The photo loads after the page is built, so the check waits until a bitmap replaces what
        // the view showed first.
        waitFor(() -> image(page(1), R.id.img_dashitem_image) instanceof BitmapDrawable);
        assertEquals("waves", text(page(2), R.id.text_description));
        // A video page shows a fixed placeholder resource rather than a frame of the video.
        assertEquals(R.drawable.img_video_placeholder,
                shadowOf(image(page(2), R.id.img_dashitem_image)).getCreatedFromResId());
        assertFalse(dashes.findViewById(android.R.id.empty).isShown());
        // Opening the details records exactly one view, tied to this dash and to Ann as viewer.
        assertEquals(1, api.views().size());
        assertEquals(trip, api.views().get(0).dashId());
        assertEquals(ann, api.views().get(0).personaId());

        // The page indicator's first child holds one thumbnail per item, so its count matches the
        // three pages.
        ViewGroup strip = (ViewGroup) ((ViewGroup) dashes.findViewById(R.id.page_indicator)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        // framedThumbnail returns an index only when exactly one thumbnail is framed, so 0 here
        // also proves that no other thumbnail kept a frame.
        strip.getChildAt(0).performClick();
        settle();
        assertEquals(0, framedThumbnail(strip));
        // Tapping the last thumbnail both moves the pager to page 2 and moves the frame there.
        strip.getChildAt(2).performClick();
        settle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, framedThumbnail(strip));
    }

    @Test
    public void aDashWithoutItemsShowsTheEmptyText() {
        ann = api.addUser("ann@example.com", "secret", "Ann");
        api.addDash(ann, "Empty", false, false);
        openFirstDash("ann@example.com");

        assertEquals(0, pager.getAdapter().getCount());
        assertTrue(dashes.findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void likeDislikeAndFlagChangeTheIconsAndCounts() throws Exception {
        seedTrip();
        openFirstDash("ann@example.com");
        // Page 0 is the text item; its icons and counts are checked together with api's record of
        // the first item.
        View item = page(0);

        // The like, dislike and flag controls are shown only after the icon row is tapped.
        item.findViewById(R.id.layout_icons).performClick();
        assertTrue(item.findViewById(R.id.check_like).isShown());
        item.findViewById(R.id.check_like).performClick();
        // The count text changes only after the call completes, so it is polled; api then confirms
        // the like was stored.
        waitFor(() -> "1".equals(text(item, R.id.text_likes_count)));
        assertEquals(R.drawable.img_icon_like_red_small, shadowOf(image(item, R.id.img_liked)).getCreatedFromResId());
        assertEquals(1, api.items(trip).get(0).likeCount());
        // A second tap on like takes it back, so the count returns to 0 and the icon to the black
        // resource.
        item.findViewById(R.id.check_like).performClick();
        waitFor(() -> "0".equals(text(item, R.id.text_likes_count)));
        assertEquals(R.drawable.img_icon_like_black_small, shadowOf(image(item, R.id.img_liked)).getCreatedFromResId());
        item.findViewById(R.id.check_dislike).performClick();
        waitFor(() -> "1".equals(text(item, R.id.text_dislikes_count)));
        assertEquals(R.drawable.img_icon_dislike_red_small, shadowOf(image(item, R.id.img_disliked)).getCreatedFromResId());

        // Flagging asks first: the negative button leaves the flagged count at 0, and only the
        // positive button flags the item.
        item.findViewById(R.id.check_flag).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, api.items(trip).get(0).flaggedCount());
        item.findViewById(R.id.check_flag).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(image(item, R.id.img_flagged)).getCreatedFromResId() == R.drawable.img_icon_flag_red_small);
        assertEquals(1, api.items(trip).get(0).flaggedCount());

        // a refused call (here a token the server no longer knows) leaves the count as it was
        Prefs.setString(app, "com.velvidor.android.ACCESS_TOKEN", "expired");
        item.findViewById(R.id.check_like).performClick();
        // The refusal surfaces as the generic error toast.
        waitFor(() -> app.getString(R.string.error_unknown).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", text(item, R.id.text_likes_count));
    }

    @Test
    public void tappingAPhotoZoomsItsOriginalAndTappingAVideoPlaysIt() throws Exception {
        seedTrip();
        openFirstDash("ann@example.com");

        // Tapping the photo starts the zoom screen with the URL of the item's original, which is
        // its stored url plus /original.
        page(1).findViewById(R.id.img_dashitem_image).performClick();
        Intent zoomIntent = shadowOf(dashes).getNextStartedActivity();
        assertEquals(api.items(trip).get(1).url() + "/original", zoomIntent.getStringExtra("com.velvidor.android.IMAGE_URL"));
        // Robolectric records started activities instead of launching them, so the zoom screen is
        // built from the captured intent to check what it loads.
        ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, zoomIntent).setup().get();
        // the original (5 pixels wide) replaces the placeholder once it is loaded
        waitFor(() -> ((BitmapDrawable) image(zoom.getWindow().getDecorView(), R.id.image_zoom)).getBitmap().getWidth() == 5);

        page(2).findViewById(R.id.img_dashitem_image).performClick();
        VideoPlayActivity play = next(dashes, VideoPlayActivity.class);
        VideoView video = (VideoView) play.findViewById(R.id.videoPlayView);
        // The video path is set some time after the screen opens, so it is polled before being
        // read.
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        String path = shadowOf(video).getVideoPath();
        // The path is the item's url with a k query parameter, and fetching it over HTTP returns
        // the three bytes stored for the video.
        assertTrue(path.startsWith(api.items(trip).get(2).url() + "?k="));
        assertArrayEquals(new byte[] {1, 2, 3},
                EntityUtils.toByteArray(new DefaultHttpClient().execute(new HttpGet(path)).getEntity()));

        // a video kept on another host opens in whatever app views it
        ContentValues elsewhere = new ContentValues();
        elsewhere.put("url", "https://videos.example.org/waves.mp4");
        // Rewriting the stored url through the content provider, matched on dash_item_id, makes
        // the video item point at another host.
        app.getContentResolver().update(VelviDorContract.MyDashesItems.CONTENT_URI, elsewhere, "dash_item_id=?",
                new String[] {String.valueOf(api.items(trip).get(2).id())});
        settle();
        page(2).findViewById(R.id.img_dashitem_image).performClick();
        Intent view = shadowOf(dashes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://videos.example.org/waves.mp4", view.getDataString());
        // A null component means the intent is implicit, so any installed app that handles
        // ACTION_VIEW for that URL can open it.
        assertNull(view.getComponent());
    }

    /**
     * Returns the index of the only thumbnail whose background was created from white_frame, -1
     * when none is, and -2 when more than one is; with frames on 0 and 2, i=0 sets 0 and i=2 turns
     * it into -2.
     */
    private static int framedThumbnail(ViewGroup strip) {
        int framed = -1;
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (shadowOf(strip.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.white_frame) {
                framed = framed == -1 ? i : -2;
            }
        }
        return framed;
    }

    /**
     * Reads the text of the TextView with this id under root; it fails with a cast or null error
     * if the id is absent or is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable that the ImageView under root currently shows, which callers compare by
     * type or by the resource it was created from.
     */
    private static android.graphics.drawable.Drawable image(View root, int id) {
        return ((ImageView) root.findViewById(id)).getDrawable();
    }
}
