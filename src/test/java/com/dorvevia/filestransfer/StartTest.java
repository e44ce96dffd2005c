/*
 * Tests the right-hand navigation drawer of the Start screen. The drawer can be opened with the
 * more button or the home menu item, and each state sets its own action-bar title. Picking a list
 * item shows a toast, checks the item and closes the drawer. Robolectric draws no frames, so
 * settle advances the drawer's animation by hand before each state check.
 */
package com.dorvevia.filestransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.jupitersoftlab.filestransfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Moves the drawer as the screen's frames would; Robolectric draws none. */
    private static void settle(DrawerLayout drawer) {
        // 100 rounds of computeScroll, each followed by 20 ms of main-looper time, give about two
        // seconds of simulated time; without them isDrawerOpen would still report the state from
        // before the click.
        for (int i = 0; i < 100; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    @Test
    public void moreOpensTheDrawerOnTheRightAndAnItemClosesIt() {
        Start start = Robolectric.setupActivity(Start.class);
        DrawerLayout drawer = (DrawerLayout) start.findViewById(R.id.DrawerLayout);
        ListView list = (ListView) start.findViewById(R.id.RecyclerView);
        // The activity title is captured first so the item click can be shown to change only the
        // action-bar title while leaving this one as it was.
        CharSequence title = start.getTitle();

        start.findViewById(R.id.more).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // While the drawer is open the action bar shows "test".
        assertEquals("test", start.getActionBar().getTitle());

        // Clicking position 1 must toast the app name and leave that row checked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(start.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isItemChecked(1));
        assertEquals(title, start.getTitle());
        // The drawer only finishes closing after another settle; the action bar then shows "two",
        // a different title from the open state.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertEquals("two", start.getActionBar().getTitle());
    }

    @Test
    public void homeButtonTogglesTheDrawer() {
        Start start = Robolectric.setupActivity(Start.class);
        DrawerLayout drawer = (DrawerLayout) start.findViewById(R.id.DrawerLayout);
        // The same home item toggles the drawer: the first click opens it and the second closes
        // it.
        shadowOf(start).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        shadowOf(start).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }
}
