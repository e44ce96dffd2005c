/*
 * Supplies the pages of a five-page swipe view. FragmentPagerAdapter calls getItem for each
 * position it has not yet built, and getItem creates a new fragment for that slot. The slots are
 * app sharing, image picking, the audio list, the video list and file transfer, in that order.
 */
package com.dorvevia.filestransfer.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorvevia.filestransfer.AppShareFragment;
import com.dorvevia.filestransfer.FileTransferFragment;
import com.dorvevia.filestransfer.ImagePickerFragment;
import com.dorvevia.filestransfer.child.AudioListFragment;
import com.dorvevia.filestransfer.child.VideoListFragment;

public class TransferPagerAdapter extends FragmentPagerAdapter
{

    /**
     * Must equal the number of cases in getItem, so that every position from 0 to 4 gets a
     * fragment.
     */
    final int PAGE_COUNT = 5;
    
    /** Constructor of the class */
    public TransferPagerAdapter( FragmentManager fm )
    {
        super( fm );
    }

    /** This method will be invoked when a page is requested to create */
    @Override
    public android.support.v4.app.Fragment getItem( int position )
    {
        // Stays null for any position outside 0 to 4, because the switch has no default.
        SherlockFragment fragment = null;
        switch ( position )
        {

            case 0:
                fragment = new AppShareFragment();
                break;

            case 1:
                fragment = new ImagePickerFragment();
                break;

            case 2:
            	fragment = new AudioListFragment();
            	
                break;
            case 3:
            	fragment = new VideoListFragment();
            	
                break;

            case 4:
                fragment = new FileTransferFragment();
                break;

        }
        return fragment;
    }

    /** Returns the number of pages */
    @Override
    public int getCount()
    {
        return PAGE_COUNT;
    }

}
