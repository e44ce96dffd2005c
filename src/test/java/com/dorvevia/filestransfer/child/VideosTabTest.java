package com.dorvevia.filestransfer.child;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevia.TestPhone;
import com.jupitersoftlab.filestransfer.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideosTabTest {

    @Test
    public void listsVideosAndSendsARowOrABatch() throws Exception {
        String party = TestPhone.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "party.mp4", "video/mp4", 3723000, new byte[] {1, 1});
        TestPhone.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "trip.mp4", "video/mp4", 59000, new byte[1200]);
        MainActivity screen = TestPhone.createGroup();
        View page = TestPhone.selectTab(screen, 3);
        ListView list = (ListView) page.findViewById(R.id.list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("trip\n0:00:59\n1.2 kB\n", TestPhone.texts(row));
        list.getAdapter().getView(0, null, list).findViewById(R.id.sendVideo).performClick();
        Intent send = TestPhone.runNextService();
        assertEquals(Uri.fromFile(new File(party)).toString(), send.getStringExtra("file_url"));
        TestPhone.waitUntil(() -> TestPhone.received(new File(party).getName()).exists()
                && TestPhone.listening(8988));

        page.findViewById(R.id.multi).performClick();
        for (int i = 1; i >= 0; i--) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        TextView sendButton = (TextView) page.findViewById(R.id.send);
        assertEquals("send_2", sendButton.getText().toString());
        sendButton.performClick();
        assertArrayEquals(new byte[1200], TestPhone.sendNextFile());
        assertArrayEquals(new byte[] {1, 1}, TestPhone.sendNextFile());
    }
}
