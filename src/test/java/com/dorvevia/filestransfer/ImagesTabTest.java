/*
 * Tests the images tab of a new group screen under Robolectric. Three PNGs are added to the media
 * store, the screen opens on tab 1, and the grid is driven through each cell's view holder rather
 * than by touching views. The test covers a single-cell send and the empty-selection toast. It
 * also covers a checked batch, later batches that reuse one receiver, and a thumbnail tap that
 * opens the image's file.
 */
package com.dorvevia.filestransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.dorvevia.TestPhone;
import com.dorvevia.filestransfer.child.MainActivity;
import com.jupitersoftlab.filestransfer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the thumbnails
public class ImagesTabTest {

    @Test
    public void gridSendsAnImageOrTheCheckedOnes() throws Exception {
        String[] paths = new String[3];
        byte[][] images = new byte[3][];
        for (int i = 0; i < paths.length; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each bitmap is one pixel high and i + 1 pixels wide, taken from the start of the
            // red, green, blue array, so all three PNGs differ: image 0 is one red pixel and image
            // 2 is red, green, blue.
            Bitmap.createBitmap(new int[] {Color.RED, Color.GREEN, Color.BLUE}, i + 1, 1,
                    Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            images[i] = png.toByteArray();
            // The path that addMedia returns is kept so the test can later check that image 0 was
            // never received and build the URI the view intent must carry.
            paths[i] = TestPhone.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "photo" + i + ".png", "image/png", 0, images[i]);
        }
        MainActivity screen = TestPhone.createGroup();
        View page = TestPhone.selectTab(screen, 1);
        GridView grid = (GridView) page.findViewById(R.id.PhoneImageGrid);
        // A count of three shows that the adapter lists every image added above.
        assertEquals(3, grid.getAdapter().getCount());

        // a cell's views take its position as their id: the cell's holder names them
        ((ImagePickerFragment.ViewHolder) grid.getAdapter().getView(1, null, grid).getTag())
                .sendButton.performClick();
        // The cell at position 1 must send exactly the bytes of images[1], the two-pixel PNG, so
        // grid position follows the order in which the images were added.
        assertArrayEquals(images[1], TestPhone.sendNextFile());

        // Multi mode swaps the per-cell send buttons for check boxes; pressing send with nothing
        // checked must only show a toast.
        page.findViewById(R.id.multi).performClick();
        page.findViewById(R.id.send).performClick();
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
        for (int i : new int[] {1, 2}) {
            ((ImagePickerFragment.GalleryViewHolder) grid.getAdapter().getView(i, null, grid)
                    .getTag()).checkBox.performClick();
        }
        // Position 1 is read back through a freshly requested view, so the check is on what the
        // adapter reports and not just on the clicked box.
        assertTrue(((ImagePickerFragment.GalleryViewHolder) grid.getAdapter().getView(1, null, grid)
                .getTag()).checkBox.isChecked());
        page.findViewById(R.id.send).performClick();
        assertTrue(ShadowToast.showedToast("You've selected Total 2 image(s)."));
        // Checked images are sent in position order, 1 then 2, and image 0, which was never
        // checked, leaves no received copy.
        assertArrayEquals(images[1], TestPhone.sendNextFile());
        assertArrayEquals(images[2], TestPhone.sendNextFile());
        assertFalse(TestPhone.received(new File(paths[0]).getName()).exists());

        // later batches send just what is checked then, through one receiver
        shadowOf(Looper.getMainLooper()).idle();
        ((ImagePickerFragment.GalleryViewHolder) grid.getAdapter().getView(2, null, grid)
                .getTag()).checkBox.performClick();
        // Each of the two sends must deliver only image 1.
        for (int batch = 0; batch < 2; batch++) {
            page.findViewById(R.id.send).performClick();
            assertArrayEquals(images[1], TestPhone.sendNextFile());
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After three batches there must still be just one receiver registered under "image", so a
        // repeated send does not add another.
        assertEquals(1, TestPhone.receivers("image"));

        ((ImagePickerFragment.GalleryViewHolder) grid.getAdapter().getView(2, null, grid)
                .getTag()).thumb.performClick();
        // Tapping the thumbnail of cell 2 must start an ACTION_VIEW activity whose data is a file
        // URI built from that image's stored path.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + paths[2]), view.getData());
    }
}
