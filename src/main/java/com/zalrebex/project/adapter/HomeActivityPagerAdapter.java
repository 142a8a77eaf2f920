/*
 * Supplies the home screen's tab fragments to a ViewPager through FragmentStatePagerAdapter and
 * keeps a reference to the fragment current in each of four slots. getItem builds a new fragment
 * for positions 0 to 3. instantiateItem then overwrites the slot with whatever the superclass
 * returns, which can be a fragment restored from saved state rather than one getItem made.
 * getFragmentByTabPosition reads those slots and returns null for a tab not yet instantiated or
 * outside 0 to 3.
 */
package com.zalrebex.project.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.recent.ScreenTabRecent;
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.project.screens.sms.ScreenTabSMS;

public class HomeActivityPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Tab count reported to the pager; getItem only builds fragments for positions 0 to 3.
     */
    private int mNumOfTabs;
    private Fragment tab1;
    private Fragment tab2;
    private Fragment tab3;
    private Fragment tab4;

    public HomeActivityPagerAdapter(FragmentManager fm, int _numOfTabs) {
        super(fm);
        this.mNumOfTabs = _numOfTabs;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call creates a fresh fragment, and instantiateItem sets the slot again afterwards.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ScreenTabSMS();
                tab1 = fragment;
                break;
            case 1:
                fragment = new ScreenTabRecent();
                tab2 = fragment;
                break;
            case 2:
                fragment = new ScreenTabContacts();
                tab3 = fragment;
                break;
            case 3:
                fragment = new ScreenTabMore();
                tab4 = fragment;
                break;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a restored fragment without calling getItem, so the slots
        // are set here to point at the fragment it actually returns.
        Object fragment = super.instantiateItem(container, position);
        switch (position) {
            case 0:
                tab1 = (Fragment) fragment;
                break;
            case 1:
                tab2 = (Fragment) fragment;
                break;
            case 2:
                tab3 = (Fragment) fragment;
                break;
            case 3:
                tab4 = (Fragment) fragment;
                break;
        }
        return fragment;
    }

    public Fragment getFragmentByTabPosition(int tabPosition) {
        // Stays null until instantiateItem has run for that tab.
        Fragment selectedFragment = null;
        switch (tabPosition) {
            case 0:
                selectedFragment = tab1;
                break;
            case 1:
                selectedFragment = tab2;
                break;

            case 2:
                selectedFragment = tab3;
                break;

            case 3:
                selectedFragment = tab4;
                break;

        }
        return selectedFragment;
    }
}
