package com.zalrebex.project.screens.stikers;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.R;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.google.android.material.tabs.TabLayout;

/**
 * The sticker store: one StickersListFragment per catalogue tab, each loading the packages of its
 * tab from the server.
 */
public class StickersTabActivity extends AppModeNotifierActivity {

    private static final String[] TABS = {"featured", "free", "paid"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle(R.string.stickers_store_text);
        root.addView(toolbar);
        TabLayout tabLayout = new TabLayout(this);
        root.addView(tabLayout);
        ViewPager viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        root.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                StickersListFragment fragment = new StickersListFragment();
                Bundle args = new Bundle();
                args.putString(StickersListFragment.SELECTION_TAB_LIST, TABS[position]);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String tab = TABS[position];
                return Character.toUpperCase(tab.charAt(0)) + tab.substring(1);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
