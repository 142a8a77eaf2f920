/*
 * Builds a two-page tab screen that shows photo folders on one page and video folders on the
 * other, both driven by the same GalleryScreenManager. onCreateView inflates the layout, hands the
 * tab strip and pager to setupTabs, then asks the manager to set the bar title and show its bottom
 * selection view. setupTabs builds one list of title and type pairs that feeds the nested
 * PagerAdapter, which creates the page fragments and passes the manager on to each.
 * setScreenManager has to be called before the view is created for the pages and the bar to
 * receive the manager.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ImageAndVideoGalleryFragment extends Fragment {

    private final String TAG = ImageAndVideoGalleryFragment.class.getCanonicalName();
    private GalleryScreenManager mScreenManager;
    private int position = 0;
    /**
     * These two values are both the tab indexes and the type keys that PagerAdapter.getItem
     * switches on to pick a page fragment.
     */
    public static final int IMAGE_TYPE_POSITION = 0;
    public static final int VIDEO_TYPE_POSITION = 1;
    /**
     * Stores the position under the key "position" in the arguments, so the value is kept across
     * fragment recreation and is read back in onCreate.
     */
    public static ImageAndVideoGalleryFragment newInstance(int position) {
        ImageAndVideoGalleryFragment fragment = new ImageAndVideoGalleryFragment();
        Bundle args = new Bundle();

        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupTabs(TabLayout tabLayout, final ViewPager viewPager) {
        if (tabLayout == null || viewPager == null) {
            Log.e(TAG, "tabLayout || viewPager is NULL");
            return;
        }

        viewPager.setCurrentItem(VIDEO_TYPE_POSITION);
        // The order of this list sets the page order, and each item's position value picks that
        // page's fragment type.
        final List<TabAdapterItem> items = new ArrayList<>();
        String title0 = getString(R.string.photo_galery);
        String title1 = getString(R.string.vieo_galery);
        tabLayout.addTab(tabLayout.newTab().setText(title0), IMAGE_TYPE_POSITION);
        tabLayout.addTab(tabLayout.newTab().setText(title1), VIDEO_TYPE_POSITION);
        items.add(new TabAdapterItem(title0, IMAGE_TYPE_POSITION));
        items.add(new TabAdapterItem(title1, VIDEO_TYPE_POSITION));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        viewPager.setAdapter(new PagerAdapter(getChildFragmentManager(), items));
        viewPager.setOffscreenPageLimit(1);
        // Picks the starting page. It opens photos only when a manager is set and no videos are
        // selected. In every other case, including a null manager, it opens videos. For example, a
        // manager with 0 selected videos gives page 0.
        if ((getScreenManager() != null) && (getScreenManager().getSelectedVideos().isEmpty())) {
            viewPager.setCurrentItem(IMAGE_TYPE_POSITION);
        } else {
            viewPager.setCurrentItem(VIDEO_TYPE_POSITION);
        }
        // Binding the tab strip to the pager makes TabLayout take its tabs from the adapter's
        // getPageTitle and keeps tab selection and swiping in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    public GalleryScreenManager getScreenManager() {
        return mScreenManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are null when the fragment is built with its constructor instead of
        // newInstance, and position then keeps its default of 0.
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_and_video_gallery, null);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        setupTabs(tabs, viewPager);
        // The manager may be unset, so the title and bottom-view calls are skipped in that case.
        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.gallery_title);
            getScreenManager().setBottomSelectionViewVisibility(true);
        }

        return view;
    }

    public void setScreenManager(GalleryScreenManager _screen_manager) {
        mScreenManager = _screen_manager;
    }

    /**
     * Pairs a tab title with the type key that decides which fragment the page shows.
     */
    private class TabAdapterItem {
        String mTitle;
        int mPosition;

        TabAdapterItem(String _title, int _position) {
            this.setTitle(_title);
            this.setPosition(_position);
        }

        public int getPosition() {
            return mPosition;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setPosition(int _position) {
            this.mPosition = _position;
        }

        public void setTitle(String _title) {
            this.mTitle = _title;
        }
    }

    private class PagerAdapter extends  FragmentStatePagerAdapter {
        List<TabAdapterItem> mItems;

        PagerAdapter(FragmentManager fm, List<TabAdapterItem> _items) {
            super(fm);
            mItems = _items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (mItems.get(position).getPosition()) {
                case IMAGE_TYPE_POSITION: // first page
                    fragment = new GalleryFoldersFragment();
                    ((GalleryFoldersFragment)fragment).setScreenManager(getScreenManager());
                    break;
                case VIDEO_TYPE_POSITION: // second page
                    fragment = new VideoFilesFoldersFragment();
                    ((VideoFilesFoldersFragment)fragment).setScreenManager(getScreenManager());
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mItems.get(position).getTitle();
        }
    }

}
