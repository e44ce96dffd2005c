/*
 * Tests what creating a group sets up. The wave dialog is shown and then dismissed, and the custom
 * action-bar view shows the status "Group not Created". Five labelled tabs with icons are kept in
 * step with the ViewPager in both directions, and the owner host is stored in the default shared
 * preferences.
 */
package com.dorvevia.filestransfer.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.dorvevia.TestPhone;
import com.jupitersoftlab.filestransfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    @Test
    public void createShowsTheWaveThenFiveTabsInStepWithThePagerAndListens() throws Exception {
        MainActivity screen = TestPhone.createGroup();

        // The first dialog shown is the wave; once createGroup returns it is no longer showing.
        Dialog wave = ShadowDialog.getShownDialogs().get(0);
        assertNotNull(wave.findViewById(R.id.cir_4));
        assertFalse(wave.isShowing());
        TextView status = (TextView) screen.getSupportActionBar().getCustomView()
                .findViewById(R.id.group_st);
        assertEquals("Group not Created", status.getText().toString());

        ActionBar bar = screen.getSupportActionBar();
        assertEquals(5, bar.getTabCount());
        String[] labels = {"Apps", "Images", "Music", "Videos", "Files"};
        for (int i = 0; i < labels.length; i++) {
            // Each label carries two leading spaces, so "Apps" must read "  Apps".
            assertEquals("  " + labels[i], bar.getTabAt(i).getText().toString());
            assertNotNull(bar.getTabAt(i).getIcon());
        }
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Selecting tab 3 must move the pager to page 3, and moving the pager to page 1 must
        // select tab 1, so the link works both ways.
        bar.getTabAt(3).select();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
        // the FileReceiver listens and discovery found this machine's tap address
        assertEquals("10.77.0.1", android.preference.PreferenceManager
                .getDefaultSharedPreferences(screen).getString("owner", null));
    }
}
