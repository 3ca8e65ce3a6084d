/*
 * Exercises the user's photo wall against the local test server. The tests cover what it lists,
 * uploads through the photo picker, the twelve-photo limit, failed uploads and deletion from the
 * full-size viewer. Uploads start when the wall resumes: they come either from the picker flow or
 * from paths put straight into AppConfig2.pendingPaths while the wall is paused. Each test polls
 * with waitFor, because the wall loads and sends on other threads and then redraws its
 * RecyclerView. The field holding the Photos helper is set up before every test.
 */
package com.lanroza.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.UserPhoto;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import cn.zalnera.AppConfig2;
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
public class UserPhotoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Photos photos;

    @Before
    public void signedIn() {
        // Signs in a fresh account by phone number. Its uploads and stored photo ids are what
        // every test below checks against.
        photos = new Photos(server, "13800000141");
    }

    private static RecyclerView grid(UserPhotoActivity wall) {
        return (RecyclerView) wall.findViewById(R.id.recyclerview);
    }

    /**
     * The upload progress popup is taken to be open exactly while its message view can be found in
     * some window.
     */
    private static boolean popupShown() {
        return Screens.findById(R.id.message) != null;
    }

    @Test
    public void theWallFromProfileEditShowsTheUsersOwnPhotos() throws Exception {
        // The first number given to upload is the one Photos.shows later looks for in an image
        // view.
        photos.upload(61, 41);
        photos.upload(62, 42);
        Account other = server.server.state.addUser();
        // A photo owned by another account, uploaded with that account's own token. The wall must
        // leave it out.
        photos.upload(other, server.server.state.issueToken(other), 63, 43);

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.photo_tv).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        UserPhotoActivity wall = Robolectric.buildActivity(UserPhotoActivity.class, next).setup().get();
        assertTrue(Screens.allTexts().containsAll(Arrays.asList(wall.getString(R.string.user_photo), wall.getString(R.string.user_photo_hint))));

        // Two cells, not three, shows that the other account's photo is not listed.
        waitFor(() -> grid(wall).getChildCount() == 2);
        ImageView first = grid(wall).getChildAt(0).findViewById(R.id.image_view);
        ImageView second = grid(wall).getChildAt(1).findViewById(R.id.image_view);
        waitFor(() -> Photos.shows(first, 61) && Photos.shows(second, 62));
        assertEquals(String.valueOf(photos.account.id), wall.photos.get(1).uid);
    }

    @Test
    public void pickedPhotosAreUploadedToTheWallWithProgress() throws Exception {
        // Two picker files go into the media store, and one photo is already on the wall before
        // the picker opens.
        File a = Photos.jpeg("a.jpg", 64, 44), b = Photos.jpeg("b.jpg", 65, 45);
        Photos.mediaStore(a, b);
        photos.upload(60, 40);
        ActivityController<UserPhotoActivity> controller = Robolectric.buildActivity(UserPhotoActivity.class).setup();
        UserPhotoActivity wall = controller.get();
        waitFor(() -> grid(wall).getChildCount() == 1);

        // Not granted: the app asks; granted: the picker opens for the 11 photos left.
        wall.findViewById(R.id.action).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(wall).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(wall).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with request code 2. That is the call after which the
        // wall opens the picker, as the intent checked next shows.
        wall.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent pick = shadowOf(wall).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(2, pick.getIntExtra("type", 0));
        // The limit of twelve minus the one photo already held gives 11 slots for the picker.
        assertEquals(11, pick.getIntExtra("num", 0));
        // The wall is paused and stopped as if the picker covered it. Its later resume is what
        // starts the upload.
        controller.pause().stop();

        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
        ListView albums = picker.findViewById(R.id.album_list_list_view);
        waitFor(() -> albums.getAdapter().getCount() == 1);
        albums.performItemClick(null, 0, 0);
        GridView grid = picker.findViewById(R.id.photo_grid_view);
        // Positions 0 and 1 pick both media store files.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        picker.findViewById(R.id.right_button).performClick();
        assertTrue(picker.isFinishing());

        // Returning to the wall shows the progress popup at once, and the upload runs while it is
        // open.
        controller.restart().start().resume();
        TextView progress = (TextView) Screens.findById(R.id.message);
        assertTrue(progress.isShown());
        waitFor(() -> !popupShown());
        // The popup closes once every file is sent. Its last text reads 100% for two of two files.
        assertEquals("相片正在上传中100%...", progress.getText().toString());
        assertEquals(3, photos.storedIds().size());
        waitFor(() -> grid(wall).getChildCount() == 3);
        // The ids are compared as sets, so the check does not depend on the order the wall lists
        // them.
        assertEquals(new TreeSet<>(photos.storedIds()), new TreeSet<>(Arrays.asList(wall.photos.get(0).photo_id, wall.photos.get(1).photo_id, wall.photos.get(2).photo_id)));
    }

    @Test
    public void aFailedUploadClosesItsPopupAndNothingIsSentAgain() throws Exception {
        ActivityController<UserPhotoActivity> controller = Robolectric.buildActivity(UserPhotoActivity.class).setup();
        UserPhotoActivity wall = controller.get();
        // Back from the picker with a file that can't be sent.
        controller.pause();
        // Paths are queued while the wall is paused, just as the picker leaves them, and the
        // resume sends them. The second path names no file.
        AppConfig2.pendingPaths.addAll(Arrays.asList(Photos.jpeg("c.jpg", 66, 46).getAbsolutePath(), "/nowhere/gone.jpg"));
        controller.resume();
        TextView progress = (TextView) Screens.findById(R.id.message);
        waitFor(() -> !popupShown());
        // One of two files sent gives 50%, which is where the progress stops when the missing file
        // fails.
        assertEquals("相片正在上传中50%...", progress.getText().toString());
        assertEquals(1, photos.storedIds().size());
        // The queue is emptied even though one file failed, so a later resume has nothing to
        // resend.
        assertTrue(AppConfig2.pendingPaths.isEmpty());

        // A second pause and resume only reloads the wall: no popup, and still one stored photo.
        controller.pause().resume();
        waitFor(() -> grid(wall).getChildCount() == 1);
        assertFalse(popupShown());
        assertEquals(1, photos.storedIds().size());
    }

    @Test
    public void aUserHoldsAtMostTwelvePhotos() throws Exception {
        for (int i = 0; i < 12; i++) {
            // The first twelve uploads are each accepted with code 0. The thirteenth is refused
            // with code 3.
            assertEquals(0, photos.upload(50 + i, 40).code);
        }
        assertEquals(3, photos.upload(70, 40).code);
        UserPhotoActivity wall = Robolectric.buildActivity(UserPhotoActivity.class).setup().get();
        waitFor(() -> wall.photos.size() == 12);
        // Permission is granted up front, so tapping the action reaches the limit check instead of
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wall.findViewById(R.id.action).performClick();
        assertNotNull(Screens.findText(wall.getString(R.string.user_photo_hint_1)));
        // At the limit the wall only shows its hint and starts no picker.
        assertNull(shadowOf(wall).getNextStartedActivity());
    }

    @Test
    public void aUserDeletesTheirOwnPhotoFromTheViewer() throws Exception {
        photos.upload(61, 41);
        // The second photo's id is kept to prove afterwards that the server no longer stores it.
        String second = photos.upload(62, 42).data.photo_id;
        UserPhotoActivity wall = Robolectric.buildActivity(UserPhotoActivity.class).setup().get();
        waitFor(() -> grid(wall).getChildCount() == 2);
        // Tapping the second cell opens the viewer with the whole list and position 1 as the page
        // to show.
        grid(wall).getChildAt(1).performClick();
        Intent view = shadowOf(wall).getNextStartedActivity();
        ArrayList<UserPhoto> content = view.getParcelableArrayListExtra("content");
        assertEquals(2, content.size());
        assertEquals(1, view.getIntExtra("position", -1));
        OriginalPhotoActivity viewer = Robolectric.buildActivity(OriginalPhotoActivity.class, view).setup().get();
        View page = OriginalPhotoActivityTest.page(viewer, 1);
        // Deleting from the viewer's page 1 finishes the viewer, and the wall then reloads down to
        // one photo.
        page.findViewById(R.id.original_photo_delete).performClick();
        assertTrue(viewer.isFinishing());
        waitFor(() -> wall.photos.size() == 1);
        assertFalse(photos.storedIds().contains(second));
        assertEquals(1, photos.storedIds().size());
        waitFor(() -> grid(wall).getChildCount() == 1);
    }
}
