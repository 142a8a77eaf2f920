/*
 * Builds its layout in code, with a toolbar, a tab strip and a pager, and shows three tab
 * fragments through a FragmentPagerAdapter, reusing any fragment the fragment manager restored.
 * The tabs report their selection through the set…List methods, which only update
 * selectedItemsCount and rebuild the menu. That count decides whether the delete item appears and
 * whether back clears the selection or leaves. Switching tabs clears the selection of the tab left
 * behind. Search mode and text are stored here for the tabs to read and write.
 */
package com.zalrebex.project.screens.shared.media;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.interfaces.SharedMediaDelegate;
import com.zalrebex.project.interfaces.SharedMediaTabsSearchListener;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * A chat's shared media, links and documents in three tabs. The tabs read the chat's numbers from
 * the USER_PHONE_NUMBER_FOR_MEDIA extra and report their selection here; while something is
 * selected, the delete item removes it from the tab that is shown.
 */
public class SharedMediaActivity extends AppModeNotifierActivity implements SharedMediaTabsSearchListener {

    /**
     * Tab titles by pager position; getCurrentFragmentTag returns the same strings.
     */
    private static final String[] TAGS = {"Media", "Link", "Document"};
    /**
     * Id of the delete item, which is added in code rather than from a menu resource.
     */
    private static final int DELETE_ITEM_ID = 1;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the same instance, so
     * a newer instance created before the old one is destroyed keeps its reference.
     */
    public static SharedMediaActivity sInstance;

    /**
     * Drives the menu and back handling: any value above 0 shows delete and makes back clear the
     * selection.
     */
    public int selectedItemsCount = 0;
    private final Fragment[] tabs = new Fragment[3];
    private ViewPager viewPager;
    private boolean searchMode = false;
    private String searchText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // FragmentPagerAdapter reuses the fragment already stored under its tag and does not call
        // getItem for it. The tabs array must hold that same instance, or delegate calls and
        // selection clearing would reach a fragment that is never shown.
        SharedDocumentFragment documents = restored(2, new SharedDocumentFragment());
        documents.setDelegate(this);
        SharedLinkFragment links = restored(1, new SharedLinkFragment());
        links.setDelegate(this);
        tabs[0] = restored(0, new SharedMediaFragment());
        tabs[1] = links;
        tabs[2] = documents;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle(R.string.shared_media_text);
        root.addView(toolbar);
        TabLayout tabLayout = new TabLayout(this);
        root.addView(tabLayout);
        viewPager = new ViewPager(this);
        // A fragment-hosting ViewPager needs an id: the adapter builds its fragment tags from it,
        // and restored() looks them up with the same id.
        viewPager.setId(R.id.view_pager);
        // Height 0 with weight 1 lets the pager fill all space left below the toolbar and the tab
        // strip.
        root.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With this behaviour only the visible tab is resumed; neighbouring tabs the adapter keeps
        // stay merely started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAGS[position];
            }
        });
        // Creates one tab per page, titled from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Captured when the listener is made, so it starts as the page shown at creation.
            private int previous = viewPager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {
                // The selection belongs to the tab being left, so it is cleared there before
                // previous moves on. Example: two items selected on Link (1), then a swipe to
                // Document (2) calls tabs[1].removeAllSelects(), sets the count to 0, rebuilds the
                // menu, and sets previous to 2.
                if (selectedItemsCount > 0) {
                    ((SharedMediaDelegate) tabs[previous]).removeAllSelects();
                    selectedItemsCount = 0;
                    invalidateOptionsMenu();
                }
                previous = position;
            }
        });
    }

    /**
     * The tab's fragment that the fragment manager restored when the screen was made anew (after a
     * rotation, say), found by the tag that the pager's adapter gave it; else the new one.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T restored(int position, T created) {
        // The tag has the form the adapter uses: "android:switcher:", the pager's id, ":", and the
        // position.
        Fragment found = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return found != null ? (T) found : created;
    }

    private SharedMediaDelegate currentTab() {
        // Every tab fragment must implement SharedMediaDelegate, or this cast throws.
        return (SharedMediaDelegate) tabs[viewPager.getCurrentItem()];
    }

    private void onSelectionChanged(List<ZangiMessage> selected) {
        // A null list counts as no selection.
        selectedItemsCount = selected == null ? 0 : selected.size();
        invalidateOptionsMenu();
    }

    /**
     * All three tab callbacks feed the same counter; the lists themselves are not kept.
     */
    public void setMediaMessageList(List<ZangiMessage> selected) {
        onSelectionChanged(selected);
    }

    public void setLinkMessageList(List<ZangiMessage> selected) {
        onSelectionChanged(selected);
    }

    public void setDocumentMessagesList(List<ZangiMessage> selected) {
        onSelectionChanged(selected);
    }

    private void clearSelection() {
        if (selectedItemsCount > 0) {
            currentTab().removeAllSelects();
            selectedItemsCount = 0;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onCreateOptionsMenu runs again after each invalidateOptionsMenu, so delete appears and
        // disappears with the count.
        if (selectedItemsCount > 0) {
            menu.add(Menu.NONE, DELETE_ITEM_ID, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == DELETE_ITEM_ID) {
            // Deletion acts only on the tab now shown; the count is reset here rather than
            // reported back by the tab.
            currentTab().deleteAllSelectedItems();
            selectedItemsCount = 0;
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With items selected, the first back only clears them, and a second back leaves the
        // screen.
        if (selectedItemsCount > 0) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public String getCurrentFragmentTag() {
        // Follows the pager position, for example position 1 returns "Link".
        return TAGS[viewPager.getCurrentItem()];
    }

    @Override
    public boolean getSearchMode() {
        return searchMode;
    }

    @Override
    public void changeSearchMode(boolean searchMode) {
        // Search state lives only in plain fields, so it restarts as off and empty whenever the
        // activity is recreated.
        this.searchMode = searchMode;
    }

    @Override
    public String getSearchText() {
        return searchText;
    }

    @Override
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
