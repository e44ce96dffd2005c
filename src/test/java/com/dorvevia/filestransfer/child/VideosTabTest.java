/*
 * Tests the videos tab with two videos. It checks a row's text and a single send through a row's
 * button. In multi mode, tapping the rows' sendVideo views selects them, the send label changes to
 * "send_2", and the files go out in the order they were tapped. A later send must not register a
 * second "vedio" receiver.
 */
package com.dorvevia.filestransfer.child;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevia.TestPhone;
import com.jupitersoftlab.filestransfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideosTabTest {

    @Test
    public void listsVideosAndSendsARowOrABatch() throws Exception {
        TestPhone.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "party.mp4", "video/mp4", 3723000, new byte[] {1, 1});
        TestPhone.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "trip.mp4", "video/mp4", 59000, new byte[1200]);
        MainActivity screen = TestPhone.createGroup();
        View page = TestPhone.selectTab(screen, 3);
        ListView list = (ListView) page.findViewById(R.id.list);
        // Rows follow the order in which videos were added, so row 1 is trip: 59000 ms shows as
        // 0:00:59 and 1200 bytes as 1.2 kB.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("trip\n0:00:59\n1.2 kB\n", TestPhone.texts(row));
        // Row 0 is party, whose two-byte content {1, 1} makes the sent file easy to tell apart
        // from trip's.
        list.getAdapter().getView(0, null, list).findViewById(R.id.sendVideo).performClick();
        assertArrayEquals(new byte[] {1, 1}, TestPhone.sendNextFile());

        page.findViewById(R.id.multi).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Idling runs the pending work after the mode switch, so that getChildAt finds laid-out
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
        // a tap on a row's box selects it as a tap on the row does
        TestPhone.tap(list.getChildAt(1).findViewById(R.id.sendVideo));
        TestPhone.tap(list.getChildAt(0).findViewById(R.id.sendVideo));
        assertEquals("send_2", ((TextView) page.findViewById(R.id.send)).getText().toString());
        page.findViewById(R.id.send).performClick();
        // Row 1 was tapped before row 0, so trip's 1200 zero bytes arrive first and party's {1, 1}
        // second.
        assertArrayEquals(new byte[1200], TestPhone.sendNextFile());
        assertArrayEquals(new byte[] {1, 1}, TestPhone.sendNextFile());
        page.findViewById(R.id.send).performClick();
        // Pressing send a second time must still leave just one receiver registered under "vedio".
        assertEquals(1, TestPhone.receivers("vedio"));
    }
}
