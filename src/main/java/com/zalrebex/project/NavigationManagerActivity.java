/*
 * Acts as a short-lived trampoline for notification taps: it reads an integer action code from the
 * launching intent's extras and sends the user to a home screen tab, the contact share view or a
 * chat, then finishes itself in onPostResume. When no home, calling or conversation screen is
 * alive, onCreate posts a runnable that restarts the task through NavigationManagerSplashActivity
 * with the same extras, but a chat action is still handled here. Routing depends on the static
 * instances of CallingFragmentActivity, HomeActivity and ConversationManager. Before each
 * showFragment call, the tab position is also written into the screen service's shared arguments
 * bundle.
 */
package com.zalrebex.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.enums.ActivityNavigation;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.phone.ScreenVideoCall;

public class NavigationManagerActivity extends Activity {

    /**
     * Codes carried in the Constants.ZANGI_ACTION extra; ACTION_NONE, ACTION_RESTORE_LAST_STATE
     * and ACTION_SHOW_AVSCREEN have no case in handleAction, so intents carrying them pass through
     * the switch with no effect.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;
    public static final int ACTION_SHOW_HOME_PAGE = 8;

    private static final String TAG = NavigationManagerActivity.class.getCanonicalName();

    /**
     * Dispatches on the action code of the given intent, but several branches read their extras
     * from getIntent() instead; both calls pass getIntent(), so the two sources are the same
     * intent.
     */
    private void handleAction(Intent _intent) {
        Bundle data = _intent.getExtras();
        // The key is tested with get because getInt returns 0 for a missing key, which would look
        // like ACTION_NONE.
        if (data == null || data.get(Constants.ZANGI_ACTION) == null) {
            return;
        }

        Log.i(TAG, "Action=" + data.getInt(Constants.ZANGI_ACTION));


        int action = data.getInt(Constants.ZANGI_ACTION);
        switch (action) {
            // Both branches open tab 2 through showHomeScreen; the splash flag reset and the
            // recent-screen badge broadcast happen only when no calling screen exists.
            case ACTION_SHOW_MISSED_CALL: {
                if (CallingFragmentActivity.getInstance() != null) {
                    showHomeScreen(2);
                    Log.i(TAG, "has calling activity");
                } else {
                    // Set to false here, while NavigationManagerSplashActivity sets the same key
                    // to true, so the stored value records which of the two routes handled the
                    // last missed-call tap.
                    Engine.getInstance().getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN",false);
                    showHomeScreen(2);
                    MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"));


                }
            }
            break;
            case ACTION_SHOW_CONTSHARE_SCREEN: {
                // While a calling screen is alive the contact share action is only logged.
                if (CallingFragmentActivity.getInstance() != null) {
                    Log.i(TAG, "has calling activity");
                } else {
                    Bundle bundle = getIntent().getExtras();
                    bundle.putSerializable("com.voltamovement.org.voltasecurecommunications.NAVIGATION_TYPE", ActivityNavigation.SHOW_CONTACT);
                    // Tab 2 goes both into the forwarded extras and into the screen service's
                    // shared arguments, keeping the two in agreement.
                    bundle.putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 2);
                    Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 2);
                    Intent intent = new Intent(Constants.CURRENT_TAB);
                    intent.putExtras(bundle);
                    Engine.getInstance().getScreenService().showFragment(HomeActivity.class, intent,null,false);
                    Engine.getInstance().hideJoinNotification();
                }
            }
            break;

            case ACTION_SHOW_HOME_PAGE:
                // The engine's message notification map is cleared before the home screen opens
                // without tab arguments.
                Engine.getInstance().removeMsgnotificationMapFromSDK_M();
                Engine.getInstance().getScreenService().showFragment(HomeActivity.class);
                break;

            case ACTION_SHOW_SMS: {
                // The notification payload may be absent; jid then stays an empty string and is
                // still passed on.
                MsgNotification mn = data.getParcelable(Constants.NOTIFY_UNREAD_MSG);
                String jid = "";
                if (mn != null) {
                    jid = mn.getJid();
                }
                // Only group notifications have their jid removed from the engine's maps.
                if ((mn != null) && (mn.isGroup())) {
                    Engine.getInstance().removeJidFromMaps(jid);
                }

                if (getIntent().getBooleanExtra(Constants.HIDE_CALL_NOTIFICATION,false)) {
                    Engine.getInstance().hideRecentNotif();
                }

                // During a call opened from video, the chat is shown inside the call screen by a
                // broadcast carrying the jid. The break then skips closing the system dialogs and
                // the home navigation.
                if ((CallingFragmentActivity.getInstance() != null) && ScreenVideoCall.fromVideo) {
                    Log.i(TAG, "!!!!!Start for video");
                    sendBroadcast(new Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL).
                            putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", jid).
                            putExtra("show", true));
                    break;
                }

                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the opened chat
                // is visible.
                Intent iCC = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                MainApplication.Companion.getMainContext().sendBroadcast(iCC);
                ConversationManager.INSTANCE.setOpenWithNotification(true);

