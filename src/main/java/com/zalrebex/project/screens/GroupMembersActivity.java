/*
 * Shows one of two group screens in a single container and sends back navigation through the
 * fragment back stack. onCreate reads the "ABC" intent extra. The value "FROM_HOME_ACTIVITY" (any
 * case) adds a GroupChatContactsInfoScreen under a visible toolbar. Any other non-null value hides
 * the toolbar and adds a GroupInfoFragmentView, which is kept in a field so onBackPressed can let
 * it close itself. The up button and processKeyDown both go through back(), and the activity
 * registers itself through a WeakReference with ConversationManager when that manager already
 * holds an activity.
 */
package com.zalrebex.project.screens;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalrebex.project.R;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.sms.groupchat.GroupChatContactsInfoScreen;
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView;

import java.lang.ref.WeakReference;

public class GroupMembersActivity extends AppModeNotifierActivity {
    /**
     * Set only in the non-home branch of onCreate and null otherwise, so for the contacts screen
     * onBackPressed always uses the default behaviour.
     */
    private GroupInfoFragmentView groupInfoFragmentView = null;

    /**
     * Returns true only when getBackStackEntryCount() reports zero after the optional popBackStack() call; callers treat false as
     * "back handled here".
     */
    public boolean back() {
        // Pops at most one entry per call.
        if (getSupportFragmentManager().getBackStackEntryCount() >=1) {
            getSupportFragmentManager().popBackStack();
        }
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            return false;
        }
        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only the info fragment gets the layout-fullscreen flag, letting its content lay out
        // under the status bar; below API 21 nothing is set.
        if (fragment instanceof GroupInfoFragmentView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack the info fragment runs its own closing animation instead of the
        // activity finishing directly.
        if (groupInfoFragmentView != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            groupInfoFragmentView.closeFragmentWithAnimator();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero resource ids disable the open transition; onPause does the same for leaving.
        overridePendingTransition(0,0);
        setContentView(R.layout.base_fragment_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.info_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A missing intent or missing extra adds no fragment, leaving the container empty.
        if (getIntent() != null ) {
            if (getIntent().getStringExtra("ABC") != null) {
                if (getIntent().getStringExtra("ABC").equalsIgnoreCase("FROM_HOME_ACTIVITY")) {
                    // On recreation the fragment manager restores the earlier fragment, so adding
                    // again would create a duplicate.
                    if (savedInstanceState == null) {
                        GroupChatContactsInfoScreen groupChatContactsInfoScreen = new GroupChatContactsInfoScreen();
                        getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, groupChatContactsInfoScreen).commitAllowingStateLoss();
                        // Runs the add immediately, so onAttachFragment has already run before
                        // onCreate continues.
                        getSupportFragmentManager().executePendingTransactions();
                    }
                } else {
                    getSupportActionBar().hide();
                    toolbar.setVisibility(View.GONE);
                    if (savedInstanceState == null) {
                        groupInfoFragmentView = new GroupInfoFragmentView();
                        getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, groupInfoFragmentView).commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                    } else {
                        // If several restored fragments match, the last one in getFragments()
                        // order is kept.
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof GroupInfoFragmentView) {
                                groupInfoFragmentView = (GroupInfoFragmentView) fragment;
                            }
                        }
                    }
                }
            }
        }
        ConversationManager conversationManager = ConversationManager.INSTANCE;
        if (conversationManager.getActivity() != null) {
            conversationManager.setGroupMembersActivity(new WeakReference(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of back() is ignored here, and the item still goes to super afterwards.
        if(item.getItemId() == android.R.id.home) {
            back();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0,0);
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns true (handled) while entries remain after the pop and false once the stack
            // is empty. For example, two entries pop to one, so back() is false and this returns
            // true.
            return !back();
        }else {
            // Always false, since this branch only runs for keys other than back.
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }
}
