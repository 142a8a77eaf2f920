/*
 * Handles notification actions after a cold start, when NavigationManagerActivity launches it with
 * the original extras in a cleared task. Its handler runs from onResume on the current intent. It
 * mirrors the trampoline's missed-call and contact share branches but navigates through the screen
 * service's showFragmentFromSplash. Its chat branch first tries a foreground conversation screen,
 * then the chat inside a video call, and only then opens HomeActivity.
 */
package com.zalrebex.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.enums.ActivityNavigation;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.phone.ScreenVideoCall;
import com.zalrebex.project.screens.sms.ConversationView;

/**
 * Splash screen with the main layout. It handles its latest intent's action on every resume
 * and never finishes itself.
 */
public class NavigationManagerSplashActivity extends Activity {

    /**
     * These codes match those in NavigationManagerActivity; only these three have cases here.
     */
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    private static final long delayTime = 1000;

    private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();

    private void handleAction(Intent _intent) {
        Bundle data = _intent.getExtras();
        // As in the trampoline, missing extras or a missing action key end the call before any
        // navigation.
        if (data == null || data.get(Constants.ZANGI_ACTION) == null) {
            return;
        }

        Log.i(TAG, "Action=" + data.getInt(Constants.ZANGI_ACTION));


        int action = data.getInt(Constants.ZANGI_ACTION);
        switch (action) {
            case ACTION_SHOW_MISSED_CALL: {
                // Unlike the trampoline, a live calling screen means the missed-call action only
                // logs and does not navigate.
                if (CallingFragmentActivity.getInstance() != null) {
                    Log.i(TAG, "has calling activity");
                } else {
                    // Setting true marks that the missed-call notification was opened through the
                    // splash route.
                    Engine.getInstance().getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN",true);
                    showHomeScreen(2);
                    MainApplication.Companion.getMainContext().sendBroadcast(
                            new Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"));
                }
            }
            break;
            case ACTION_SHOW_CONTSHARE_SCREEN: {
                // A live calling screen drops the contact share action, as in the trampoline.
                if (CallingFragmentActivity.getInstance() != null) {
                    Log.i(TAG, "has calling activity");
                } else {
                    Bundle bundle = getIntent().getExtras();
                    bundle.putSerializable("com.voltamovement.org.voltasecurecommunications.NAVIGATION_TYPE", ActivityNavigation.SHOW_CONTACT);
                    bundle.putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 2);
                    Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 2);
                    Intent intent = new Intent(Constants.CURRENT_TAB);
                    intent.putExtras(bundle);
                    Engine.getInstance().getScreenService().showFragment(HomeActivity.class, intent,null,false);
                    Engine.getInstance().hideJoinNotification();
                }
            }
            break;
            case ACTION_SHOW_SMS: {
                MsgNotification mn = data.getParcelable(Constants.NOTIFY_UNREAD_MSG);
                String jid = "";
                if (mn != null) {
                    jid = mn.getJid();
                }

                if (getIntent().getBooleanExtra(Constants.HIDE_CALL_NOTIFICATION,false)) {
                    Engine.getInstance().hideRecentNotif();
                }

                // If the conversation screen's weak reference still holds an activity and the
                // engine is not in background mode, the whole intent goes to ConversationManager
                // and the switch ends.
                if ((ConversationManager.INSTANCE.getActivity() != null) && (ConversationManager.INSTANCE.getActivity().get() != null)
                        && !Engine.getInstance().isBackGroundMode()) {
                    ConversationManager.INSTANCE.openConversationWithIntent(_intent,null,null);
                    Log.i(TAG, "!!!!!Start from calling chat");
                    break;
                } else if ((CallingFragmentActivity.getInstance() != null) && ScreenVideoCall.fromVideo) {
                    Log.i(TAG, "!!!!!Start for video");
                    sendBroadcast(new Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL).
                            putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", jid).
                            putExtra("show", true));
                    break;
                }

                // With a live HomeActivity, a ConversationView is shown from the bundle only when
                // ConversationManager holds no activity reference at all. If it holds a reference,
                // even a cleared one, nothing is shown.
                if (HomeActivity.getInstance() != null) {
                    Bundle bundle = getIntent().getExtras();
                    if (ConversationManager.INSTANCE.getActivity() == null) {
                        Engine.getInstance().getScreenService().showFragment(ConversationView.class, bundle);
                        Log.i(TAG, "!!!!!Start home 1");
                    }
                    Log.i(TAG, "!!!!!Start home");
                } else {
                    // Without HomeActivity the bundle is tagged SHOW_CHAT with tab 0, as in the
                    // trampoline, and the home screen starts through showFragmentFromSplash.
                    Bundle bundle = getIntent().getExtras();
                    bundle.putSerializable("com.voltamovement.org.voltasecurecommunications.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT);
                    Log.i(TAG, "!!!!!Start direct");
                    Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);
                    Intent iii = new Intent(Constants.CURRENT_TAB);
                    bundle.putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);
                    iii.putExtras(bundle);

                    Engine.getInstance().getScreenService().showFragmentFromSplash(HomeActivity.class, iii, null);
                }
            }
        }
    }

    /**
     * Same as the trampoline's helper but routed through showFragmentFromSplash. For example,
     * action 7 opens tab 2 and forwards action 7 and the display number. The extras are
     * dereferenced unchecked, as handleAction has already found them.
     */
    private void showHomeScreen(int position) {
        Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", position);
        Intent i = new Intent(Constants.CURRENT_TAB);
        i.putExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", position);
        i.putExtra(Constants.ZANGI_ACTION, getIntent().getExtras().getInt(Constants.ZANGI_ACTION));
        i.putExtra(Constants.MISSED_CALL_DISPLAY_NUMBER, getIntent().getExtras().getString(Constants.MISSED_CALL_DISPLAY_NUMBER));
        Engine.getInstance().getScreenService().showFragmentFromSplash(HomeActivity.class, i,null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.i(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "!!!!!onResume");
        // onNewIntent stores each new intent, so getIntent() is the latest one. Each resume
        // handles its action.
        handleAction(getIntent());
    }

}
