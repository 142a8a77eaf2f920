/*
 * Hosts one of two group-chat fragments inside a view tree built in code, chosen by the "Key"
 * intent extra: a contact picker for adding members or a group edit screen. onCreate builds the
 * views (app bar first, then the fragment container), reads the current conversation from
 * RoomManager, and puts the chosen fragment into the container. The back key and the toolbar home
 * button share one exit path. In edit mode that path first tells the edit fragment to remove its
 * model.
 */
package com.zalrebex.project.screens.sms.groupchat;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.RoomManager;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.google.android.material.appbar.AppBarLayout;

public class GroupAddMemberActivity extends AppModeNotifierActivity {
    private GroupEditFragment groupEditFragment;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private boolean isgroupEditFragment =false;

    private LinearLayout linearLayout;
    private Conversation conversation;
    /**
     * Defaults to ADD_MEMBERS, but onCreate overwrites it from the intent extra whenever an intent
     * is present.
     */
    private CreateEnumTypes createEnumTypes=CreateEnumTypes.ADD_MEMBERS;
    public enum CreateEnumTypes {ADD_MEMBERS,GROUP_EDIT}

    /**
     * Builds the whole content view: a full-size vertical layout holding the app bar and then an
     * empty FrameLayout with id axmax that fragments replace into. linearLayout must be assigned
     * before createAppBarLayout runs, because that method adds to it.
     */
    private View getView() {
        linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        createAppBarLayout();
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.axmax);
        linearLayout.addView(frameLayout);
        return linearLayout;
    }


    void createAppBarLayout() {
        appBarLayout = new AppBarLayout(this);
        setTheme(R.style.AppTheme_AppBarOverlay);
        appBarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));

        // createToolbar installs the toolbar as the support action bar, and the
        // getSupportActionBar calls below depend on that having happened first.
        createToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        linearLayout.addView(appBarLayout);
    }

    void createToolbar() {
        toolbar = new Toolbar(this);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        toolbar.setSubtitleTextAppearance(this, R.style.ToolbarSubtitleAppearance);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance);
        appBarLayout.addView(toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // groupEditFragment is only created in GROUP_EDIT mode, so the flag and null check keep
        // the add-members path from touching it.
        if (isgroupEditFragment && groupEditFragment != null){
            groupEditFragment.removeModel();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getView());
        if (getIntent() != null) {
            conversation = RoomManager.INSTANCE.getConversation();
            // If the extra is absent this yields null, which does not equal ADD_MEMBERS, so the
            // edit branch below runs.
            createEnumTypes =(CreateEnumTypes) getIntent().getSerializableExtra("Key");

        }
        if (createEnumTypes==CreateEnumTypes.ADD_MEMBERS) {
            isgroupEditFragment = false;
            ScreenTabContacts screenTabContacts = new ScreenTabContacts();
            screenTabContacts.setForWhichScreen(ScreenTabContacts.ForWhichScreen.GROUP_INFO, conversation);
            screenTabContacts.setActualContactList(ConversationManager.INSTANCE.getActualList());
            // The shared list is handed to the picker and then cleared, so only this one screen
            // consumes it.
            ConversationManager.INSTANCE.setActualList(null);
            getSupportFragmentManager().beginTransaction().replace(R.id.axmax, screenTabContacts).commit();
        }else {
            isgroupEditFragment = true;
            groupEditFragment = new GroupEditFragment();
            groupEditFragment.setConversation(conversation);
            getSupportFragmentManager().beginTransaction().replace(R.id.axmax, groupEditFragment).commit();
            getSupportActionBar().setTitle(getResources().getString(R.string.msg_status_info));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the toolbar up arrow through the same back handling, then still lets the
            // superclass see the item.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
