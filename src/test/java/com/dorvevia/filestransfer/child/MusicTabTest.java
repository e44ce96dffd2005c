/*
 * Tests the music tab. A song with a 185000 ms duration and 2500 bytes must be listed with its
 * title, duration and size. Its row's send button must start the transfer service with the file's
 * URI, the group host and port 8988.
 */
package com.dorvevia.filestransfer.child;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.dorvevia.TestPhone;
import com.jupitersoftlab.filestransfer.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicTabTest {

    @Test
    public void listsSongsWithDurationAndSizeAndSendsARow() throws Exception {
        String song = TestPhone.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "Morning.mp3", "audio/mpeg", 185000, new byte[2500]);
        MainActivity screen = TestPhone.createGroup();
        ListView list = (ListView) TestPhone.selectTab(screen, 2).findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        // 185000 ms is 3 min 5 s, shown as 0:03:05, and 2500 bytes show as 2.5 kB; the title drops
        // the .mp3 extension.
        assertEquals("Morning\n0:03:05\n2.5 kB\n", TestPhone.texts(row));
        row.findViewById(R.id.sendAudio).performClick();
        // runNextService returns the service intent that the row click started; its extras carry
        // the destination.
        Intent send = TestPhone.runNextService();
        assertEquals(Uri.fromFile(new File(song)).toString(), send.getStringExtra("file_url"));
        assertEquals("10.77.0.1", send.getStringExtra("go_host"));
        assertEquals(8988, send.getIntExtra("go_port", 0));
    }
}
