/*
 * Base activity that the app's screens extend. It gives them access to the services held by the
 * Engine singleton. It also tracks every broadcast receiver registered through it, so that
 * onDestroy can unregister whatever is left. It applies the stored app language in
 * attachBaseContext and handles the back, menu and volume keys. On resume it records itself as the
 * engine's current activity. Static helpers ask for contact permission, then open the add-contact
 * or contact-info screen; the static screnPosition passes a screen flag from one helper overload
 * to the code that builds the intent.
 */
package com.zalrebex.project;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.project.addcontact.AddContact;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.ISignalingService;
import com.zalrebex.project.core.services.IZangiConfigurationService;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.IZangiRecentService;
import com.zalrebex.project.core.services.IZangiSoundService;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.IStorageService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.items.ContactInfoItem;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.ContactInfoActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.services.IScreenService;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public abstract class AbstractZangiActivity extends AppCompatActivity {
    public static final int ADD_TO_CONTACT_REQUEST_CODE = 2445;
    /**
     * Holds each receiver registered through registerReceiver(receiver, filter) and not yet
     * unregistered by the caller. Because it is a set, registering the same receiver twice keeps a
     * single entry.
     */
    HashSet<BroadcastReceiver> receivers;
    /**
     * Static, so onCreate of whichever activity was created last renames it for all instances, and
     * log lines from an older activity may carry a newer class name.
     */
    private static String TAG = AbstractZangiActivity.class.getCanonicalName();
    /**
     * Only the values 1 and 2 cause the Screen_flag extra to be added. Any other value, including
     * the default 0, adds nothing.
     */
    private static int screnPosition = 0;

    public AbstractZangiActivity() {
        this.receivers = new HashSet<>();
    }

    protected Engine getEngine() {
        return Engine.getInstance();
    }

    protected IZangiConfigurationService getConfigurationService() {
        return Engine.getInstance().getConfigurationService();
    }

    protected IZangiMessagingService getMessagingService() {
        return Engine.getInstance().getMessagingService();
    }

    protected IStorageService getStorageService() {
        return Engine.getInstance().getStorageService();
    }

    protected IScreenService getScreenService() {
        return getEngine().getScreenService();
    }

    protected ISignalingService getSignallingService() {
        return Engine.getInstance().getSignallingService();
    }

    protected IZangiRecentService getRecentService() {
        return Engine.getInstance().getRecentService();
    }

    protected IZangiSoundService getSoundService() {
        return Engine.getInstance().getSoundService();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "!!!!!!!!TRIM ON LOW MEMORY!!!!!!!! level = " + level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    public boolean isReceiverRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }

    /**
     * The platform's IllegalArgumentException for a receiver that is not registered is logged
     * rather than thrown. When onDestroy is true the set is left alone, because the caller is
     * iterating it and removes entries through the iterator; removing here would make that
     * iterator fail on its next step.
     */
    public void unregisterReceiver(BroadcastReceiver receiver, boolean onDestroy) {
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "!!!!!Can't remove receiver " + receiver + e.getMessage() + " onDestroy=" + onDestroy);
        }
        if(!onDestroy) {
            receivers.remove(receiver);
        }
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Routes the platform override through the tracked path so the receivers set stays in step
        // with what is actually registered.
        unregisterReceiver(receiver, false);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The receiver is added to the set only after the platform call returns without throwing,
        // so a failed registration is never tracked.
        Intent intent = super.registerReceiver(receiver, filter);
        receivers.add(receiver);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the close animations apply to the transition away
        // from this activity.
        overridePendingTransition(R.anim.freeze_close, R.anim.close_conversation_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getLocalClassName();
        ImageLoader.addImageCache(getSupportFragmentManager(), 0.05F);
        Log.i(TAG, "!!!!!onCreate");

        // Opening animation pair for this activity's entrance.
        overridePendingTransition(R.anim.slide_left_open,
                R.anim.freeze_open);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "!!!!!onDestroy");
        // Each receiver is unregistered with onDestroy=true and then removed through the iterator.
        // The Throwable catch keeps one failing receiver from stopping the rest.
        Iterator<BroadcastReceiver> iterator = receivers.iterator();
        while(iterator.hasNext()){
            BroadcastReceiver r = iterator.next();
            try {
                unregisterReceiver(r, true);
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage() + r);
            }
            iterator.remove();
        }
        receivers.clear();
        // Every destroy pushes the stored missed-calls count to the badge, using 0 when no count
        // is stored.
        BadgeManager.INSTANCE.setMissedCallsCount(getConfigurationService().getInt(Constants.MISSED_CALLS_COUNT, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "!!!!!onResume");
        // The engine's current activity becomes whichever activity resumed most recently.
        getEngine().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Both branches call super.onPause. They differ only in the log text, which marks a
        // HomeActivity pausing while AVSession reports an active session.
        if (AVSession.hasActiveSession() && this instanceof HomeActivity) {
            super.onPause();
            Log.i(TAG, "!!!!!half onPause");
        } else {
            super.onPause();
            Log.i(TAG, "!!!!!onPause");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If processKeyDown consumes the key, the default handling in super is skipped.
        return this.processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when the key is consumed. A first back press (repeat count 0) on any screen
     * type except HOME_T1 is always consumed; a held back key with repeat count 1 falls through to
     * false, and so does the back key on HOME_T1. A first menu press is consumed. Volume keys are
     * only logged on AV_T screens and then return false, so the system still changes the volume.
     */
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if(TAG != null) {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && BaseScreen.getType() != BaseScreen.SCREEN_TYPE.HOME_T1) {
                if(Build.VERSION.SDK_INT >= 19) {
                    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }

                // A HomeActivity with no fragments left on the back stack goes to the launcher
                // instead of finishing. Otherwise the normal back handling, with its close
                // animation, runs.
                if(this instanceof HomeActivity && this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    goToBackground();
                } else {
                    this.onBackPressed();
                }

                return true;
            }
            if(keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
                    return true;
                }
            } else if(BaseScreen.getType() == BaseScreen.SCREEN_TYPE.AV_T) {
                Log.d(TAG, "intercepting volume changed event");
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZangiPermissionUtils.onPermissionActivityResult(this, requestCode, permissions, grantResults);
    }

    /**
     * A new ContactInfoItem is built only when AddContact holds none; otherwise the stored item is
     * kept and only the intent is launched. With firstName empty and a normalized number, the
     * profile lookup picks between two entries: zangi 1 plus the profile names, or zangi 0. With
     * no normalized number but a non-empty number or email, a plain entry with no label is made. A
     * given firstName sets only the name and leaves the number list empty.
     */
    private static void openAddContactActivity(Context context, String number, String email, String firstName, boolean startResult) {
        Intent intent = new Intent(context, AddContact.class);
        // screnPosition is static and set only by the int overload. It is reset once read, so
        // later calls through other overloads do not see the last value.
        if(screnPosition == 1 || screnPosition == 2) {
            intent.putExtra("Screen_flag", true);
        }
        screnPosition = 0;

        if(AddContact.Companion.getContactInfoItem() == null) {
            ContactInfoItem itemInfo = new ContactInfoItem();
            ArrayList<ContactNumber> list = new ArrayList<>();

            // A null result skips the profile lookup and falls to the plain number/email branch.
            String e164 = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true);
            if(firstName == null || TextUtils.isEmpty(firstName)) {
                if(e164 != null) {
                    Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(e164);
                    if(profile != null) {
                        ContactNumber num = new ContactNumber();
                        num.setNumber(number);
                        num.setEmail(email);
                        num.setZangi(1);
                        num.setLabel(context.getString(R.string.title_mobile));
                        list.add(num);
                        itemInfo.setZNumbers(list);
                        if(!TextUtils.isEmpty(profile.getFirstName())) {
                            itemInfo.setFirstName(profile.getFirstName());
                        }

                        if(!TextUtils.isEmpty(profile.getLastName())) {
                            itemInfo.setLastName(profile.getLastName());
                        }
                    } else {
                        ContactNumber num = new ContactNumber();
                        num.setNumber(number);
                        num.setEmail(email);
                        num.setZangi(0);
                        num.setLabel(context.getString(R.string.title_mobile));
                        list.add(num);
                        itemInfo.setZNumbers(list);
                    }
                } else if((number != null && !number.isEmpty()) || (email != null && !email.isEmpty())) {
                    ContactNumber num = new ContactNumber();
                    num.setNumber(number);
                    num.setEmail(email);
                    list.add(num);
                    itemInfo.setZNumbers(list);
                }
            } else {
                itemInfo.setFirstName(firstName);
            }

            // Clears the helper's current contact before the new item is stored. The avatar is
            // then built from the number list, which may be empty.
            ContactsManagerHelper.INSTANCE.setZangiCurrentContact(null);
            itemInfo.setBitmap(ProjectUtils.getProfileImage(list, "", context, true));

            AddContact.Companion.setContactInfoItem(itemInfo);
        }

        // Only an Activity can receive the result with request code 2445. Any other context, or
        // startResult false, gets a plain startActivity.
        if(startResult && context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, ADD_TO_CONTACT_REQUEST_CODE);
        } else {
            context.startActivity(intent);
        }
    }

    public static void startAddContactActivity(Context context, String number, String email, String firstName) {
        startAddContactActivity(context, number, email, firstName, false);
    }

    /**
     * The flag is stored before the permission request and is read when the callback opens the
     * screen.
     */
    public static void startAddContactActivity(Context context, String number, String email, String firstName, int screenFlag) {
        screnPosition = screenFlag;
        startAddContactActivity(context, number, email, firstName, false);
    }

    public static void startAddContactActivity(Context context, String number, String email, String firstName, boolean startActivityForResult) {
        // Opening waits for the permission helper's callback. The lambda returns null because the
        // callback type expects a return value.
        ContactsManager.INSTANCE.askContactPermissionIfNeeded(true, () -> {
            openAddContactActivity(context, number, email, firstName, startActivityForResult);
            return null;
        });
    }

    public static void startAddContactActivity(Context context, boolean startActivityForResult) {
        ContactsManager.INSTANCE.askContactPermissionIfNeeded(true, () -> {
            openAddContactActivity(context, startActivityForResult);
            return null;
        });
    }

    /**
     * Launches AddContact without reading or changing its stored ContactInfoItem or screnPosition.
     */
    private static void openAddContactActivity(Context context, boolean startResult) {
        Intent intent = new Intent(context, AddContact.class);
        if(startResult && context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, ADD_TO_CONTACT_REQUEST_CODE);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * A null context is ignored. The recent flag is stored in ContactsManagerHelper before the
     * launch so the screen can read it.
     */
    public static void startContactInfoACtivity(Context context, boolean isRencent) {
        if(context != null) {
            ContactsManagerHelper.INSTANCE.setRecentInfo(isRencent);
            Intent intent = new Intent(context, ContactInfoActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // "default" means follow the system locale's language. For example, a stored "fr" leads to
        // setLocale(newBase, "fr", null), while "default" passes the system language and Locale.
        // This runs before super.attachBaseContext, so the Engine must already be available.
        String appLangCode = getEngine().getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        Context context = null;
        if (!appLangCode.equals("default")) {
            context = SystemServiceManager.INSTANCE.setLocale(newBase, appLangCode, null);
        } else {
            context = SystemServiceManager.INSTANCE.setLocale(newBase, Resources.getSystem().getConfiguration().locale.getLanguage(), Resources.getSystem().getConfiguration().locale);
        }

        super.attachBaseContext(context);
    }


    /**
     * Opens the home launcher through the engine's main context, which needs
     * FLAG_ACTIVITY_NEW_TASK. Any exception, such as a missing main context, is logged instead of
     * propagated.
     */
    public static void goToBackground() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.putExtra("EXIT", true);
        try {
            Engine mainEngine = Engine.getInstance();
            Context context = mainEngine.getMainContext();
            context.startActivity(startMain);
        } catch (Exception ex) {
            Log.i(TAG, "goToBackground = " + ex.getMessage());
        }
    }
}