                Bundle bundle = getIntent().getExtras();

                bundle.putSerializable("com.voltamovement.org.voltasecurecommunications.NAVIGATION_TYPE",ActivityNavigation.SHOW_CHAT);


                Log.i(TAG, "!!!!!Start direct");

                // Chat navigation uses tab 0. The bundle.putInt must come before iii.putExtras,
                // which copies the bundle's entries at call time.
                Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);

                Intent iii = new Intent(Constants.CURRENT_TAB);
                bundle.putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);
                iii.putExtras(bundle);

                // With a live HomeActivity the SHOW_CHAT bundle goes through the home screen;
                // otherwise ConversationManager opens the conversation directly from the bundle.
                if (HomeActivity.getInstance() != null) {
                    Engine.getInstance().getScreenService().showFragment(HomeActivity.class, iii,null,false);
                } else {
                    ConversationManager.INSTANCE.openConversationWithBundle(bundle,null,null);
                }

            } break;
        }
    }

    /**
     * Opens HomeActivity on the given tab and forwards the action code and the missed-call display
     * number from the launching intent. For example, a missed-call tap sends tab 2 with action 7.
     * It dereferences getIntent().getExtras() unchecked, relying on handleAction having found
     * extras.
     */
    private void showHomeScreen(int position) {
        Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", position);
        Intent i = new Intent(Constants.CURRENT_TAB);
        i.putExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", position);
        i.putExtra(Constants.ZANGI_ACTION, getIntent().getExtras().getInt(Constants.ZANGI_ACTION));
        i.putExtra(Constants.MISSED_CALL_DISPLAY_NUMBER, getIntent().getExtras().getString(Constants.MISSED_CALL_DISPLAY_NUMBER));
        Engine.getInstance().getScreenService().showFragment(HomeActivity.class, i,null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        if ((HomeActivity.getInstance() == null) &&
                (CallingFragmentActivity.getInstance() == null) &&
                (ConversationManager.INSTANCE.getActivity() == null)) {
            // No screen of the app is alive: route through the splash activity, except for chat notifications
            new Handler().post(new Runnable() {
                public void run() {
                    Bundle bundle = getIntent().getExtras();
                    Intent splashIntent = new Intent(NavigationManagerActivity.this, NavigationManagerSplashActivity.class);
                    // Together these flags start the splash in a new task after clearing the
                    // existing one, so the splash becomes its only activity.
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (bundle != null) {
                        splashIntent.putExtras(bundle);
                        int action = bundle.getInt(Constants.ZANGI_ACTION);
                        // HomeActivity was null when onCreate checked, so unless one starts
                        // meanwhile, handleAction opens the chat through ConversationManager.
                        if (action == ACTION_SHOW_SMS) {
                            handleAction(getIntent());
                            return;
                        }
                    }

                    startActivity(splashIntent);
                }
            });
        } else {
            // With any of the three screens alive, the action is handled synchronously.
            handleAction(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is neither stored with setIntent nor dispatched; only onCreate handles
        // actions.
        super.onNewIntent(intent);
        Log.i(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // finishAfterTransition needs API 21 or higher, so older devices call finish. Finishing in
        // onPostResume removes the trampoline once its navigation has been started.
        if (Build.VERSION.SDK_INT>20) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "!!!!!onResume");
    }

    /**
     * Finishes the contact info, map picker, gallery and group members activities held by
     * ConversationManager, skipping any whose weak reference or referent is null.
     */
    private void clearActivitiesForNewConversation() {
        if (ConversationManager.INSTANCE.getContactInfoActivity() != null && ConversationManager.INSTANCE.getContactInfoActivity().get() != null) {
            ConversationManager.INSTANCE.getContactInfoActivity().get().finish();
        }
        if (ConversationManager.INSTANCE.getMapLocationPickerActivity() != null && ConversationManager.INSTANCE.getMapLocationPickerActivity().get() != null) {
            ConversationManager.INSTANCE.getMapLocationPickerActivity().get().finish();
        }
        if (ConversationManager.INSTANCE.getGalleryActivity() != null && ConversationManager.INSTANCE.getGalleryActivity().get() != null) {
            ConversationManager.INSTANCE.getGalleryActivity().get().finish();
        }
        if (ConversationManager.INSTANCE.getGroupMembersActivity() != null && ConversationManager.INSTANCE.getGroupMembersActivity().get() != null) {
            ConversationManager.INSTANCE.getGroupMembersActivity().get().finish();
        }
    }
}
