/*
 * Routes screen navigation for the app: most showFragment variants pick a host activity for the
 * target class, copy the caller's extras, start it from the application context and record the
 * target's canonical name in a four-slot history that getCurrentScreen reads back. Call,
 * registration, bring-to-front and media helpers build their own intents, and some of them start
 * for a result through the given activity or fragment. Storage screens open once
 * ZangiPermissionUtils reports the permission, either at once or through the callback it is given.
 * The arguments bundle and action-handled flag are plain holders shared between callers, and
 * start() clears the history.
 */
package com.zalrebex.project.services.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TimingLogger;

import androidx.fragment.app.Fragment;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainActivity;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.services.impl.BaseService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.EmptyActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.register.RegistrationActivity;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ForwardMessageActivity;
import com.zalrebex.project.screens.sms.ForwardMessageFragment;
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;
import com.zalrebex.project.services.IScreenService;
import com.zalrebex.project.utils.ProtectedAppHandlerKt;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenService extends BaseService implements IScreenService {

    private static final String TAG = ScreenService.class.getCanonicalName();

    /**
     * Slot of the newest history entry, or -1 when the history is empty; setCurrentScreen keeps it
     * in 0..3 by taking it modulo the array length.
     */
    private int mLastScreensIndex = -1;
    /**
     * Ring of the last four screen names. After four pushes the next name overwrites slot 0.
     */
    private String[] mLastScreens = new String[]{null, null, null, null};

    /**
     * Holds a bundle between a setArguments call and a later getArguments call. It starts empty,
     * not null.
     */
    Bundle arguments = new Bundle();

    /**
     * Flag that callers set and read to mark whether an action has been handled.
     */
    boolean actionHandled = false;

    @Override
    public boolean start() {
        Log.d(TAG, "starting...");
        // Resets the history so that getCurrentScreen(0) returns "" until the next screen is
        // recorded.
        mLastScreensIndex = -1;
        mLastScreens = new String[]{null, null, null, null};
        return true;
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "stopping...");
        return true;
    }

    @Override
    public boolean showFragment(String fragmentName) {
        try {
            // Resolves the class from its fully qualified name. An unknown name is logged and
            // gives false, and nothing is started.
            return showFragment(Class.forName(fragmentName), new Intent(MainApplication.Companion.getMainContext(), BaseFragmentActivity.class), null, false);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }

    @Override
    public boolean showFragment(Class<?> clss) {
        return showFragment(clss, new Intent(MainApplication.Companion.getMainContext(), BaseFragmentActivity.class), null, false);
    }

    @Override
    public boolean showFragment(Class<?> clss, Bundle params) {
        Intent _intent = new Intent(MainApplication.Companion.getMainContext(), BaseFragmentActivity.class);
        if (clss.equals(ConversationView.class)) {
            // Only a conversation target gets CLEAR_TOP, so activities above an existing host are
            // cleared instead of another one being stacked.
            _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        _intent.putExtras(params);
        return showFragment(clss, _intent, null, false);
    }

    @Override
    public boolean showFragment(Class<?> clss, String screen_id) {
        Intent _intent = new Intent(MainApplication.Companion.getMainContext(), BaseFragmentActivity.class);
        _intent.putExtra("id", screen_id);
        return showFragment(clss, _intent, null, false);
    }

    @Override
    public boolean showFragmentFromSplash(Class<?> clss, Intent _intent, Activity act) {
        // Same routing as the main showFragment, with fewer cases. A conversation target skips
        // starting an activity and is opened by ConversationManager, but it is still recorded in
        // the history.
        Intent intent;
        Context context = MainApplication.Companion.getMainContext();
        if (clss.equals(HomeActivity.class)) {
            intent = new Intent(context, HomeActivity.class);
        } else if (clss.equals(ConversationView.class)) {
            ConversationManager.INSTANCE.openConversationWithIntent(_intent, null, null);
            setCurrentScreen(clss.getCanonicalName());
            return true;
        } else {
            intent = new Intent(context, BaseFragmentActivity.class);
        }
        // The caller's flags are copied only when its intent carries extras, so a caller intent
        // with flags but no extras adds no flags.
        if (_intent.getExtras() != null) {
            intent.putExtras(_intent.getExtras());
            intent.addFlags(_intent.getFlags());
        }

        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.FragmentName", clss);
        Log.i(TAG, "Show fragment!!!!!" + clss.getCanonicalName());
        MainApplication.Companion.getMainContext().startActivity(intent);
        setCurrentScreen(clss.getCanonicalName());
        return true;
    }

    @Override
    public boolean showFragment(Class<?> clss, Intent _intent, Activity act, Boolean toRight) {
        // TimingLogger writes its splits only when the "AAA" tag is loggable at VERBOSE level.
        TimingLogger timings = new TimingLogger("AAA", "pf -> showFragment");
        timings.addSplit("A");
        Log.i(TAG, "!!!!! Showing " + clss);
        Intent intent;
        Log.i(TAG, "Current Screen!!!!!" + getCurrentScreen(0));
        Context context = MainApplication.Companion.getMainContext();
        // The host activity depends on the target. Home starts itself, a conversation runs inside
        // EmptyActivity, a forward-message fragment runs inside ForwardMessageActivity, and any
        // other class is hosted by BaseFragmentActivity.
        if (clss.equals(HomeActivity.class)) {
            intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // This branch only logs. It adds no flags and finishes nothing.
            if (BaseFragmentActivity.sInstance != null && HomeActivity.getInstance() != null) {
                Log.i(TAG, "BaseActivity finished!!!!!");
            }
        } else if (clss.equals(ConversationView.class)) {
            timings.addSplit("B");
            intent = new Intent(context, EmptyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // While a calling screen exists, PREVIOUS_IS_TOP is added. CLEAR_TOP is also added
            // only when no home activity instance exists.
            if (CallingFragmentActivity.getInstance() != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                if (HomeActivity.getInstance() == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
        } else if (clss.equals(ForwardMessageFragment.class)) {
            intent = new Intent(context, ForwardMessageActivity.class);
        } else {
            intent = new Intent(context, BaseFragmentActivity.class);
        }
        if (_intent.getExtras() != null) {
            intent.putExtras(_intent.getExtras());
            intent.addFlags(_intent.getFlags());
            // The action is written again as an int. If the caller's extras have no such key,
            // getInt writes 0.
            intent.putExtra(Constants.ZANGI_ACTION, _intent.getExtras().getInt(Constants.ZANGI_ACTION));
        }

        Log.i(TAG, "Show fragment!!!!!" + clss.getCanonicalName());
        // The target Class is passed as a Serializable extra so that the host activity can tell
        // which fragment to show.
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.FragmentName", clss);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        MainApplication.Companion.getMainContext().startActivity(intent);
        // The screen is recorded once startActivity returns, not when the activity is actually
        // shown.
        setCurrentScreen(clss.getCanonicalName());

        timings.dumpToLog();
        return true;
    }

    @Override
    public boolean showFragment(Class<?> clss, Activity act, Intent _intent, int flag) {
        // The class argument is not used here. The flag is passed as the request code, and this
        // variant does not touch the screen history.
        if (act != null) {
            act.startActivityForResult(_intent, flag);
            return true;
        } else {
            return false;
        }

    }

    @Override
    public String getCurrentScreen(int number) {
        // A positive number looks back that many entries from the newest one. For example, with
        // index 2, number 1 reads slot 1, and number 3 returns "". After the index wraps to 0, any
        // positive number returns "".
        if (number > 0) {
            if (mLastScreensIndex < number) {
                return "";
            }
            return this.mLastScreens[mLastScreensIndex - number];
        }

        if (mLastScreensIndex < 0) {
            return "";
        }

        // With number 0 this reads the newest slot.
        return this.mLastScreens[mLastScreensIndex - number];
    }

    @Override
    public void setCurrentScreen(String fragmentName) {
        // A name equal to the current top is not pushed again, so repeated navigation to the same
        // screen leaves one entry.
        if (!getCurrentScreen(0).equals(fragmentName)) {
            // The index is incremented before the modulo. For example, index 3 becomes 4, the name
            // goes into slot 0, and the index is then stored as 0.
            mLastScreens[++mLastScreensIndex % mLastScreens.length] = fragmentName;
            mLastScreensIndex = mLastScreensIndex % mLastScreens.length;
        }
    }

    @Override
    public void setProgressInfoText(String text) {

    }

    @Override
    public void runOnUiThread(Runnable r) {
        // If there is no current activity, the runnable is dropped and only an error is logged.
        if (Engine.getInstance().getCurrentActivity() != null) {
            Engine.getInstance().getCurrentActivity().runOnUiThread(r);
        } else {
            Log.e(getClass().getCanonicalName(), "No Main activity");
        }
    }

    @Override
    public boolean showCallScreen() {
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), CallingFragmentActivity.class);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle();
            intent.putExtras(extras);

            Log.i(TAG, "!!!!!showCallScreen ");
            // A calling screen that reports itself busy is finished before the new call intent is
            // sent.
            if(CallingFragmentActivity.getInstance() != null && CallingFragmentActivity.getInstance().isBusyScreen()) {
                CallingFragmentActivity.getInstance().finish();
            }
            // The intent is also stored in the static field on CallingFragmentActivity, so that
            // the activity can read it there.
            CallingFragmentActivity.intent = intent;
            if (CallingFragmentActivity.getInstance() != null) {
                MainApplication.Companion.getMainContext().startActivity(intent);
            } else {
                // With no calling instance, the launch goes through a PendingIntent with a fixed
                // request code of 98765, and send() fires it at once.
                PendingIntent pi = PendingIntent.getActivity(MainApplication.Companion.getMainContext(), 98765, intent, 0);
                pi.send();
                if(ProtectedAppHandlerKt.isMIUI()){
                    // On MIUI a one-shot timer checks after 5000 ms. If the calling screen still
                    // does not exist while an AV session is active, a configuration flag is stored
                    // as false. The task cancels its own timer so the timer thread ends.
                    final Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(CallingFragmentActivity.getInstance() == null && AVSession.getActiveSession() != null){
                                Log.i(TAG, "tag");
                                getConfigurationService().putBoolean("com.voltamovement.org.voltasecurecommunications.XIA0MI_PERMISSION_CHECK", false);
                            }
                            timer.cancel();
                        }
                    };

                    timer.schedule(timerTask, 5000);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean bringToFront(int action, String[]... params) {
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), MainActivity.class);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("action", action);

            // Each params array is taken as a key/value pair only when it has exactly two
            // elements. For example, {"k","v"} adds extra k=v, while {"a"} or {"a","b","c"} are
            // ignored.
            for (String[] ss : params) {
                if (ss.length == 2) {
                    intent.putExtra(ss[0], ss[1]);
                }
            }

            MainApplication.Companion.getMainContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void startRegistrationScreen(RegistrationActivity.StackEnum key) {
        Intent intent = new Intent(MainApplication.Companion.getMainContext(),
                RegistrationActivity.class);
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", key);
        // When a main activity exists, registration starts for a result so its outcome returns
        // there. Without one, the screen starts from the application context and therefore needs
        // NEW_TASK.
        Activity activity = Engine.getInstance().getMainActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.Companion.getMainContext().startActivity(intent);
        }
    }

    @Override
    public void checkEmailIsSuccessAndShowHomeScreen() {
        RegistrationActivity.StackEnum stackEnum;
        AppUserManager appUserManager = AppUserManager.INSTANCE;
        // Having an email without a successful profile leads to profile setup. Otherwise
        // auto-login goes to Home, and without auto-login the user is asked for a user ID.
        if (appUserManager.isHaveEmail() && !appUserManager.isProfileSuccess()) {
            stackEnum = RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN;
            startRegistrationScreen(stackEnum);
        } else {
            if (LoginManager.INSTANCE.getAutoLogin()) {
                showFragment(HomeActivity.class);
            } else {
                stackEnum = RegistrationActivity.StackEnum.ENTER_USER_ID;
                startRegistrationScreen(stackEnum);
            }
        }
    }

    @Override
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public boolean isActionHandled() {
        return actionHandled;
    }

    @Override
    public void setActionHandled(boolean handle) {
        actionHandled = handle;
    }

    @Override
    public void removeLastScreen() {
        // This does nothing on an empty history. Otherwise it clears the newest slot and steps the
        // index back, so a removal right after a wrap to slot 0 leaves the history reading as
        // empty.
        if (mLastScreensIndex < 0) {
            return;
        }
        mLastScreens[mLastScreensIndex] = null;
        --mLastScreensIndex;
    }

    @Override
    public void openZangiFileGalleryActivity(Activity _activity, DestinationType _type, Bundle _args) {
        // The permission is checked against the current activity, while the gallery is started
        // from _activity. A true return starts it at once, and the callback starts it only when it
        // receives a true result.
        if (ZangiPermissionUtils.hasPermission(Engine.getInstance().getCurrentActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, (list, result) -> {
            if (result) {
                _activity.startActivity(checkPermissionAndInitGalleryIntent(_activity, _type, _args));
            }
        })) {
            _activity.startActivity(checkPermissionAndInitGalleryIntent(_activity, _type, _args));
        }
    }

    @Override
    public void openZangiFileGalleryActivityForResult(Activity _activity, DestinationType _type, int _requestCode, Bundle _args) {
        // A null intent means the storage permission is missing, and then nothing is started.
        Intent _intent = checkPermissionAndInitGalleryIntent(_activity, _type, _args);
        if(_intent == null) {
            return;
        }
        _activity.startActivityForResult(_intent, _requestCode);
    }

    @Override
    public void openZangiFileGalleryActivityForResult(Fragment _fragment, DestinationType _type, int _requestCode, Bundle _args) {
        // The intent is built from the fragment's activity, but the result is delivered to the
        // fragment.
        Intent _intent = checkPermissionAndInitGalleryIntent(_fragment.getActivity(), _type, _args);
        if(_intent == null) {
            return;
        }
        _fragment.startActivityForResult(_intent, _requestCode);
    }

    private Intent checkPermissionAndInitGalleryIntent(Activity _activity, DestinationType _type, Bundle _args) {
        // No callback is passed here, so without the permission the caller gets null and nothing
        // is retried later.
        boolean hasPermission = ZangiPermissionUtils.hasPermission(Engine.getInstance().getCurrentActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, null);
        if (hasPermission) {
            Intent intent = new Intent(_activity, ZangiFileGalleryActivity.class);
            intent.putExtra("DESTINATION_ENUM_KEY", _type);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (_args != null) {
                // The caller's args are merged after the destination extra, so an args entry under
                // DESTINATION_ENUM_KEY replaces the given type.
                intent.putExtras(_args);
            }
            return intent;
        }
        return null;
    }

    @Override
    public void openZangiImageEditActivity(Activity _activity, Bundle _args) {
        // Builds the same edit intent in two places: in the callback, which acts only on a true
        // result, and in the branch taken when the permission is already held.
        if (ZangiPermissionUtils.hasPermission(Engine.getInstance().getCurrentActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, (list, hasPermission) -> {
            if(hasPermission) {
                Intent intent = new Intent(_activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (_args != null) {
                    intent.putExtras(_args);
                }
                _activity.startActivity(intent);
            }
        })) {
            Intent intent = new Intent(_activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (_args != null) {
                intent.putExtras(_args);
            }
            _activity.startActivity(intent);
        }
    }

    @Override
    public void openZangiImageEditActivityForResult(Activity _activity, int _requestCode, Bundle _args) {
        if (ZangiPermissionUtils.hasPermission(Engine.getInstance().getCurrentActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, (list, hasPermission) -> {
            if(hasPermission) {
                Intent intent = new Intent(_activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (_args != null) {
                    intent.putExtras(_args);
                }
                // Started from the activity, so the result comes back to _activity under
                // _requestCode.
                _activity.startActivityForResult(intent, _requestCode);
            }
        })) {
            Intent intent = new Intent(_activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (_args != null) {
                intent.putExtras(_args);
            }
            _activity.startActivityForResult(intent, _requestCode);
        }
    }

    @Override
    public void openZangiImageGalleryActivityForResult(Activity _activity, Fragment _fragment, int _requestCode, Bundle _args) {
        if (ZangiPermissionUtils.hasPermission(Engine.getInstance().getCurrentActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, (list, hasPermission) -> {
            if(hasPermission) {
                // Despite the method name, this opens ZangiImageEditActivity.
                Intent intent = new Intent(_activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (_args != null) {
                    intent.putExtras(_args);
                }
                // A given fragment receives the result. Otherwise the activity does.
                if (_fragment == null) {
                    _activity.startActivityForResult(intent, _requestCode);
                } else {
                    _fragment.startActivityForResult(intent, _requestCode);
                }
            }
        })) {
            Intent intent = new Intent(_activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (_args != null) {
                intent.putExtras(_args);
            }
            if (_fragment == null) {
                _activity.startActivityForResult(intent, _requestCode);
            } else {
                _fragment.startActivityForResult(intent, _requestCode);
            }
        }
    }
}
