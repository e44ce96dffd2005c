package com.dorvevia.filetransferjupiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvevia.filestransfer.Start;
import com.jupitersoftlab.filestransfer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void connectRevealsCreateAndJoinThenTheirCaptions() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.create).getVisibility());

        home.findViewById(R.id.connect).performClick();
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
        assertSame(light, ((TextView) home.findViewById(R.id.gt)).getTypeface());
        assertNotSame(Typeface.DEFAULT, light);
    }

    @Test
    public void shareOpensTheNavigationScreenAndCreateClosesHome() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.share).performClick();
        assertEquals(Start.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.create).performClick();
        Intent create = shadowOf(home).getNextStartedActivity();
        assertEquals("create", create.getStringExtra("type"));
        assertTrue(home.isFinishing());
    }
}
