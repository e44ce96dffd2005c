/*
 * Runs the file transfer service against the group's receiver over real sockets on port 8988. Two
 * senders fail part way through and must not cause a toast. Three files are then sent through
 * FileTransferService, and each must arrive byte for byte and produce the received toast and the
 * footer status. A receiver registered on the screen collects the broadcast announcing each file.
 */
package com.dorvevia.filestransfer.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvevia.TestPhone;
import com.dorvevia.filestransfer.child.MainActivity;
import com.jupitersoftlab.filestransfer.R;

import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileTransferServiceTest {

    @Test
    public void sentFilesArriveAtTheReceiverWhichAnnouncesAndListensAgain() throws Exception {
        MainActivity screen = TestPhone.createGroup();
        // Collects the action of every broadcast whose action is BROADCAST_PREFIX + "file", which
        // matches the broadcast_name "file" passed with each send below.
        List<String> announced = new ArrayList<>();
        screen.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getAction());
            }
        }, new IntentFilter(FileTransferService.BROADCAST_PREFIX + "file"));

        // senders whose connection drops in the header or is reset while copying: nothing is
        // reported received, and the receiver listens again for the files below
        for (int copied : new int[] {0, 100}) {
            // Each round first waits until the port is listening again, so a dropped connection
            // must not stop the receiver from accepting the next one.
            TestPhone.waitUntil(() -> TestPhone.listening(8988));
            try (Socket sender = new Socket("10.77.0.1", 8988)) {
                // With copied 0 the socket closes before any header is sent. With 100, the name
                // and 100 bytes are written, the partial file is awaited, and a zero linger makes
                // close reset the connection.
                if (copied > 0) {
                    DataOutputStream out = new DataOutputStream(sender.getOutputStream());
                    out.writeUTF("cut.bin");
                    out.write(new byte[copied]);
                    TestPhone.waitUntil(() -> TestPhone.received("cut.bin").length() == copied);
                    sender.setSoLinger(true, 0);
                }
            }
            // The sleep gives the receiving thread time to handle the drop, and idling runs any
            // toast it posted; a null toast means nothing was reported.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowToast.getTextOfLatestToast());
        }

        // The names have two dots, one dot and none, so received names are checked with and
        // without extensions.
        for (String name : new String[] {"report.final.pdf", "notes.txt", "README"}) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            // Each byte is (i * 31 + name length) cut to 8 bits, so content differs by position
            // and by file; for "README" (length 6), byte 1 is 37.
            byte[] bytes = new byte[150000];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (i * 31 + name.length());
            }
            Files.write(file.toPath(), bytes);
            Intent send = new Intent(screen, FileTransferService.class)
                    .setAction("com.appsbazaar.filestransfer.SEND_FILE")
                    .putExtra("file_url", Uri.fromFile(file).toString())
                    .putExtra("go_host", "10.77.0.1")
                    .putExtra("go_port", 8988)
                    .putExtra("broadcast_name", "file");
            // The receiver must be listening again before each send, because every delivered file
            // ends one accept.
            TestPhone.waitUntil(() -> TestPhone.listening(8988));
            TestPhone.runService(send);

            // The toast is awaited because the file arrives on another thread; matching on the
            // name ties the toast to this file.
            TestPhone.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().endsWith(name));
            assertArrayEquals(bytes, Files.readAllBytes(TestPhone.received(name).toPath()));
            // Both the toast and the footer status join their fixed text directly to the received
            // file's path, with nothing in between.
            assertEquals("File Recieved" + TestPhone.received(name), ShadowToast.getTextOfLatestToast());
            TextView status = (TextView) screen.getSupportActionBar().getCustomView()
                    .findViewById(R.id.foot_st);
            assertEquals("file copied" + TestPhone.received(name), status.getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.progre).getVisibility());
            // Clearing the recorded toasts makes each round's checks see only its own toast.
            ShadowToast.reset();
        }
        // One announcement per file; the action ending in ".file" shows that the prefix ends with
        // a dot before the broadcast name.
        assertEquals(3, announced.size());
        assertTrue(announced.get(0).endsWith(".file"));
    }
}
