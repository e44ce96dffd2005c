/*
 * Drives the app from its launcher screen through a list of taps, printing and saving each screen
 * it reaches. start fills the MediaStore and the Wi-Fi scan results, and show opens each activity,
 * stacking the one before it on below. Every tap is resolved by find, performed, then followed by
 * settle, which runs the looper, draws frames and runs started services. report prints the shown
 * texts, dialog and toast, then writes a PNG numbered by step.
 */
package com.dorvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, not a test: resolves the launcher activity from the
 * manifest, starts it, prints what the screen shows and saves it as target/screen-N.png.
 * -Dtaps=a,b,... then taps as a user would, one step at a time: a view id name (connect, share,
 * multi, send, ...), a shown text ("Music", a tab), item:N (row N of the list on screen),
 * Class:N (the N-th shown view of that class, such as CheckBox:1), dialog (the clickable view of
 * the dialog on screen, such as the join icon) or back.
 * The phone holds one image, song, video and PDF in its MediaStore; -Dwifi=jupiter lists that
 * network among the Wi-Fi scan results. Run: mvn -q test -Dtest=StartApp [-Dtaps=connect,create]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The activity that taps go to; it is replaced by show, or by the top of below when it
     * finishes.
     */
    private Activity screen;
    /**
     * Screens left behind by show, newest on top; only unfinished ones are pushed.
     */
    private final Deque<Activity> below = new ArrayDeque<>();
    /**
     * Numbers the reports and their PNGs, starting at 0 and rising by one per report.
     */
    private int step;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The song, video and PDF all share these 2048 zero bytes; only the image's bytes form a
        // decodable 64 by 64 PNG.
        byte[] bytes = new byte[2048];
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap beach = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        beach.eraseColor(Color.rgb(255, 200, 80));
        beach.compress(Bitmap.CompressFormat.PNG, 100, png);
        TestPhone.addMedia(Images.Media.EXTERNAL_CONTENT_URI, "beach.png", "image/png", 0,
                png.toByteArray());
        // 185000 ms is 3 min 5 s and 3723000 ms is 1 h 2 min 3 s, the durations given to the song
        // and the clip.
        TestPhone.addMedia(Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "audio/mpeg", 185000, bytes);
        TestPhone.addMedia(Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", 3723000, bytes);
        TestPhone.addMedia(Files.getContentUri("external"), "notes.pdf", "application/pdf", 0, bytes);
        List<ScanResult> networks = new ArrayList<>();
        // The property is split on commas and empty names are skipped. An unset property gives an
        // empty scan list, and "a,,b" gives two networks.
        for (String ssid : System.getProperty("wifi", "").split(",")) {
            if (!ssid.isEmpty()) {
                ScanResult network = new ScanResult();
                network.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes()));
                // Both the WifiSsid and the plain SSID field carry the name, so code reading
                // either one finds it.
                network.SSID = ssid;
                networks.add(network);
            }
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(networks);
        // getDhcpInfo then returns an object rather than nothing.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        // The launcher activity as the manifest declares it; show starts it through its whole
        // lifecycle.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(launch);
        String taps = System.getProperty("taps", "");
        // An unset taps property splits into one empty string, which is skipped, so only the first
        // screen is reported.
        for (String tap : taps.split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("== tap " + tap);
            if (tap.equals("back")) {
                // back bypasses find. Whether the screen finished is read only after settle.
                screen.onBackPressed();
            } else {
                // The screen is searched first and the latest dialog only when nothing matched
                // there, so a name found in both hits the screen's view. dialog skips the screen
                // and needs a showing dialog.
                Dialog dialog = ShadowDialog.getLatestDialog();
                View target = tap.equals("dialog") ? null
                        : find(screen.getWindow().getDecorView(), tap);
                if (target == null && dialog != null && dialog.isShowing()) {
                    target = find(dialog.getWindow().getDecorView(), tap);
                }
                if (target == null) {
                    System.out.println("nothing to tap: " + tap);
                    continue;
                }
                // item:N clicks through the list's item listener. The row view is taken relative
                // to the first visible position: item:5 with position 3 first on screen uses child
                // 2.
                if (tap.startsWith("item:")) {
                    int n = Integer.parseInt(tap.substring(5));
                    AdapterView<?> list = (AdapterView<?>) target;
                    View row = list.getChildAt(n - list.getFirstVisiblePosition());
                    list.performItemClick(row, n, list.getItemIdAtPosition(n));
                } else if (target.isClickable()) {
                    target.performClick();
                } else {
                    TestPhone.tap(target);
                }
            }
            // Dialogs, tasks and services get their time before the outcome of the tap is read.
            settle();
            // A started activity takes precedence over a finish. An intent with no component is
            // only printed, and the same screen is reported.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                show(next);
            } else if (screen.isFinishing() && !below.isEmpty()) {
                System.out.println("  " + screen.getClass().getName() + " closed");
                screen = below.pop();
                report();
            } else {
                if (next != null) {
                    System.out.println("started: " + next);
                }
                report();
            }
        }
    }

    private void show(Intent intent) throws Exception {
        // The intent must name its class, as the launch intent and explicitly started intents do.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // A finishing screen is dropped instead of stacked, so a later back never returns to it.
        if (screen != null && !screen.isFinishing()) {
            below.push(screen);
        }
        // setup runs create, start and resume and makes the window visible, so views are laid out
        // before the report.
        screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        report();
    }

    /**
     * Lets background work (scans, tasks, sockets) finish and the main looper run it on, drawing
     * the screen as frames go by (scrolling pagers and drawers move only when drawn).
     */
    private void settle() throws Exception {
        // Twelve rounds of a 250 ms sleep plus 500 ms of looper time: about 3 s of real time for
        // background threads and 6 s of main-thread time per settle.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Drawing each round lets scrolling that moves only when drawn advance; the bitmap is
            // discarded.
            draw();
            // At most one started service runs per round, in the order started, so up to twelve
            // per settle.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                System.out.println("  service " + service.getAction() + " " + service.getExtras());
                TestPhone.runService(service);
            }
        }
    }

    private Bitmap draw() {
        View root = screen.getWindow().getDecorView();
        // A view not yet laid out has a size of 0, which createBitmap rejects, hence the 1 by 1
        // minimum.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White first, so transparent parts come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        return bitmap;
    }

    private void report() throws Exception {
        // A screen is reported even while finishing, and is marked as such.
        System.out.println("== screen " + step + ": " + screen.getClass().getName()
                + (screen.isFinishing() ? " (finishing)" : ""));
        View root = screen.getWindow().getDecorView();
        printTexts(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            // A ProgressDialog's message is printed from its shadow, ahead of the dialog's shown
            // texts.
            if (dialog instanceof ProgressDialog) {
                System.out.println("    " + shadowOf((ProgressDialog) dialog).getMessage());
            }
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        // This is the latest toast of the whole run, and nothing clears it, so one toast appears
        // in every later report.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = draw();
        // step++ names the file, giving screen-0.png, screen-1.png and so on, relative to the
        // working directory; the target directory must exist.
        File png = new File("target/screen-" + step++ + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getAbsolutePath());
    }

    private static boolean shown(View view) {
        // A view counts only if it is visible up its tree and some part lies inside the window, so
        // views scrolled out of a list or clipped off a page are skipped.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void printTexts(View view, String indent) {
        // A hidden view ends the walk, so none of its children are printed.
        if (!shown(view)) {
            return;
        }
        // Texts print depth first in tree order; empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * The shown view that a tap names: an id name, a text, item:N for a list, Class:N for the
     * N-th shown view of that class (CheckBox:1), or dialog for a clickable view.
     */
    private static View find(View root, String tap) {
        // Shown views in depth-first order, so the first match is the earliest in the tree.
        List<View> views = new ArrayList<>();
        collectShown(root, views);
        Context context = root.getContext();
        // This is 0 when tap is no id name of the app, such as "Music" or "item:2", so only names
        // from R.id match by id.
        int id = context.getResources().getIdentifier(tap, "id", context.getPackageName());
        // A tap with one colon is read as Class:index, but dialog and item: are tested first. n
        // counts only views of the named class, so CheckBox:1 is the second shown CheckBox.
        String[] classAndIndex = tap.split(":");
        int n = 0;
        for (View view : views) {
            if (tap.equals("dialog") ? view.isClickable()
                    : tap.startsWith("item:") ? view instanceof AdapterView
                    : classAndIndex.length == 2
                            ? view.getClass().getSimpleName().equals(classAndIndex[0])
                                    && n++ == Integer.parseInt(classAndIndex[1])
                    : id != 0 && view.getId() == id) {
                return view;
            }
            // The text test runs for every kind of tap, right after that kind's own test on the
            // same view.
            if (view instanceof TextView
                    && ((TextView) view).getText().toString().trim().equals(tap)) {
                View clickable = view;
                // From a matching text the search climbs to the nearest clickable ancestor,
                // stopping at the topmost view if none is clickable.
                while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                    clickable = (View) clickable.getParent();
                }
                return clickable;
            }
        }
        return null;
    }

    private static void collectShown(View view, List<View> views) {
        // A hidden view drops its whole subtree.
        if (shown(view)) {
            views.add(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectShown(group.getChildAt(i), views);
                }
            }
        }
    }
}
