/*
 * Checks the Files tab against three MediaStore files: only the text file and the PDF are listed,
 * each with its name and its size. A row's own button sends one file, and Multi sends a checked
 * pair in the order checked. The batch's broadcast receiver is expected to be registered once and
 * to be gone after the screen is destroyed.
 */
package com.dorvevia.filestransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.dorvevia.TestPhone;
import com.dorvevia.filestransfer.child.MainActivity;
import com.jupitersoftlab.filestransfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {

    @Test
    public void listsDocumentsAndSendsARowOrABatch() throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        TestPhone.addMedia(files, "notes.txt", "text/plain", 0, new byte[] {7});
        TestPhone.addMedia(files, "report.pdf", "application/pdf", 0,
                new byte[3400]);
        // An audio file in the same collection, which the tab leaves out, so two rows are
        // expected.
        TestPhone.addMedia(files, "song.mp3", "audio/mpeg", 0, new byte[9]);
        ActivityController<MainActivity> group = TestPhone.openGroup();
        MainActivity screen = group.get();
        View page = TestPhone.selectTab(screen, 4);
        ListView list = (ListView) page.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // One byte reads "1 B" and 3400 bytes read "3.4 kB"; the names lose their extension.
        assertEquals("notes\n1 B\n", TestPhone.texts(list.getAdapter().getView(0, null, list)));
        assertEquals("report\n3.4 kB\n", TestPhone.texts(list.getAdapter().getView(1, null, list)));

        list.getAdapter().getView(1, null, list).findViewById(R.id.sendFile).performClick();
        assertArrayEquals(new byte[3400], TestPhone.sendNextFile());

        page.findViewById(R.id.multi).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is checked before row 0, and the report arrives first, so the order of checking,
        // not the order of the list, sets the batch.
        TestPhone.sendChecked(page, list, 1, 0);
        assertArrayEquals(new byte[3400], TestPhone.sendNextFile());
        assertArrayEquals(new byte[] {7}, TestPhone.sendNextFile());
        // a second press: one receiver drives the batch, until the screen goes
        page.findViewById(R.id.send).performClick();
        assertEquals(1, TestPhone.receivers("file"));
        page.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.multi_lay).getVisibility());
        // Leaving Multi mode keeps both rows.
        assertEquals(2, list.getAdapter().getCount());
        // Running the lifecycle down to destroy must unregister the batch receiver, bringing the
        // count from 1 to 0.
        group.pause().stop().destroy();
        assertEquals(0, TestPhone.receivers("file"));
    }
}
