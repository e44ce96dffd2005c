/*
 * Drives the group screen in join mode. With no matching Wi-Fi scan result it toasts "No group
 * found" and finishes after five seconds. With a match, the last icon in the wave becomes visible,
 * and tapping it shows a progress dialog and builds five tabs. Other tests check the footer's
 * coloured title and its Help and Pro links, that leaving removes the configured group network,
 * and that FeedbackFragment inflates its layout. Every test uses the shared WifiManager field and
 * the join helper.
 */
package com.dorvevia.filestransfer.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvevia.TestPhone;
import com.dorvevia.filestransfer.FeedbackFragment;
import com.dorvevia.filestransfer.ProActivity;
import com.dorvevia.filestransfer.wifidirect.Help;
import com.jupitersoftlab.filestransfer.R;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferScreenTest {

    /**
     * The app-wide WifiManager, whose shadow is given scan results and is read for configured
     * networks.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WIFI_SERVICE);

    /**
     * Starts MainActivity with type "join" and runs setup (create, start, resume). The controller
     * is returned so a test can also drive pause, stop and destroy.
     */
    private ActivityController<MainActivity> join() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent.putExtra("type", "join"))
                .setup();
    }

    /** The group's network, as a Wi-Fi scan lists it. */
    private static ScanResult jupiter() {
        // The name is set both through setWifiSsid and on the SSID field, so the scan result
        // carries it in both forms.
        ScanResult jupiter = new ScanResult();
        jupiter.setWifiSsid(WifiSsid.fromBytes("jupiter".getBytes()));
        jupiter.SSID = "jupiter";
        return jupiter;
    }

    /**
     * Counts configured networks whose SSID equals that literal string. Joining must add exactly
     * one such network, and leaving must bring the count back to zero.
     */
    private int jupiterNetworks() {
        int count = 0;
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            count += "\"\"jupiter\"\"".equals(network.SSID) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void joinWithoutAGroupSaysSoAndCloses() {
        MainActivity screen = join().get();
        assertEquals(1, jupiterNetworks());
        assertFalse(screen.isFinishing());
        // For the first five seconds of main-looper time the screen stays open; only after them
        // does it finish with the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(screen.isFinishing());
        assertEquals("No group found", ShadowToast.getTextOfLatestToast().trim());
    }

    @Test
    public void joinShowsAGroupThatTheScanListsWithinFiveSeconds() {
        MainActivity screen = join().get();
        ViewGroup wave = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.wave_view);
        // The group icon is the wave view's last child, and it stays invisible until a scan lists
        // the network.
        View icon = wave.getChildAt(wave.getChildCount() - 1);
        assertEquals(View.INVISIBLE, icon.getVisibility());
        // A scan result that arrives after joining must be picked up within the five-second
        // window, so the screen stays open.
        shadowOf(wifi).setScanResults(Collections.singletonList(jupiter()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void joinShowsTheGroupsIconWhichConnects() throws Exception {
        // When the scan result is set before joining, the icon is already visible as soon as setup
        // returns.
        shadowOf(wifi).setScanResults(Collections.singletonList(jupiter()));
        MainActivity screen = join().get();
        ViewGroup wave = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.wave_view);
        View icon = wave.getChildAt(wave.getChildCount() - 1);
        assertEquals(View.VISIBLE, icon.getVisibility());

        icon.performClick();
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting....", shadowOf(connecting).getMessage().toString());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // waitUntil polls until the pager has an adapter, which marks the connection as finished;
        // the progress dialog must be gone by then and the status must read "group join".
        TestPhone.waitUntil(() -> pager.getAdapter() != null);
        assertFalse(connecting.isShowing());
        TextView status = (TextView) screen.getSupportActionBar().getCustomView()
                .findViewById(R.id.group_st);
        assertEquals("group join", status.getText().toString());
        assertEquals(5, screen.getSupportActionBar().getTabCount());
        // Six more seconds must still leave the screen open, so the no-group timeout does not
        // close a screen that has joined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void footerShowsTheTitleAndOpensHelpAndPro() {
        MainActivity screen = join().get();
        View footer = screen.getSupportActionBar().getCustomView();
        Spanned title = (Spanned) ((TextView) footer.findViewById(R.id.header)).getText();
        assertEquals("File Share", title.toString());
        // The ranges 0–4 ("File") and 5–10 ("Share") each carry their own colour span, which
        // checks that the title is split into two differently coloured words.
        ForegroundColorSpan[] file = title.getSpans(0, 4, ForegroundColorSpan.class);
        ForegroundColorSpan[] share = title.getSpans(5, 10, ForegroundColorSpan.class);
        assertEquals(Color.rgb(38, 132, 196), file[0].getForegroundColor());
        assertEquals(Color.rgb(76, 165, 0), share[0].getForegroundColor());

        footer.findViewById(R.id.help).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        // Help starts with the righttoleft enter animation, and when it is built from the same
        // intent its content includes "Create Group".
        assertEquals(R.anim.righttoleft, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        Help helpScreen = Robolectric.buildActivity(Help.class, help).setup().get();
        assertTrue(TestPhone.texts(helpScreen.findViewById(android.R.id.content))
                .contains("Create Group"));

        // foot_st opens ProActivity, whose whole visible text is "File Transfer Pro".
        footer.findViewById(R.id.foot_st).performClick();
        Intent pro = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), pro.getComponent().getClassName());
        ProActivity proScreen = Robolectric.buildActivity(ProActivity.class, pro).setup().get();
        assertEquals("File Transfer Pro\n",
                TestPhone.texts(proScreen.findViewById(android.R.id.content)));
    }

    @Test
    public void leavingSwitchesTheHotspotOffAndRemovesTheJupiterNetwork() {
        ActivityController<MainActivity> controller = join();
        assertEquals(1, jupiterNetworks());
        // The screen must be finishing after back and the full teardown, and no matching
        // configured network may be left.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(controller.get().isFinishing());
        assertEquals(0, jupiterNetworks());
    }

    @Test
    public void feedbackFragmentShowsItsLayout() {
        MainActivity screen = join().get();
        FeedbackFragment feedback = new FeedbackFragment();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feedback)
                .commit();
        // executePendingTransactions runs the commit at once, so feedback.getView() is set when
        // the next line reads it.
        screen.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Feedback\n", TestPhone.texts(feedback.getView()));
    }
}
