/*
 * Tests the home screen. Connect reveals the create and join buttons after a short delay and their
 * captions later on. The captions share one typeface that is not the default. Share opens Start,
 * and create asks for a group and finishes home. Both more and a Wi-Fi state broadcast store the
 * peer host under "owner" in the default preferences.
 */
package com.dorvevia.filetransferjupiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvevia.TestPhone;
import com.dorvevia.filestransfer.Start;
import com.jupitersoftlab.filestransfer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void connectRevealsCreateAndJoinThenTheirCaptions() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Create starts out invisible, so the checks that follow show that connect is what reveals
        // it.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.create).getVisibility());

        home.findViewById(R.id.connect).performClick();
        // After 300 ms, create and join are visible while caption ct is still hidden. After 600 ms
        // more, 900 ms in all, both captions show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, home.findViewById(R.id.create).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.join).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ct).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ct).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.gt).getVisibility());
    }

    @Test
    public void captionsUseTheFontFromTheAssets() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        Typeface light = ((TextView) home.findViewById(R.id.ct)).getTypeface();
        // assertSame requires one Typeface instance shared by both captions, not just equal fonts.
        assertSame(light, ((TextView) home.findViewById(R.id.gt)).getTypeface());
        assertNotSame(Typeface.DEFAULT, light);
        // an inflated CusTextButton keeps the theme's button style
        View send = LayoutInflater.from(home).inflate(R.layout.multi_bar, null).findViewById(R.id.send);
        assertTrue(send.isFocusable());
        assertNotSame(Typeface.DEFAULT, ((TextView) send).getTypeface());
    }

    @Test
    public void shareOpensTheNavigationScreenAndCreateClosesHome() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Share starts the Start navigation screen.
        home.findViewById(R.id.share).performClick();
        assertEquals(Start.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.create).performClick();
        // Create starts an activity with type "create" and finishes home in the same click.
        Intent create = shadowOf(home).getNextStartedActivity();
        assertEquals("create", create.getStringExtra("type"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void moreStoresTheReachablePeerAndOpensAGroup() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // owner must be unset at first, so a later value shows the click stored it.
        assertNull(prefs.getString("owner", null));
        home.findViewById(R.id.more).performClick();
        assertEquals("create", shadowOf(home).getNextStartedActivity().getStringExtra("type"));
        // waitUntil polls because the owner value arrives after the click has returned.
        TestPhone.waitUntil(() -> "10.77.0.1".equals(prefs.getString("owner", null)));
    }

    @Test
    public void wifiStateBroadcastStoresTheReachablePeer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertNull(prefs.getString("owner", null));
        // The broadcast goes to the application with no activity started, so storing the peer must
        // work without the home screen.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        TestPhone.waitUntil(() -> "10.77.0.1".equals(prefs.getString("owner", null)));
    }
}
