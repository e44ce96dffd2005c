package com.dorvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevia.filestransfer.child.MainActivity;
import com.dorvevia.filestransfer.wifidirect.FileTransferService;
import com.jupitersoftlab.filestransfer.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The phone around the app under Robolectric: its media, its time and its started services. */
public final class TestPhone {

    private TestPhone() {
    }

    /** Puts a file on external storage and lists it in the MediaStore; returns its path. */
    public static String addMedia(Uri collection, String name, String mimeType, long duration,
            byte[] bytes) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, 1);
        Uri row = resolver.insert(collection, values);
        // Writing through the resolver puts the file on storage at the path that the DATA column
        // reports below.
        try (OutputStream out = resolver.openOutputStream(row)) {
            out.write(bytes);
        }
        try (Cursor cursor = resolver.query(row, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Up to 400 rounds of 25 ms sleep and 100 ms looper time, about 10 s real and 40 s of app
        // time, before "timed out".
        for (int i = 0; i < 400 && !met; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** Runs the next service that the app started, as Android would; returns its intent. */
    public static Intent runNextService() throws Exception {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local.
        Intent[] started = new Intent[1];
        // getNextStartedService removes what it returns, so each started service runs once.
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null);
        runService(started[0]);
        return started[0];
    }

    /** Runs a service that the app started, as Android would. */
    public static void runService(Intent service) throws ClassNotFoundException {
        Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                .asSubclass(Service.class), service).create().startCommand(0, 1);
    }

    /**
     * Opens the transfer screen as the home screen's Create does and waits for its tabs, its
     * FileReceiver on 8988 and the peer that discovery stores as "owner".
     */
    public static MainActivity createGroup() throws Exception {
        return openGroup().get();
    }

    /** As createGroup, with the controller that runs the screen's lifecycle. */
    public static ActivityController<MainActivity> openGroup() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("type", "create");
        ActivityController<MainActivity> group = Robolectric.buildActivity(MainActivity.class, intent)
                .setup();
        MainActivity screen = group.get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // All three must hold together: the tabs' adapter, a socket listening on 8988 and the
        // stored "owner".
        waitUntil(() -> pager.getAdapter() != null && listening(8988) && PreferenceManager
                .getDefaultSharedPreferences(screen).getString("owner", null) != null);
        return group;
    }

    /** How many receivers listen for the service's broadcast of this name. */
    public static int receivers(String broadcastName) {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(FileTransferService.BROADCAST_PREFIX + broadcastName)).size();
    }

    /** Taps the middle of a view on screen as a finger does, through the window's touch events. */
    public static void tap(View view) {
        // pagers scroll only as frames are drawn: their scrolling is stepped here
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Every ancestor is stepped, innermost first, so each nested scroller moves one frame.
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                ((View) child.getParent()).computeScroll();
            }
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle in window coordinates: a 100x40 view at (20, 300) is tapped at (70, 320).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // DOWN and UP carry one time, so the touch counts as a tap, not a long press.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs the work that the click posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Selects a tab as a user does and returns its page once the fragment has made it. */
    public static View selectTab(MainActivity screen, int position) throws Exception {
        screen.getSupportActionBar().getTabAt(position).select();
        FragmentManager fragments = screen.getSupportFragmentManager();
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>.
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        waitUntil(() -> fragments.findFragmentByTag(tag) != null
                && fragments.findFragmentByTag(tag).getView() != null);
        return fragments.findFragmentByTag(tag).getView();
    }

    /** Whether a socket on this machine listens on the port (Linux's table of TCP sockets). */
    public static boolean listening(int port) {
        // The tables give the local address as hex ip:port in upper case; port 8988 is :231C.
        String local = String.format(":%04X", port);
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] fields = line.trim().split("\\s+");
                    // Field 1 is the local address and field 3 the state, where 0A means LISTEN.
                    // The header line matches neither.
                    if (fields[1].endsWith(local) && fields[3].equals("0A")) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // no such table
            }
        }
        return false;
    }

    /** The texts that a view and its children hold, one a line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** A file that the app's FileReceiver saved. */
    public static File received(String name) {
        // Received files are saved in "File Transfer" on external storage.
        return new File(Environment.getExternalStorageDirectory(), "File Transfer/" + name);
    }

    /**
     * Runs the next send that the app started, once the FileReceiver listens, and returns the
     * bytes that arrived.
     */
    public static byte[] sendNextFile() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(() -> listening(8988) && app.peekNextStartedService() != null);
        Intent send = app.peekNextStartedService();
        File file = new File(Uri.parse(send.getStringExtra("file_url")).getPath());
        // Deleting an earlier copy first keeps the length test below from passing at once.
        received(file.getName()).delete();
        runNextService();
        // Done when the received file reaches the source's length; a file still arriving is
        // shorter.
        waitUntil(() -> received(file.getName()).length() == file.length());
        return Files.readAllBytes(received(file.getName()).toPath());
    }

    /** In Multi mode, checks the rows at these positions as a user taps them, and sends them. */
    public static void sendChecked(View page, ListView list, int... positions) {
        // Fails unless Multi mode shows its bar.
        assertEquals(View.VISIBLE, page.findViewById(R.id.multi_lay).getVisibility());
        for (int i : positions) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        TextView send = (TextView) page.findViewById(R.id.send);
        // The label counts the checked rows: send_2 after two taps.
        assertEquals("send_" + positions.length, send.getText().toString());
        send.performClick();
    }
}
