/*
 * Tests for the photo picker, run over images registered in a test media store. The setup writes
 * three small images: a and b in one folder, and c in the app's external Camera folder. It also
 * names a file in a Gone folder that is never written, and registers all four in the order a,
 * gone, c, b. open() starts the picker with a type and a limit (num) and waits until two album
 * rows are drawn. The tests choose and confirm photos; confirming finishes the picker and leaves
 * the chosen paths in AppConfig2.pendingPaths.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import cn.zalnera.AppConfig2;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Courses.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * a and b are expected in the album named Pictures; c is the only photo in Camera.
     */
    private File a, b, c;

    @Before
    public void imagesInTheMediaStore() throws Exception {
        new Photos(server, "13800000143");
        a = Photos.jpeg("a.jpg", 40, 30);
        b = Photos.jpeg("b.png", 40, 30);
        File camera = RuntimeEnvironment.getApplication().getExternalFilesDir("Camera");
        c = Photos.jpeg(camera, "c.jpg", 40, 30);
        // Only this path is handed to the media store and no file is created there, so the picker
        // has to drop its folder rather than list an empty album.
        File gone = new File(camera.getParentFile(), "Gone/x.jpg");
        Photos.mediaStore(a, gone, c, b);
    }

    private static SelectPhotoActivity open(int type, int num) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPhotoActivity.class).putExtra("type", type).putExtra("num", num);
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, intent).setup().get();
        ListView albums = picker.findViewById(R.id.album_list_list_view);
        // waitFor polls until both albums are drawn; a third row would mean the Gone folder had
        // been listed.
        waitFor(() -> albums.getChildCount() == 2);
        return picker;
    }

    @Test
    public void aChatPicksPhotosFromTheMediaStoresFolders() {
        SelectPhotoActivity picker = open(1, 0);
        ListView albums = picker.findViewById(R.id.album_list_list_view);
        // The folder the media store names but which is gone is no album; names and counts stay in step.
        assertEquals(Arrays.asList("Pictures", "2"), Screens.texts(albums.getChildAt(0)));
        assertEquals(Arrays.asList("Camera", "1"), Screens.texts(albums.getChildAt(1)));

        // Position 1 is the Camera album, as the row order asserted above shows.
        albums.performItemClick(null, 1, 1);
        GridView grid = picker.findViewById(R.id.photo_grid_view);
        assertEquals("Camera", ((TextView) picker.findViewById(R.id.title_text)).getText().toString());
        // The confirm button on the right stays hidden until a photo is selected.
        assertFalse(picker.findViewById(R.id.right_button).isShown());
        grid.performItemClick(null, 0, 0);
        assertTrue(picker.findViewById(R.id.right_button).isShown());
        // Back returns to the folders with nothing selected.
        picker.findViewById(R.id.left_image_button).performClick();
        assertTrue(albums.isShown());
        assertFalse(grid.isShown() || picker.findViewById(R.id.right_button).isShown());

        // Pictures is opened again, and its first two cells are picked. The final check compares
        // sets, so the order of the paths does not matter.
        albums.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        picker.findViewById(R.id.right_button).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(new HashSet<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())), new HashSet<>(AppConfig2.pendingPaths));
    }

    @Test
    public void theWallsPickerTakesNoMoreThanTheFreePlacesTheUnionsAny() {
        // Type 2 with num 1 allows a single further photo. Picking two and confirming must leave
        // the picker open, show the limit message, and queue nothing.
        SelectPhotoActivity wall = open(2, 1);
        ((ListView) wall.findViewById(R.id.album_list_list_view)).performItemClick(null, 0, 0);
        GridView grid = wall.findViewById(R.id.photo_grid_view);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        wall.findViewById(R.id.right_button).performClick();
        assertNotNull(Screens.findText("最多还可上传1张相片！"));
        assertFalse(wall.isFinishing());
        assertTrue(AppConfig2.pendingPaths.isEmpty());

        // The media store is registered again with only the three real files before the second
        // picker opens.
        Photos.mediaStore(a, c, b);
        // Type 0 with num 0 takes both picks and finishes, so here a zero num does not block the
        // confirmation.
        SelectPhotoActivity union = open(0, 0);
        ((ListView) union.findViewById(R.id.album_list_list_view)).performItemClick(null, 0, 0);
        GridView unionGrid = union.findViewById(R.id.photo_grid_view);
        unionGrid.performItemClick(null, 0, 0);
        unionGrid.performItemClick(null, 1, 1);
        union.findViewById(R.id.right_button).performClick();
        assertTrue(union.isFinishing());
        assertEquals(2, AppConfig2.pendingPaths.size());
    }
}
