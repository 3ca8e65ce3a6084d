/*
 * Checks OriginalPhotoActivity's full-size viewer for three kinds of intent, using a Photos helper
 * that signs in a new user and uploads images to the local server. Type 3 takes a list of photos
 * and pages through them with an "i / n" counter, offering delete and avatar actions only on the
 * user's own photos. Types 1 and 2 take one url and show a single page with no actions, and only
 * type 1 answers a long press with a save menu. The FileProvider's static cache is cleared before
 * and after each test so that no test sees another test's folders.
 */
package com.lanroza.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserPhoto;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import localserver.Account;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Courses.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OriginalPhotoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Photos photos;

    @Before
    public void signedIn() {
        // Creates and signs in a new user for each test; the phone number is the key the server
        // registers.
        photos = new Photos(server, "13800000142");
        Photos.freshFileProvider();
    }

    @After
    public void forgetThisTestsFolders() {
        // Clears the cache again after the test so that the next test's first FileProvider call
        // rebuilds it.
        Photos.freshFileProvider();
    }

    /** The page of this index once the pager has laid it out (type 3 pages by their "i / n" counter). */
    static View page(OriginalPhotoActivity viewer, int index) {
        ViewGroup pager = viewer.findViewById(R.id.original_photo_gallery);
        // The pager adds its pages after setup, so the search waits until there is at least one
        // child.
        waitFor(() -> pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            String counter = ((TextView) p.findViewById(R.id.original_photo_page_counter)).getText().toString();
            // For index 1 it looks for the prefix "2 /". An empty counter, as on single-image
            // types, matches the first child it meets.
            if (counter.isEmpty() || counter.startsWith((index + 1) + " /")) return p;
        }
        throw new AssertionError("no page " + index);
    }

    private static boolean loaded(View page) {
        return page.findViewById(R.id.original_photo).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(View page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private OriginalPhotoActivity open(int type, String url, ArrayList<UserPhoto> content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OriginalPhotoActivity.class).putExtra("type", type);
        if (url != null) intent.putExtra("url", url);
        // Type 3 needs a list of photos; position 0 makes the viewer start on the first photo.
        if (content != null) intent.putParcelableArrayListExtra("content", content).putExtra("position", 0);
        return Robolectric.buildActivity(OriginalPhotoActivity.class, intent).setup().get();
    }

    private ArrayList<UserPhoto> ownAndOthers() throws Exception {
        Account other = server.server.state.addUser();
        ArrayList<UserPhoto> list = new ArrayList<>();
        // List order is fixed: the signed-in user's 81x61 upload first, then another user's 82x62
        // upload made with that user's own token.
        list.add(photos.upload(81, 61).data);
        list.add(photos.upload(other, server.server.state.issueToken(other), 82, 62).data);
        return list;
    }

    @Test
    public void theUsersPhotosSwipeAndOnlyOwnOnesOfferDeleteAndAvatar() throws Exception {
        OriginalPhotoActivity viewer = open(3, null, ownAndOthers());
        View own = page(viewer, 0);
        assertEquals("1 / 2", ((TextView) own.findViewById(R.id.original_photo_page_counter)).getText().toString());
        waitFor(() -> loaded(own));
        assertTrue(shown(own, R.id.original_photo_delete) && shown(own, R.id.original_photo_share));

        ((ViewPager) viewer.findViewById(R.id.original_photo_gallery)).setCurrentItem(1);
        View others = page(viewer, 1);
        waitFor(() -> loaded(others));
        // On the other user's photo both action buttons are hidden; they are still clicked below
        // to prove that no handler deletes the photo, closes the screen or changes the avatar.
        assertFalse(shown(others, R.id.original_photo_delete) || shown(others, R.id.original_photo_share));
        List<Intent> deletes = Accounts.listen("com.ralvelin.lanroza.DELETE_USER_PHOTO");
        others.findViewById(R.id.original_photo_delete).performClick();
        others.findViewById(R.id.original_photo_share).performClick();
        assertTrue(deletes.isEmpty());
        assertFalse(viewer.isFinishing());
        // The signed-in account's avatar stays the empty value it had before the clicks.
        assertEquals("", photos.account.avatar);
    }

    @Test
    public void aChatImageAndATeacherAvatarShowAloneWithNoActions() throws Exception {
        // Runs type 2 before type 1 because getLatestDialog keeps the last dialog made in the
        // test; had type 1 run first, its dialog would still be reported during the type 2 pass.
        for (int type = 2; type >= 1; type--) {
            OriginalPhotoActivity viewer = open(type, photos.upload(83, 63).data.photo, null);
            View only = page(viewer, 0);
            waitFor(() -> loaded(only));
            // A single url gives exactly one pager child.
            assertEquals(1, ((ViewGroup) viewer.findViewById(R.id.original_photo_gallery)).getChildCount());
            assertFalse(shown(only, R.id.original_photo_page_counter) || shown(only, R.id.original_photo_delete)
                    || shown(only, R.id.original_photo_share) || shown(only, R.id.original_photo_return_btn));
            // Only a chat image offers saving on a long press.
            only.findViewById(R.id.original_photo).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type == 1, ShadowDialog.getLatestDialog() != null);
        }
    }

    @Test
    public void aChatImageIsSavedToTheAlbumOnALongPress() throws Exception {
        String url = photos.upload(84, 64).data.photo;
        OriginalPhotoActivity viewer = open(1, url, null);
        View only = page(viewer, 0);
        waitFor(() -> loaded(only));
        only.findViewById(R.id.original_photo).performLongClick();
        // Waits for the menu dialog to exist and be showing, since it appears after the long press
        // has been handled.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(Screens.findText(viewer.getString(R.string.save_title)));
        // The menu's items are the first ListView found in the dialog's view tree, and the first
        // item is clicked.
        ListView items = (ListView) find(menu.getWindow().getDecorView());
        items.performItemClick(null, 0, 0);

        // The saved file is named after the url's last path segment, so a url ending in "/a.jpg"
        // is expected as "a.jpg" in external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
        // Waits both for bytes on disk and for the menu to close, so the save has finished before
        // the broadcasts are read.
        waitFor(() -> saved.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        // The first broadcast the app sent asks the media scanner to index the saved file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    private static View find(View view) {
        // Depth-first search that returns the first ListView found, checking a view itself before
        // its children.
        if (view instanceof ListView) return view;
        // The loop runs only while the view is a ViewGroup, so a leaf view ends the search with
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aUserSetsTheirOwnPhotoAsAvatar() throws Exception {
        OriginalPhotoActivity viewer = open(3, null, ownAndOthers());
        View own = page(viewer, 0);
        waitFor(() -> loaded(own));
        // No crop app on this device: the image is used as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        own.findViewById(R.id.original_photo_share).performClick();

        // The server account's avatar first becomes a url on the local server, and the session's
        // avatar then has to match it.
        waitFor(() -> photos.account.avatar.startsWith("http://127.0.0.1:"));
        waitFor(() -> photos.account.avatar.equals(User.getCurrentUser().getAvatar()));
        waitFor(() -> Screens.findText(viewer.getString(R.string.upload_avatar_success)) != null);
        // The downloaded temporary avatar file is deleted once the upload has succeeded.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download_avatar_tmp.jpg").exists());
        // No activity was started, so no crop screen was ever opened.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }
}
