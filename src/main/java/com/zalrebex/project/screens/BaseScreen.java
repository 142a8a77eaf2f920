/*
 * Abstract base fragment that the app's screens extend for shared helpers. It reaches every
 * service through the Engine singleton. It changes language and font scale by restarting the
 * activities. It gates media, location and contact pickers behind permission checks, and it opens
 * conversations and sends invitations. It also tears down calls, resolves avatars and display
 * names, and shows mute, block and balance dialogs. The static screen type and toast are shared by
 * all screens. The per-instance flags isSavedInstanceState and isDestroyed follow the fragment
 * lifecycle; back() relies on the first of them. showWhiteListPopUpIfNeeded only finishes once
 * onActivityResult sees its request code, or earlier when no system prompt is shown.
 */
package com.zalrebex.project.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrebex.project.BuyCreditActivity;
import com.zalrebex.project.Engine;
import com.zalrebex.project.ExtensionsKt;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.AledtDialogAdapter;
import com.zalrebex.project.adapter.FontScaleSizeAdapter;
import com.zalrebex.project.adapter.MuteListAdapter;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.UserLastActivity.LastActivity;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.mute.Mute;
import com.zalrebex.project.core.model.recent.ZangiRecentGroup;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.IHttpRegistrationService;
import com.zalrebex.project.core.services.ISignalingService;
import com.zalrebex.project.core.services.IZangiAsyncTasksService;
import com.zalrebex.project.core.services.IZangiConfigurationService;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.IZangiMuteService;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.core.services.IZangiRecentService;
import com.zalrebex.project.core.services.IZangiSoundService;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.impl.IStorageService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.videoconvert.VideoConverter;
import com.zalrebex.project.enums.MultySelectType;
import com.zalrebex.project.items.FontScaleListItem;
import com.zalrebex.project.items.InfoAdditionalItem;
import com.zalrebex.project.items.MultiLanguageListItem;
import com.zalrebex.project.items.MuteListItem;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.contacts.MultiSelectListFragment;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.phone.ScreenVideoCall;
import com.zalrebex.project.screens.register.LoginPagesListener;
import com.zalrebex.project.screens.sms.MapLocationPicker;
import com.zalrebex.project.screens.sms.TakePhotoActivity;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap;
import com.zalrebex.project.services.IMediaRecordAndPlayService;
import com.zalrebex.project.services.IScreenService;
import com.zalrebex.project.services.impl.MediaRecordAndPlay;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.FastDataTimeUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import kotlin.Triple;

public abstract class BaseScreen extends Fragment implements IBaseScreen {

    /**
     * Holds the callback given to showWhiteListPopUpIfNeeded while the battery-optimization prompt
     * is open. onActivityResult calls it and then nulls it, so it fires at most once per request.
     */
    WhiteListRequestCallBack callBack;

    /**
     * Kinds of screen a subclass can report. setScreenType writes one of them into the static
     * mType, so the value is not kept per instance.
     */
    public enum SCREEN_TYPE {
        ABOUT_T,
        AV_QUEUE_T,
        CHAT_T,
        CHAT_WITH_T,
        CHAT_QUEUE_T,
        CODECS_T,
        CODERETRIVE_T,
        CONTACTS_T,
        CONVERSATION_T,
        COUNTRY_T,
        DIALER_T,
        DIFFERENT_T,
        EDITCONTACT_T,
        FILETRANSFER_QUEUE_T,
        FILETRANSFER_VIEW_T,
        GET_CODE_T,
        HOME_T,
        GET_CODE_ERROR,
        HOME_T1,
        HAWK_T,
        IDENTITY_T,
        INTERCEPT_CALL_T,
        GENERAL_T,
        MESSAGING_T,
        MORE_T,
        ROAMING,
        EDITROAMING,
        ADD_ROAMING,
        NATT_T,
        NETWORK_T,
        PRESENCE_T,
        QOS_T,
        SETTINGS_T,
        SETTINGS1_T,
        SETUPSPLASH_T,
        SIGN_T,
        CHAT_SETTING_T,
        CHAT_SETTINGS_T,
        SECURITY_T,
        SPLASH_T,
        PROFILE_T,
        XMPP_CHAT_T,
        TAB_RECENT_T,
        TAB_CONTACTS,
        TAB_HISTORY_T,
        TAB_INFO_T,
        TAB_ONLINE,
        TAB_MESSAGES_T,
        TAB_SMS_T,
        ADD_CONTACT_NEW,
        AV_UTILS,
        CALL_TRYING,
        VIDEO_CALL,
        INCOMING_CALL,
        OUTGOING_CALL,
        IN_CALL,
        SIGN_IN,
        PROXITI_BASE,
        ZNAGI_MESSAGE_DIALOG,
        USER_PROMOTIONS,
        RATE_GET_FRAGMENT,
        GETTING_STARTED_FRAGMENT,
        BALANCE_FRAGMENT,
        AV_T,
        STICKER_GRID_VIEW,
        MY_FREE_MINUTES,
        FREE_MINUTES_LIST,
        SHARE_FACEBOOK,
        BASE_AV_CALL_SCREEN,
        VERIFY_FIRST_LOGIN,
        JOIN_ZANGI,
        FORGOT_PASS,
        GROUP_CHAT,
        RESET_PASS,
        USER_NUMBER,
        SCREEN_VERIFY_NUMBER,
        USER_NUMBER_FORGOT_PASS,
        SMILE_GRID,
        FILE_TANS_FRAGMENT,
        FREE_MINUTES_INFO_FRAGMENT,
        ENTER_PIN_FRAGMENT,
        STICKERS_LIST,
        STICKERS_PREVIEW,
        SCREEN_BUSY,
        SCREEN_UNAVAILABLE,
        THUMBNAIL_GALLERRY_FRAGMENT,
        VIDEO_THUMBNAIL_GALLERRY_FRAGMENT,
        IMAGE_SEND_FRAGMENT,
        MULTISELECT_LIST,
        R_SH_IN_RATE,
        R_SH_IN_SHARE,
        R_SH_IN_INVITE,
        STICKER_SHARE,
        RATES_FRAGMENT,
        SHARED_MEDIA_FRAGMENT,
        ABOUT_CREDIT,
        BALANCE_TRANSFER
    }

    private static String TAG = BaseScreen.class.getCanonicalName();
    /**
     * Static, so it is shared by every BaseScreen instance. The last setScreenType call made by
     * any screen is what getScreenType and getType return for all of them.
     */
    protected static SCREEN_TYPE mType;
    /**
     * Public lock object. setFromTimer(true) calls notify() on it, which wakes one thread waiting
     * on this monitor, if any.
     */
    public final static Object timerMonitor = new Object();
    protected static Boolean waitingSms = false;
    protected String mId;
    public static int REQUEST_CODE_BROWS_FILE = 777;

    /**
     * Bound to the main looper, so the worker thread in showCallBackProgress can post progress and
     * hide steps that touch views on the UI thread.
     */
    final Handler progressBarHandler = new Handler(Looper.getMainLooper());
    private static CountDownTimer myTimer = null;
    private boolean fromTimer;
    /**
     * Holds 86,400,000, the number of milliseconds in 24 hours.
     */
    protected static long daySeconds = 86400000L;
    /**
     * Static and shared by both showCustomToast overloads. Each new toast cancels the previous
     * one, even if another screen created it, so only the latest message stays on screen.
     */
    public static Toast toast;
    public static long time;
    /**
     * True from onSaveInstanceState until the next onViewStateRestored or onResume. back() checks
     * it to skip navigation while the fragment state is already saved.
     */
    private boolean isSavedInstanceState = false;
    private boolean isDestroyed = false;
    /**
     * Request code that marks the battery-optimization settings result, so onActivityResult can
     * tell it apart from other results.
     */
    private int WHITE_LIST_REQUEST_CODE = 9417;

    protected BaseScreen() {
    }

    public String getScreenId() {
        return mId;
    }

    public void setScreenId(String id) {
        mId = id;
    }

    public SCREEN_TYPE getScreenType() {
        return mType;
    }

    public void setScreenType(SCREEN_TYPE t) {
        mType = t;
    }

    @Override
    public String getStringId() {
        return mId;
    }

    /**
     * Reads the argument bundle held by the screen service, not this fragment's own
     * getArguments(), so every screen calling it sees the same shared bundle.
     */
    public Bundle getActivityArgs()  {
        return Engine.getInstance().getScreenService().getArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Static, so subclasses can only hide it, not override it. A call made through
     * BaseScreen.hasBack() returns false whatever the subclass declares.
     */
    public static boolean hasBack() {
        return false;
    }

    @Override
    public boolean hasMenu() {
        return false;
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Persists the chosen language code and applies it to the application-wide resources, then
     * restarts the UI into HomeActivity. When the caller passes "default", the literal "default"
     * is stored and not the resolved code, so getCurrentLanguage resolves it again from the device
     * each time.
     */
    public void setLocale(String lang) {
        if (lang.equals("default")) {
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            getConfigurationService().putString(Constants.LANGUAGE_CODE, "default");
        } else {
            getConfigurationService().putString(Constants.LANGUAGE_CODE, lang);
        }

        Locale myLocale;
        // Portuguese needs special handling. "br" maps to pt_BR and "pt" maps to pt_PT. Any other
        // code becomes a language-only Locale, e.g. "de" gives Locale("de") with no country.
        if (lang.equals("br")) {
            myLocale = new Locale("pt", "BR");
        } else if (lang.equals("pt")) {
            myLocale = new Locale(lang, "PT");
        } else {
            myLocale = new Locale(lang);
        }

        // Changes the configuration of the application context's resources, so resources read
        // through that context afterwards use the new locale. Android 4.2 and later use setLocale;
        // older releases assign the public locale field.
        Configuration config = MainApplication.Companion.getMainContext().getResources().getConfiguration();
        DisplayMetrics dm = MainApplication.Companion.getMainContext().getResources().getDisplayMetrics();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(myLocale);
            MainApplication.Companion.getMainContext().createConfigurationContext(config);
        } else {
            config.locale = myLocale;
        }
        MainApplication.Companion.getMainContext().getResources().updateConfiguration(config, dm);

        // Right-to-left layout is switched on only for the codes "ar" and "fa". Every other
        // language resets it to left-to-right.
        OrientationManager.INSTANCE.setRtl(lang.equals("ar") || lang.equals("fa"));

        // Both long-lived activities are finished and HomeActivity is started fresh, so views
        // inflate again with the new locale. Views that already exist would keep the old strings.
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }

        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }

        // Cached date and time formatting is rebuilt for the new locale; otherwise dates would
        // keep the previous language.
        FastDataTimeUtils.INSTANCE.resetFastDate(myLocale);

        startActivity(new Intent(getContext(), HomeActivity.class));
    }

    /**
     * Returns the stored language code. If "default" is stored, it returns the device language,
     * but only when that code is in R.array.language_cod; otherwise it returns "en". Example: a
     * device language missing from the array yields "en". An explicitly stored code is returned
     * without checking it against the array.
     */
    public String getCurrentLanguage() {
        String lang = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        String[] languageCodStr = getResources().getStringArray(R.array.language_cod);
        List<String> languageCodList = new ArrayList<String>(Arrays.asList(languageCodStr));
        if (lang.equals("default")) {
            lang = Locale.getDefault().getLanguage();
            if (!languageCodList.contains(lang)) {
                lang = "en";
            }

        }
        return lang;
    }

    /**
     * Returns the stored username, or an empty string when none has been saved.
     */
    public String getUsername() {
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
    }

    /**
     * Builds the language picker rows from three resource arrays read by the same index.
     * language_cod and language_nat_arrays must be at least as long as language_arrays, or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    protected List<MultiLanguageListItem> getMultiLanguageList() {
        List<MultiLanguageListItem> multiLanguageList = new ArrayList<MultiLanguageListItem>();
        String[] languageStr = getResources().getStringArray(R.array.language_arrays);
        String[] languageCodStr = getResources().getStringArray(R.array.language_cod);
        String[] languageNatStr = getResources().getStringArray(R.array.language_nat_arrays);
        String lang = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        for (int i = 0; i < languageStr.length; i++) {
            MultiLanguageListItem item = new MultiLanguageListItem();
            item.setLanguageName(languageStr[i]);
            item.setLanguageCod(languageCodStr[i]);
            item.setLanguageDefaultName(languageNatStr[i]);
            // A row is marked active only when its code equals the stored value exactly. If
            // "default" is stored, no row matches unless the code array itself contains "default".
            if (lang.equals(languageCodStr[i]))
                item.setActiveLanguage(true);
            else
                item.setActiveLanguage(false);
            multiLanguageList.add(item);
        }
        return multiLanguageList;
    }

    /**
     * Shows a long toast with the custom layout and returns quietly on a null context. Any
     * inflation or display exception is caught and logged, so a caller never sees a failure.
     */
    public static void showCustomToast(Context _context, String _text) {
        if(_context == null){
            return;
        }try {
            LayoutInflater inflater = LayoutInflater.from(_context);

            View layout = inflater.inflate(R.layout.toast_layout,
                    null);

            TextView text = (TextView) layout.findViewById(R.id.toast_layout_text);
            text.setText(_text);

            // Cancelling the shared static toast first keeps messages from queueing, so a burst of
            // calls shows only the newest text.
            if(toast != null){
             toast.cancel();
            }
            toast = new Toast(_context);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);
            // The layout is inflated with no parent, so it has no window token yet and the toast
            // is shown. A layout already attached to a window is not shown again.
            if(layout.getWindowToken() == null) {
                toast.show();
            }
        }catch (Exception e){
            Log.i(TAG, "showCustomToast error = " + e.getMessage());
        }
    }

    public static SCREEN_TYPE getType() {
        return mType;
    }

    /**
     * Each accessor asks the Engine singleton on every call rather than caching the result, so
     * screens always use the service instance the engine currently holds.
     */
    public static IZangiConfigurationService getConfigurationService() {
        return Engine.getInstance().getConfigurationService();
    }

    public static IZangiMuteService getZangiMuteService() {
        return Engine.getInstance().getZangiMuteService();
    }

    protected static IZangiMessagingService getMessagingService() {
        return Engine.getInstance().getMessagingService();
    }

    public static ZangiStickerService getStickerService() {
        return Engine.getInstance().getZangiStickerService();
    }

    protected IZangiProfileService getZangiProfileService() {
        return Engine.getInstance().getZangiProfileService();
    }

    protected static IZangiAsyncTasksService getAsyncTasksService() {
        return Engine.getInstance().getAsyncTasksService();
    }

    public static ISignalingService getSignalingService() {
        return Engine.getInstance().getSignallingService();
    }

    public static IStorageService getStorageService() {
        return Engine.getInstance().getStorageService();
    }

    protected static IZangiRecentService getRecentService() {
        return Engine.getInstance().getRecentService();
    }

    protected static IZangiSoundService getSoundService() {
        return Engine.getInstance().getSoundService();
    }

    public static IScreenService getScreenService() {
        return Engine.getInstance().getScreenService();
    }

    public static IHttpRegistrationService getRegistrationService() {
        return Engine.getInstance().getRegistrationService();
    }

    public static IMediaRecordAndPlayService getRecordService() {
        return Engine.getInstance().getRecordService();
    }

    public static MediaRecordAndPlay.MediaState getRecordServiceState() {
        return Engine.getInstance().getRecordServiceState();
    }

    /**
     * Common permission pattern. hasPermission returns true when contacts access is already
     * granted, and the action runs at once. Otherwise it requests access, and the callback runs
     * the action only if the user grants it.
     */
    protected void contactClickListener() {
        if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, true, new ZangiPermissionUtils.OnPermissionResult() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionList, boolean success) {
                if (success) {
                    showMultiSelectListFragment();
                }
            }
        })) {
            showMultiSelectListFragment();
        }
    }

    /**
     * Opens the multi-select contact list in conversation-contacts mode, passing the mode through
     * the intent extra that the list fragment reads.
     */
    private void showMultiSelectListFragment() {
        Intent data = new Intent();
        data.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.CONVERSTAION_CONTACTS);
        getScreenService().showFragment(MultiSelectListFragment.class, data, null, false);
    }

    /**
     * Same permission pattern as contactClickListener, here for storage, before the gallery
     * chooser is shown.
     */
    protected void galleryOnClickListener() {
        if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, new ZangiPermissionUtils.OnPermissionResult() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionList, boolean success) {
                if (success) {
                    _openGallery();
                }
            }
        })) {
            _openGallery();
        }
    }

    /**
     * Dialog item 0 opens the image gallery. Item 1 opens the video gallery, but only while no
     * video conversion is running; otherwise it shows a busy message, because the converter serves
     * one job at a time.
     */
    private void _openGallery() {
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.open_galery);

        builder.setItems(new CharSequence[]{MainApplication.Companion.getMainContext().getString(R.string.photo_galery), MainApplication.Companion.getMainContext().getString(R.string.vieo_galery)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        getScreenService().openZangiFileGalleryActivity(getActivity(), DestinationType.SELECT_IMAGE, null);
                    }
                    break;
                    case 1: {
                        if (!VideoConverter.getInstance().isConverting()) {
                            getScreenService().openZangiFileGalleryActivity(getActivity(), DestinationType.SELECT_VIDEO, null);
                        } else {
                            showInfoMessage(R.string.is_on_another_process);
                        }
                    }
                    break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        // Sizing is applied after show(), once the dialog window exists, to force the shared alert
        // width. setCurrentDialog then registers the dialog with AlertDialogUtils.
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Same permission pattern, for location, before the GPS check and the map picker.
     */
    protected void locationClickListener() {
        if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_LOCATION, true, new ZangiPermissionUtils.OnPermissionResult() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionList, boolean success) {
                if (success) {
                    _locationClickListener();
                }
            }
        })) {
            _locationClickListener();
        }
    }

    /**
     * Reads the allowed location providers from secure settings. When that string is present but
     * lacks "gps", the user is asked to turn GPS on. When it is null or contains "gps", the map
     * picker opens directly.
     */
    private void _locationClickListener() {
        String gpsText = getString(R.string.GPS_text);
        String provider = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (provider != null && !provider.contains("gps")) {
            AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
            builder.setTitle(R.string.GPS_title);
            builder.setMessage(gpsText);

            builder.setPositiveButton(getActivity().getString(R.string.turn_on).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    Intent returnIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // NO_HISTORY keeps the settings screen off the back stack, so leaving it
                    // returns straight to this app.
                    returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(returnIntent);
                }
            });
            builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
            AlertDialogUtils.setCurrentDialog(alert);
        } else {
            Intent intent = new Intent(getActivity(), MapLocationPicker.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            // Started through the activity rather than the fragment, so the MAP_RESULT_CODE result
            // goes to the host activity's onActivityResult, not to this fragment's.
            getActivity().startActivityForResult(intent, Constants.MAP_RESULT_CODE);
        }
    }

    /**
     * Needs both storage and camera permission before the photo capture screen opens.
     */
    protected void takePhotoclickListener() {
        if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CAMERA, true, new ZangiPermissionUtils.OnPermissionResult() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionList, boolean success) {
                if (success) {
                    _takePhotoclickListener();
                }
            }
        })) {
            _takePhotoclickListener();
        }
    }

    /**
     * The capture screen is told to take a photo through the "capture_from_camera" extra. Like the
     * map picker, the result goes to the host activity, under FILE_RESULT_CODE.
     */
    private void _takePhotoclickListener() {
        Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
        intent.putExtra("capture_from_camera", "photo");
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivityForResult(intent, Constants.FILE_RESULT_CODE);
    }

    protected void takeVideoClickListener() {
        if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CAMERA, true, new ZangiPermissionUtils.OnPermissionResult() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionList, boolean success) {
                if (success) {
                    _takeVideo();
                }
            }
        })) {
            _takeVideo();
        }
    }

    /**
     * Same capture screen in video mode. EXTRA_VIDEO_QUALITY 0 asks for low-quality recording
     * under the MediaStore convention. The result comes back under the same FILE_RESULT_CODE as
     * photos.
     */
    private void _takeVideo() {
        Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
        intent.putExtra("capture_from_camera", "video");
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        getActivity().startActivityForResult(intent, Constants.FILE_RESULT_CODE);
    }

    /**
     * Chooser for photo (item 0) or video (item 1). Both choices do nothing while
     * CallingFragmentActivity.chatScreenButtonsState is true. Video is also refused while a
     * conversion is running.
     */
    protected void cameraOnClickListener() {
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle("Camera");

        builder.setItems(new CharSequence[]{MainApplication.Companion.getMainContext().getString(R.string.take_photo_title), MainApplication.Companion.getMainContext().getString(R.string.take_video_title)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            takePhotoclickListener();
                        }
                    }
                    break;
                    case 1: {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            if (!VideoConverter.getInstance().isConverting()) {
                                takeVideoClickListener();
                            } else {
                                showInfoMessage(R.string.is_on_another_process);
                            }
                        }
                    }
                    break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Hides the soft keyboard attached to the view's window. It does nothing if the fragment is
     * detached or the view is null.
     */
    public void hideKeyPad(View tView) {
        if (getActivity() == null || tView == null) {
            return;
        }
        InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(tView.getWindowToken(), 0);
    }

    /**
     * Asks for the keyboard twice. The first request is immediate with no flags. The second runs
     * 40 ms later, after requestFocus, and uses SHOW_IMPLICIT; it also puts an EditText's cursor
     * at the end of its text.
     */
    protected void showKeyPad(View tView) {
        if (getActivity() == null || tView == null) {
            return;
        }

        final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);


        tView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task can run after the fragment detaches, so it re-checks
                // getActivity() before touching the input method service.
                if (getActivity() == null) {
                    return;
                }
                tView.requestFocus();
                if (tView instanceof EditText) {
                    ((EditText) tView).setSelection(((EditText) tView).getText().length());
                }
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .showSoftInput(tView, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 40);
        mgr.showSoftInput(tView, 0);
    }

    /**
     * Hides the keyboard for a non-null view and always returns true, so callers can return it
     * straight from an event handler as "consumed".
     */
    protected boolean hideKeyPadBoll(View tView) {
        InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        if (tView != null) {
            mgr.hideSoftInputFromWindow(tView.getWindowToken(), 0);
        }

        return true;
    }

    /**
     * restartInput makes the input method reload the view's editor settings, for example after its
     * input type changed.
     */
    protected void restartImm(View tView) {
        if (getActivity() == null || tView == null) {
            return;
        }
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.restartInput(tView);
    }

    /**
     * Normalizes the number to E.164 without "+" using the stored zip code; a null result means
     * the number is invalid and only a message is shown. It reuses the stored conversation for
     * that number or creates a new single chat. The conversation is opened inside HomeActivity's
     * drawer layout when HomeActivity exists, and standalone otherwise.
     */
    protected void startConversation(String number) {
        String normalNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
        Log.i(TAG, "!!!!!Start conversation with " + normalNumber);
        if (normalNumber == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }
        Conversation conv = Engine.getInstance().getStorageService().getConversationItemByChat(normalNumber);
        if (conv == null) {
            conv = new Conversation();
            conv.createSingleChat(normalNumber);
        }
        // Any open conversation activity is finished before the new one opens. The three-argument
        // overload does the same step after opening instead.
        ConversationManager.INSTANCE.finishActivity();

        HomeActivity homeScreen = HomeActivity.getInstance();
        if (homeScreen == null) {
            ConversationManager.INSTANCE.openConversation(conv, null, null, null, false, false);
        } else {
            ConversationManager.INSTANCE.openConversation(conv, homeScreen, R.id.drawer_layout, null, false, false);
        }
    }

    protected void startConversation(Conversation conv) {
        ConversationManager.INSTANCE.openConversation(conv, null, null, null, false, false);
    }

    /**
     * Same as the single-argument overload, but passes searchItemPosition so the conversation can
     * open at a found message.
     */
    protected void startConversation(Conversation conv, long searchItemPosition) {
        ConversationManager.INSTANCE.openConversation(conv, null, null, searchItemPosition, false, false);
    }

    /**
     * Picks which number to chat with. With several numbers, a dialog lists them and the tapped
     * index selects from the same list. With exactly one number, it opens directly. A null or
     * empty list does nothing. Either way it calls the two-argument overload with isOutgoingSMS
     * false.
     */
    protected void startConversation(final Contact _zangiContact) {
        final List<ContactNumber> zangiNumbers = _zangiContact.getContactNumbers();
        if (zangiNumbers != null) {


            if (zangiNumbers.size() > 1) {
                AledtDialogAdapter aledtDialogAdapter = new AledtDialogAdapter(getActivity(), _zangiContact, AledtDialogAdapter.LOAD_TYPE.ALL);
                AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
                builder.setTitle(R.string.send_message);
                builder.setAdapter(aledtDialogAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        startConversation(zangiNumbers.get(which).getNumber(), false);
                        dialog.dismiss();
                    }
                });
                Dialog alert = builder.create();
                alert.show();
                alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else if (zangiNumbers.size() == 1) {
                startConversation(zangiNumbers.get(0).getNumber(), false);
            }
        }
    }

    /**
     * Validates the number first. It shows invalid_number when normalization fails and
     * send_message_same_number when the number is the registered user's own. It then opens the
     * contacts tab in SINGLE_CHAT mode with whichever of provider id, raw number and email are
     * present.
     */
    protected void showGroupCreationScreen(String _number, String email, String providerId) {
        String normalNumber = ZangiEngineUtils.getE164WithoutPlus(_number, ZangiEngineUtils.getZipCode(), false);
        if (normalNumber == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }

        if (normalNumber.equals(ZangiEngineUtils.getCurrentRegisteredUserId())) {
            showInfoMessage(R.string.send_message_same_number);
            return;
        }

        Bundle bundle = new Bundle();
        if (providerId != null && !providerId.equals("")) {
            bundle.putString("com.voltamovement.org.voltasecurecommunications.selectedcontactextid", providerId);
        }
        if (_number != null) {
            bundle.putString("KEY_SELECTED_NUMBER", _number);
        }
        if (!TextUtils.isEmpty(email)) {
            bundle.putString("KEY_SELECTED_EMAIL", email);
        }
        bundle.putSerializable("FOR_WHICH_SCREEN", ScreenTabContacts.ForWhichScreen.SINGLE_CHAT);
        getScreenService().showFragment(ScreenTabContacts.class, bundle);
    }

    /**
     * Starts activityClss hosting fragClss, a Class passed as a Serializable extra. Extras, flags
     * and the action value are copied from the given intent only when it has extras. SINGLE_TOP
     * and NO_ANIMATION are always added, and the result returns to this fragment under
     * requestCode.
     */
    protected void showCountryListFragment(Class<?> fragClss, Class<?> activityClss, Intent intent, int requestCode) {
        Intent activityIntent = new Intent(getActivity(), activityClss);
        if (intent.getExtras() != null) {
            activityIntent.putExtras(intent.getExtras());
            activityIntent.addFlags(intent.getFlags());
            activityIntent.putExtra(Constants.ZANGI_ACTION, intent.getExtras().getInt(Constants.ZANGI_ACTION));
        }
        activityIntent.putExtra("com.voltamovement.org.voltasecurecommunications.FragmentName", fragClss);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(activityIntent, requestCode);
    }

    /**
     * Convenience overload that passes isContactInfoPage false.
     */
    protected void startConversation(String number, boolean isOutgoingSMS) {
        startConversation(number, isOutgoingSMS, false);
    }

    /**
     * Like the single-argument overload, but a new conversation also records isOutgoingSMS and
     * gets the current time as its last update. A stored empty conversation is created when none
     * exists yet, so draft text has a row to attach to.
     */
    protected void startConversation(String number, boolean isOutgoingSMS, boolean isContactInfoPage) {

        String normalNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
        Log.i(TAG, "!!!!!Start conversation with " + normalNumber);
        if (normalNumber == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }
        Conversation conv = Engine.getInstance().getStorageService().getConversationItemByChat(normalNumber);
        if (conv == null) {
            conv = new Conversation();
            conv.setOutgoingSMS(isOutgoingSMS);
            conv.setLastUpdateDate(System.currentTimeMillis());
            conv.createSingleChat(normalNumber);
        }
        if (!ZangiEngine.getInstance().getStorageService().isConversationCreated(conv.getConversationJid())) {
            ZangiEngine.getInstance().getStorageService().createEmptyConversationForDraftText(conv);
        }
        HomeActivity homeScreen = HomeActivity.getInstance();

        // When asked, the open contact-info screen gets this conversation, provided its weak
        // reference still holds an instance.
        if (isContactInfoPage) {
            if (ContactInfoActivity.Companion.getSInstance() != null && ContactInfoActivity.Companion.getSInstance().get() != null) {
                ContactInfoActivity.Companion.getSInstance().get().setConversation(conv);
            }
        }

        if (homeScreen == null) {

            ConversationManager.INSTANCE.openConversation(conv, null, null, null, isOutgoingSMS, false);
        } else {

            Integer layout = R.id.drawer_layout;
            ConversationManager.INSTANCE.openConversation(conv, homeScreen, layout, null, isOutgoingSMS, true);
        }

        // Runs after openConversation, with true. This reverses the finish-then-open order of the
        // single-argument overload.
        ConversationManager.INSTANCE.finishActivity(true);

    }

    /**
     * Unfolds the view vertically, scaling Y from 0 to 1 over 300 ms. The view becomes VISIBLE
     * right away, and a view that is already visible is left alone.
     */
    public void openDropdown(View mDropdownFoldOutMenu) {
        if (mDropdownFoldOutMenu.getVisibility() != View.VISIBLE) {
            ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
            anim.setDuration(300);
            mDropdownFoldOutMenu.startAnimation(anim);
            mDropdownFoldOutMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Folds the view vertically from full height to 0 over 300 ms. The view is set to GONE only in
     * onAnimationEnd, so it stays visible while it shrinks. A view that is not visible is left
     * alone.
     */
    public void closeDropdown(final View mDropdownFoldOutMenu) {
        if (mDropdownFoldOutMenu.getVisibility() == View.VISIBLE) {
            ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDropdownFoldOutMenu.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mDropdownFoldOutMenu.startAnimation(anim);
        }
    }

    /**
     * Resolves the string resource through the static toast helper, so it shares and cancels the
     * same static toast as other messages.
     */
    public void showCustomAlert(int textID) {
        showCustomToast(getActivity(), textID);
    }

    /**
     * Builds its own local toast instead of using the shared static one, so it does not cancel an
     * earlier message. It returns quietly when the fragment is detached.
     */
    public void showCustomAlertText(String text) {
        FragmentActivity mainActivity = getActivity();
        if (mainActivity == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(mainActivity);

        View layout = inflater.inflate(R.layout.toast_layout,
                null);

        TextView textView = (TextView) layout.findViewById(R.id.toast_layout_text);
        textView.setText(text);

        Toast toast = new Toast(mainActivity);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Invite chooser. Item 0 opens the multi-select contact list in INVITE_FRIENDS mode for SMS
     * invites. Item 1 sends a mail invite through a chooser titled with send_mail.
     */
    public static void inviteFriends(final Context _context) {
        AlertDialog.Builder builderSingle = AlertDialogUtils.getAlertDialog(_context);
        builderSingle.setTitle(R.string.send_invitation_more);
        builderSingle.setCancelable(true);

        builderSingle.setItems(new CharSequence[]{_context.getString(R.string.invite_by_SMS), _context.getString(R.string.invite_by_mail)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Intent intent = new Intent();
                        intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.INVITE_FRIENDS);
                        getScreenService().showFragment(MultiSelectListFragment.class, intent, null, false);

                    }
                    break;
                    case 1: {
                        inviteByMail(_context, _context.getString(R.string.send_mail));
                    }
                    break;
                }
            }
        });

        Dialog alertDialog = builderSingle.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Invite chooser used during registration. The SMS item needs contacts permission before
     * listener.goToInviteContactsScreen(ln) runs. The mail item sends the text built from ln, and
     * its result returns to the activity under INVITE_BY_EMAIL_REQUEST_CODE.
     */
    public static void inviteFriendsByRegistration(final Activity _context, final LoginPagesListener listener, final String ln) {
        AlertDialog.Builder builderSingle = AlertDialogUtils.getAlertDialog(_context);
        builderSingle.setTitle(R.string.send_invitation_more);
        builderSingle.setCancelable(true);

        builderSingle.setItems(new CharSequence[]{_context.getString(R.string.invite_by_SMS), _context.getString(R.string.invite_by_mail)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        if (ZangiPermissionUtils.hasPermissionForRegistration(_context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, (list, granted) -> {
                            if (granted) {
                                listener.goToInviteContactsScreen(ln);
                            }
                        })) {
                            if (listener != null) listener.goToInviteContactsScreen(ln);
                        }

                    }
                    break;
                    case 1: {
                        String inviteText = String.format(_context.getString(R.string.invitation_email_text_from_deep_link), ln);
                        // The app's own share activity is disabled before the chooser opens, so
                        // the app does not list itself as a place to send the invitation.
                        // enableMyAppForShare turns it back on.
                        disableMyAppForShare(_context);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                        intent.putExtra(Intent.EXTRA_SUBJECT, _context.getString(R.string.send_invitation_by_email_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, inviteText);
                        intent.setType("text/plain");
                        _context.startActivityForResult(Intent.createChooser(intent, _context.getString(R.string.send_mail)), Constants.INVITE_BY_EMAIL_REQUEST_CODE);
                    }
                    break;
                }
            }
        });

        Dialog alertDialog = builderSingle.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Mails the fixed invitation text to one address through the mailto overload.
     */
    protected void inviteByEmail(String email, Context context) {
        CharSequence invite = MainApplication.Companion.getMainContext().getText(R.string.invitation_email_text);
        inviteByEmail(context, email, invite);
    }

    /**
     * Fills the deep-link invitation template with url and mails it to the given address.
     */
    public void inviteByEmailDeepLink(String email, Context context, String url) {
        String invite = String.format(MainApplication.Companion.getMainContext().getString(R.string.invitation_from_deep_link), url);
        inviteByEmail(context, email, invite);
    }

    /**
     * The invite link carries the user id, the invited number and the current Unix time in whole
     * seconds. Example: 1,234,567,890,123 ms divided by 1000 gives "1234567890".
     */
    protected void createInviteLinkAndInviteBySms(String number) {
        long milliSecondsInstant = System.currentTimeMillis();
        long secondsInstant = milliSecondsInstant / 1000;

        String userId = ZangiEngineUtils.getCurrentRegisteredUserId();

        String inviteLink = String.format(MainApplication.Companion.getMainContext().getString(R.string.invite_link_by_sms), userId, number, String.valueOf(secondsInstant));
        String invite = String.format(MainApplication.Companion.getMainContext().getString(R.string.new_invited_text), userId, inviteLink);
        inviteBySMS(number, invite);
    }

    /**
     * Like createInviteLinkAndInviteBySms, but uses the two-parameter link template, which has no
     * invited number. The SMS still goes to number.
     */
    public void inviteBySMS(String number) {
        long milliSecondsInstant = System.currentTimeMillis();
        long secondsInstant = milliSecondsInstant / 1000;

        String userId = ZangiEngineUtils.getCurrentRegisteredUserId();

        String inviteLink = String.format(MainApplication.Companion.getMainContext().getString(R.string.invite_link_by_sms_with_two_params), userId, String.valueOf(secondsInstant));
        String invite = String.format(MainApplication.Companion.getMainContext().getString(R.string.new_invited_text), userId, inviteLink);
        inviteBySMS(number, invite);
    }

    /**
     * Fills the deep-link template with deepLink and hands the text to the SMS composer.
     */
    public void inviteBySMSDeepLink(String number, String deepLink) {
        String invite = String.format(MainApplication.Companion.getMainContext().getString(R.string.invitation_from_deep_link), deepLink);
        inviteBySMS(number, invite);
    }

    /**
     * On Android 4.4 and later, it composes through an "smsto:" URI with the number URI-encoded,
     * pinned to the default SMS app when one is reported. Older releases use the legacy mms-sms
     * type with an "address" extra. Both set "exit_on_sent", and both log, rather than throw, when
     * no activity can open.
     */
    protected void inviteBySMSForGift(String _number, CharSequence _body, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(getActivity());
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(_number)));
            if (defaultApplication != null) {
                intent.setPackage(defaultApplication);
            }
            intent.putExtra("sms_body", _body);
            intent.putExtra("exit_on_sent", true);

            try {
                startActivity(intent);

            } catch (Exception e) {
                Log.i(TAG, e.getMessage(), e);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", _number);
            intent.putExtra("sms_body", _body);
            intent.putExtra("exit_on_sent", true);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.i(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Opens the SMS composer prefilled with _body. A null number does nothing. A failure to read
     * the default SMS package is logged, and the intent is then left unpinned so the system picks
     * the handler.
     */
    protected void inviteBySMS(String _number, CharSequence _body) {
        if (_number == null) {
            return;
        }
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultApplication = null;
            try {
                defaultApplication = Telephony.Sms.getDefaultSmsPackage(getActivity());
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(_number)));
            if (defaultApplication != null) {
                intent.setPackage(defaultApplication);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", _number);
        }
        intent.putExtra("sms_body", _body);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds the same two-parameter invite link as inviteBySMS(String) and shares it as plain text
     * through a chooser titled _title. The recipient list is empty, so the user types the address.
     */
    public static void inviteByMail(Context _context, String _title) {
        disableMyAppForShare(_context);
        long milliSecondsInstant = System.currentTimeMillis();
        long secondsInstant = milliSecondsInstant / 1000;
        String userId = ZangiEngineUtils.getCurrentRegisteredUserId();

        String format = String.format(MainApplication.Companion.getMainContext().getString(R.string.invite_link_by_sms_with_two_params), userId, String.valueOf(secondsInstant));

        String invite = String.format(MainApplication.Companion.getMainContext().getString(R.string.new_invited_text), userId, format);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        intent.putExtra(Intent.EXTRA_SUBJECT, _context.getString(R.string.send_invitation_by_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, invite);
        intent.setType("text/plain");

        _context.startActivity(Intent.createChooser(intent, _title));
    }

    /**
     * Same chooser-based share, but with caller-supplied text instead of a generated invite link.
     */
    public static void inviteByMail(Context _context, String _title, String extrartText) {
        disableMyAppForShare(_context);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        intent.putExtra(Intent.EXTRA_SUBJECT, _context.getString(R.string.send_invitation_by_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, extrartText);
        intent.setType("text/plain");

        _context.startActivity(Intent.createChooser(intent, _title));
    }

    /**
     * Builds a mailto URI with URI-encoded subject and body, so spaces and '&' in the text cannot
     * break the query. If no mail app handles ACTION_SENDTO, the exception is caught and nothing
     * is shown.
     */
    protected void inviteByEmail(Context context, String _email, CharSequence _body, String subject) {
        String uriText = "mailto:" + _email +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(String.valueOf(_body));

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.setData(Uri.parse(uriText));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Same as the four-argument overload, with the subject taken from
     * send_invitation_by_email_subject.
     */
    protected void inviteByEmail(Context context, String _email, CharSequence _body) {
        String uriText = "mailto:" + _email +
                "?subject=" + Uri.encode(String.valueOf(context.getString(R.string.send_invitation_by_email_subject))) +
                "&body=" + Uri.encode(String.valueOf(_body));

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.setData(Uri.parse(uriText));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * After onSaveInstanceState, the fragment manager's back navigation can throw on state loss,
     * so the press is skipped until the screen resumes.
     */
    public void back(){
        if(!isSavedInstanceState) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Finishes the calling screen first, then closes and releases the session through AVSession.
     */
    public void closeCall() {
        Log.i(TAG, "PING-PONG OnRtmpEvent closeCall()");
        Log.i(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        closeCallingActivity();
        AVSession.closeAndReleaseSession(null);
    }

    /**
     * Turns video off, clears the stored CALL_OUT_ACTION flag and resets the static call UI flags.
     * It finishes the host activity only while the fragment is still attached.
     */
    protected void closeCallingActivity() {
        Log.i(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallHelper.callVideo(false);
        getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
        if (getActivity() != null) {
            CallingFragmentActivity.chatScreenButtonsState = false;
            ScreenVideoCall.fromVideo = false;
            getActivity().finish();
            Log.i(TAG, "!!!!!Activity finish");
        }
    }

    /**
     * Holds AVSession.signallingMonitor so the session count cannot change between the check and
     * the close. If any session remains, for example a second call, the calling screen stays and
     * false is returned.
     */
    protected boolean closeCallingActivityBusyCase() {
        synchronized (AVSession.signallingMonitor) {
            if (AVSession.getSize() > 0) {
                return false;
            }
            closeCallingActivity();
        }
        return true;
    }

    /**
     * Ends the current session in one of three ways. A fake call uses hangUpFakeCall. A conference
     * where this user's member entry exists and is not IN_CALL is declined. Everything else uses
     * hangUpCall. The return value reports whether the calling screen was closed.
     */
    protected boolean hangUpCall() {
        Log.i(TAG, "!!!!!hangup call");
        AVSession session = AVSession.getCurrentAvSession();
        if (session != null) {
            long start = System.currentTimeMillis();
            Log.i(TAG, "hangUpCall Session Id = " + session.getId() + "getActivityArgs()=" + getActivityArgs().toString());
            Log.i(TAG, "!!!!!HangUp time" + (System.currentTimeMillis() - start));
            if (session.isInFakeCallState()) {
                session.hangUpFakeCall();
            } else if (session.isConference()) {
                String userId = ZangiEngineUtils.getCurrentRegisteredUserId();
                ConferenceManager conferenceManager = ConferenceManager.INSTANCE;
                // decline instead of hang up while this user has not joined the conference yet
                if (conferenceManager.getCallMembersMap() != null
                        && conferenceManager.getCallMembersMap().get(userId) != null
                        && conferenceManager.getCallMembersMap().get(userId).getCallState() != ChatMember.CallState.IN_CALL) {
                    session.declineConferenceCall();
                } else {
                    session.hangUpCall();
                }
            } else {
                session.hangUpCall();
            }
            return closeCallingActivityBusyCase();
        } else {
            // With no session there is nothing to hang up, so the screen is closed unconditionally
            // and true is returned.
            closeCallingActivity();
            return true;
        }
    }

    /**
     * Sign-out variant that ends the session without the conference decline branch and leaves the
     * calling activity open.
     */
    public void hangUpCallWhenSignOut() {
        Log.i(TAG, "!!!!!hangup call when sign ou");
        AVSession session = AVSession.getCurrentAvSession();
        if (session != null) {
            long start = System.currentTimeMillis();
            Log.i(TAG, "hangUpCall Session Id = " + session.getId() + "getActivityArgs()=" + getActivityArgs().toString());
            Log.i(TAG, "!!!!!HangUp time" + (System.currentTimeMillis() - start));
            if (session.isInFakeCallState()) {
                session.hangUpFakeCall();
            } else {
                session.hangUpCall();
            }
        }
    }

    /**
     * Ends the active call when its contact number contains any of the blocked numbers as a
     * substring. It first brings up the call screen, and only does so while
     * CallingFragmentActivity has an instance.
     */
    public void hangUpCallWithBlockContact(List<String> blockContactNumbers) {
        if (blockContactNumbers != null && !blockContactNumbers.isEmpty()) {
            for (int i = 0; i < blockContactNumbers.size(); i++) {
                if (AVSession.getActiveSession() != null && AVSession.getActiveSession().getContactNumber().contains(blockContactNumbers.get(i))) {
                    if (CallingFragmentActivity.getInstance() != null) {

                        getScreenService().showCallScreen();
                        hangUpCall();

                    }
                }
            }
        }
    }

    /**
     * Turns a last-activity value into a coarse "last seen" label. The multiply by 100 and the
     * later divide by 100 cancel, so longDifference is about lastActivity itself, treated as
     * seconds. Example: 50,000 gives 13 hours, which is not under 12 but is at most 24, so the
     * label is "within a day".
     */
    protected String getStatusForSwitchOffUser(Long lastActivity) {
        Calendar oldCalendar = new GregorianCalendar();
        oldCalendar.setTime(new Date(System.currentTimeMillis() - (lastActivity * 100)));
        long oldMillis = oldCalendar.getTime().getTime();

        Calendar currentCalendar = new GregorianCalendar();
        long currentMillis = currentCalendar.getTime().getTime();

        long longDifference = (currentMillis - oldMillis) / 100;
        long hourDifference = longDifference / 60 / 60;

        long dayDifference = hourDifference / 24;
        long year = dayDifference / 365;
        String status = "";
        // Falls back to the application context when the fragment is detached, so the label still
        // resolves.
        Context context = getContext();
        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }
        // The buckets are checked in order: under 12 hours, up to 24 hours, up to 7 days, up to 30
        // days, up to one 365-day year, then anything longer.
        if (hourDifference < 12) {
            status = context.getResources().getString(R.string.last_visit_recently);
        } else if (hourDifference <= 24) {
            status = context.getResources().getString(R.string.last_visit_within_a_day);
        } else if (dayDifference <= 7) {
            status = context.getResources().getString(R.string.last_visit_within_a_week);
        } else if (dayDifference <= 30) {
            status = context.getResources().getString(R.string.last_visit_within_a_month);
        } else if (year <= 1) {
            status = context.getResources().getString(R.string.last_visit_within_a_year);
        } else if (year > 1) {
            status = context.getResources().getString(R.string.last_visit_long_time_ago);
        }
        return status;
    }

    /**
     * Toggles the app's ShareActivity component with DONT_KILL_APP, so the running process
     * survives the change. Its presence in share choosers follows this state.
     */
    public static void enableMyAppForShare(Context _context) {
        _context.getApplicationContext().getPackageManager().setComponentEnabledSetting(new ComponentName(_context.getPackageName(), "com.zalrebex.project.screens.ShareActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private static void disableMyAppForShare(Context _context) {
        _context.getApplicationContext().getPackageManager().setComponentEnabledSetting(new ComponentName(_context.getPackageName(), "com.zalrebex.project.screens.ShareActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Scans for the first non-null number whose full number equals user.getId(). The match gets
     * the last-activity record attached and the method returns true at once. A null or empty list
     * returns false, and user must not be null.
     */
    protected boolean containsNumber(List<ContactNumber> numbersList, LastActivity user) {
        if (numbersList != null && !numbersList.isEmpty()) {
            for (ContactNumber number : numbersList) {
                if (number != null) {
                    if (number.getFullNumber().equals(user.getId())) {
                        number.setUserLastActivity(user);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A device contact counts as having an image when the contacts provider returns a photo
     * stream, preferring the high-resolution one, or when its avatar file exists. Without a device
     * contact, only a non-empty server profile image counts. The identifier is parsed as a long,
     * so it must be numeric.
     */
    protected boolean haveUserDisplayImage(Contact contact, String displaynum) {
        boolean result = false;
        if (contact != null && !contact.getIdentifire().equals("")) {
            Uri contactPhotoUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    Long.valueOf(contact.getIdentifire()));
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    getActivity().getContentResolver(),
                    contactPhotoUri, true);
            // The stream is opened only to test that it exists, then closed at once. A close
            // failure is logged and does not change the result.
            if (inputStream != null) {
                result = true;
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "haveUserDisplayImage() e = " + e.toString());
                }
            } else if (contact.getPpUriSuffix() != null && Engine.getInstance().getZangiProfileService().isFileExist(contact.getPpUriSuffix(), true)) {
                result = true;
            }
        } else {
            Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(displaynum);
            if (profile != null && profile.getImg() != null && !profile.getImg().isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Finds the largest available avatar and sets it on _avatar only when one was decoded;
     * otherwise the current image stays. The method always returns true.
     */
    protected boolean setUserFullPhoto(Contact contact, ImageView _avatar, String displaynum, boolean _isGroup) {
        Bitmap userDefaultAvatar = null;
        if (_isGroup) {
            // Group avatars live under the group chat directory in a folder named after
            // displaynum. image.png is preferred, and avatar.png is used when image.png does not
            // exist. The file is scaled to FILE_MAX_DIM.
            String fileName = PathManager.INSTANCE.getGROUP_CHAT_DIR() + displaynum + "/image.png";
            File imgFile = new File(fileName);
            if (!imgFile.exists()) {
                fileName = PathManager.INSTANCE.getGROUP_CHAT_DIR() + displaynum + "/avatar.png";
            }

            try {
                userDefaultAvatar = ZangiFileUtils.scaleImage(fileName, ZangiFileUtils.FILE_MAX_DIM);
            } catch (IOException e) {
                Log.e(TAG, "setUserFullPhoto() e = " + e.toString());
            }
        } else {
            Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(displaynum);

            if (contact != null && !contact.getIdentifire().equals("")) {
                if (getContext() != null) {
                    // Device contact photos are decoded at the avatar view's layout height. That
                    // height must already be set in the layout parameters.
                    userDefaultAvatar = ContactsManagerHelper.INSTANCE.openPhoto(contact.getIdentifire(), _avatar.getLayoutParams().height);
                }
                if (userDefaultAvatar == null) {
                    if (contact.getPpUriSuffix() != null) {
                        userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(contact.getPpUriSuffix()), new BitmapFactory.Options());
                        // When the full image file does not decode, the smaller avatar file is
                        // used and a full-size download for displaynum is requested for later.
                        if (userDefaultAvatar == null) {
                            userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(contact.getPpUriSuffix()), new BitmapFactory.Options());
                            Engine.getInstance().getZangiProfileService().getUserProfileFullSizeImage(displaynum);
                        }
                    }
                }
            } else if (profile != null) {
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(profile.getKey()), new BitmapFactory.Options());
                    if (userDefaultAvatar == null) {
                        userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(profile.getKey()), new BitmapFactory.Options());
                        Engine.getInstance().getZangiProfileService().getUserProfileFullSizeImage(displaynum);
                    }
                } else {
                    // A profile with no image has any leftover avatar file deleted, so a stale
                    // picture cannot reappear.
                    Engine.getInstance().getZangiProfileService().deleteFileIfExist(profile.getKey(), true);
                }

                // EXIF orientation is read from the full image path and applied to the bitmap, so
                // camera photos show upright.
                int orientation = ZangiFileUtils.getExifOrientation(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(profile.getKey()));
                userDefaultAvatar = ZangiFileUtils.rotateBitmap(userDefaultAvatar, orientation);
            }
        }
        if (userDefaultAvatar != null) {
            _avatar.setImageBitmap(userDefaultAvatar);
        }
        return true;
    }

    /**
     * Returns the avatar bitmap, the display name and a flag that is true only when the bitmap
     * came from the contact's avatar file. The flag is set before decoding, but the initials
     * fallback resets it whenever decoding returned null. Device contacts without any photo get a
     * circular initials tile of width resizeWidth.
     */
    protected Triple<Bitmap, String, Boolean> getPhoto(Contact contact, String displaynum, int decodeSize, int resizeWidth) {
        Bitmap userDefaultAvatar = null;
        boolean isSuffixBitmap = false;
        String zangiName = "";
        String profileName = "";
        if (contact != null && !contact.getIdentifire().equals("")) {
            userDefaultAvatar = ContactsManagerHelper.INSTANCE.openPhoto(contact.getIdentifire(), decodeSize);
            if (userDefaultAvatar == null) {
                if (contact.getPpUriSuffix() != null) {
                    userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(contact.getPpUriSuffix()), new BitmapFactory.Options());
                    isSuffixBitmap = true;
                }
            }

            zangiName = contact.getName();
            if (userDefaultAvatar == null) {
                userDefaultAvatar = loadContactBitmap(contact.getFirstName(), contact.getLastName(), contact.getIdentifire());
                userDefaultAvatar = ZangiFileUtils.CircleBitmap(userDefaultAvatar, resizeWidth);
                isSuffixBitmap = false;
            }
        } else {
            Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(displaynum);
            if (profile != null) {
                String firstName = profile.getFirstName();
                String lastName = profile.getLastName();
                // Builds the display name as first name, a space, then last name. Example: first
                // "A", last "B" gives "A B". A null or empty first name becomes "", so a lone last
                // name gives " B".
                if (firstName == null || firstName.isEmpty()) {
                    firstName = "";
                }
                if (lastName != null && !lastName.isEmpty()) {
                    firstName += " " + lastName;
                }

                // If the profile name has only spaces, the locale-formatted number with a "+" in
                // front becomes zangiName. profileName still wins when it is non-empty.
                if (firstName.replaceAll(" ", "").isEmpty()) {
                    String numberFormated = ProjectUtils.localeFormatNumber(displaynum);
                    zangiName = "+" + numberFormated;
                }
                profileName = firstName;

                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(profile.getKey()), new BitmapFactory.Options());
                } else {
                    Engine.getInstance().getZangiProfileService().deleteFileIfExist(profile.getKey(), true);
                }
            } else {
                String numberFormated = ProjectUtils.localeFormatNumber(displaynum);

                // Without a profile, the formatted number gets "+" unless it already starts with
                // one or is a short number. A null format result becomes an empty name.
                if (numberFormated != null) {
                    if (!numberFormated.startsWith("+") && !ZangiEngineUtils.isShortNumber(numberFormated)) {
                        numberFormated = "+" + numberFormated;
                    }
                } else {
                    numberFormated = "";
                }
                zangiName = numberFormated;
            }
        }

        // Prefers the profile name and otherwise uses zangiName, which may hold the contact name
        // or a formatted number.
        final String displayName = !profileName.isEmpty() ? profileName : zangiName;
        Triple<Bitmap, String, Boolean> result = new Triple<Bitmap, String, Boolean>(userDefaultAvatar, displayName, isSuffixBitmap);
        return result;
    }

    /**
     * Fills a call screen's avatar, blurred background and name text, then returns true when the
     * shown name is a number or an email rather than a person's name. For device contacts, a
     * non-empty server profile image is preferred over the device photo, and the contact's avatar
     * file comes next.
     */
    protected boolean callPhoto(Contact contact, ImageView _avatar, ImageView _screenBg, View _bgLayerView,
                                TextView _displayText, String displaynum, int _defaultIcon, boolean createInitialsImage, String email) {
        Bitmap userDefaultAvatar = null;
        boolean defaultAvatar = false;
        boolean nameIsNumber = false;
        if (contact != null && !contact.getIdentifire().equals("")) {
            Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(displaynum);
            if (profile != null && profile.getImg() != null && !profile.getImg().isEmpty()) {
                userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(profile.getKey()), new BitmapFactory.Options());
            } else {
                userDefaultAvatar = ContactsManagerHelper.INSTANCE.openPhoto(contact.getIdentifire(), _avatar.getLayoutParams().height);
            }
            if (userDefaultAvatar == null) {
                if (contact.getPpUriSuffix() != null) {
                    userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(contact.getPpUriSuffix()), new BitmapFactory.Options());
                }
            }

            // With no photo, the avatar shows an initials tile only when createInitialsImage is
            // set; otherwise it is hidden. defaultAvatar marks that no real photo exists, so the
            // blurred background is skipped for it.
            if (userDefaultAvatar == null) {
                if (createInitialsImage) {
                    userDefaultAvatar = loadContactBitmap(contact.getFirstName(), contact.getLastName(), contact.getIdentifire());
                    _avatar.setVisibility(View.VISIBLE);
                } else {
                    _avatar.setVisibility(View.GONE);
                }
                defaultAvatar = true;
            }
            ExtensionsKt.setTextWithDividerIfNeeded(_displayText, contact.getName());
        } else {
            Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(displaynum);
            if (profile != null) {
                String firstName = profile.getFirstName();
                String lastName = profile.getLastName();
                if (firstName == null || firstName.isEmpty()) {
                    firstName = "";
                }
                if (lastName != null && !lastName.isEmpty()) {
                    firstName += " " + lastName;
                }

                // A name with only spaces falls back to the email when email display is on and an
                // email is given. Otherwise it shows the formatted number, with a "+" in front if
                // missing.
                if (firstName.replaceAll(" ", "").isEmpty()) {
                    if(!TextUtils.isEmpty(email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                        _displayText.setText(email);
                    } else {
                        String numberFormated = ProjectUtils.localeFormatNumber(displaynum);
                        ExtensionsKt.setTextWithDividerIfNeeded(_displayText, !numberFormated.startsWith("+") ? "+" + numberFormated : numberFormated);
                    }
                    nameIsNumber = true;
                }
                else {
                    ExtensionsKt.setTextWithDividerIfNeeded(_displayText, firstName);
                }

                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    userDefaultAvatar = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(profile.getKey()), new BitmapFactory.Options());
                } else {
                    Engine.getInstance().getZangiProfileService().deleteFileIfExist(profile.getKey(), true);
                }
            } else {
                nameIsNumber = true;
                String numberFormated = ProjectUtils.localeFormatNumber(displaynum);
                String zangiName;

                if(TextUtils.isEmpty(email) || !Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    // Without a profile, the label is the email when email display is on and an
                    // email exists. Otherwise it is the formatted number, with "+" in front unless
                    // already present or a short number, or "" when formatting returned null.
                    zangiName = numberFormated != null ? !numberFormated.startsWith("+") && !ZangiEngineUtils.isShortNumber(numberFormated) ? "+" + numberFormated : numberFormated : "";
                } else {
                    zangiName = email;
                }
                ExtensionsKt.setTextWithDividerIfNeeded(_displayText, zangiName);
            }
        }

        if (userDefaultAvatar != null) {
            if (_screenBg != null) {
                Bitmap screenBgAvatar = null;
                if (!defaultAvatar) {
                    // The background gets a separate mutable copy, taken before CircleBitmap crops
                    // the avatar, so the two images come from independent bitmaps. Initials tiles
                    // get no copy, and setVideoBg then leaves the background unchanged.
                    screenBgAvatar = userDefaultAvatar.copy(userDefaultAvatar.getConfig(), true);
                }
                setVideoBg(_screenBg, screenBgAvatar);
                if (_bgLayerView != null) {
                    _bgLayerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (_bgLayerView != null) {
                    _bgLayerView.setVisibility(View.GONE);
                }
            }
            // The circular avatar is cached under displaynum, so later lookups for that number can
            // reuse it.
            userDefaultAvatar = ZangiFileUtils.CircleBitmap(userDefaultAvatar, 0);
            ImageLoader.getImageCache().addBitmapToCache(displaynum, userDefaultAvatar);
            _avatar.setImageBitmap(userDefaultAvatar);
        } else {
            // With no bitmap, a non-zero _defaultIcon is shown on the avatar and the background
            // layer is hidden. When the icon is 0, the avatar is hidden and the layer is shown.
            if (_defaultIcon != 0) {
                _avatar.setImageResource(_defaultIcon);
                _avatar.setVisibility(View.VISIBLE);
                if (_bgLayerView != null) {
                    _bgLayerView.setVisibility(View.GONE);
                }
            } else {
                _avatar.setVisibility(View.GONE);
                if (_bgLayerView != null) {
                    _bgLayerView.setVisibility(View.VISIBLE);
                }
            }
        }
        return nameIsNumber;
    }

    /**
     * Blurs the bitmap with radius 15 through the messaging service before using it as the screen
     * background. A null bitmap leaves the background as it was.
     */
    private void setVideoBg(ImageView _screenBg, Bitmap defaultAvatar) {
        if (defaultAvatar != null) {
            defaultAvatar = ZangiEngine.getInstance().getMessagingService().blureImage(defaultAvatar, 15);
            _screenBg.setImageBitmap(defaultAvatar);
        }
    }

    /**
     * Resource-id twin of showCustomToast(Context, String), with the same null guard, cancellation
     * of the shared toast and exception logging.
     */
    public static void showCustomToast(Context _context, int _text) {
        if(_context == null){
            return;
        }
        try {
            LayoutInflater inflater = LayoutInflater.from(_context);

            View layout = inflater.inflate(R.layout.toast_layout,
                    null);

            TextView text = (TextView) layout.findViewById(R.id.toast_layout_text);
            text.setText(_text);


            if(toast != null){
            toast.cancel();
            }
            toast = new Toast(_context);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);
            if(layout.getWindowToken() == null) {

                toast.show();
            }

        }catch (Exception e){
            Log.i(TAG, "showCustomToast error = " + e.getMessage());
        }

    }

    /**
     * Sets the view width to the larger of the text's measured width and dpToPx(px). Example: if
     * dpToPx gives 200 and the text measures 150, the width becomes 200. measure(0, 0) measures
     * the text unconstrained.
     */
    protected void setLayoutParmasToStatus(View _view, TextView _targetTextView, int px) {
        ViewGroup.LayoutParams params = _view.getLayoutParams();
        _targetTextView.measure(0, 0);
        int textLenght = _targetTextView.getMeasuredWidth();
        int numberWidth = ProjectUtils.dpToPx(px);
        if (textLenght >= numberWidth) {
            params.width = textLenght;
        } else {
            params.width = numberWidth;
        }

        _view.setLayoutParams(params);
    }

    /**
     * Font size cannot change during an active call, because applying a new scale kills the
     * process. The method only shows a short toast in that case.
     */
    protected void showFontAlertDialog() {
        if (AVSession.hasActiveSession()) {
            Toast.makeText(MainApplication.Companion.getMainContext(),
                    getString(R.string.toast_when_change_text_size_in_call), Toast.LENGTH_SHORT).show();
            return;
        }

        // The current system font scale is the fallback when no FONT_SCALE_SIZE has been stored.
        float scale = MainApplication.Companion.getMainContext().getApplicationContext().getResources().getConfiguration().fontScale;

        final List<FontScaleListItem> fontScaleList = new ArrayList<FontScaleListItem>();
        String[] fontScaleStr = getResources().getStringArray(R.array.font_scale_arrays);
        float[] fontScaleSizeStr = new float[fontScaleStr.length];

        for (int i = 0; i < fontScaleStr.length; i++) {
            fontScaleSizeStr[i] = Float.parseFloat(fontScaleStr[i]);
        }

        // The stored scale is snapped to the nearest preset from font_scale_arrays. Every entry
        // must parse as a float, or Float.parseFloat throws.
        float currentScale = getNearlyValue(fontScaleSizeStr, getConfigurationService().getFloat("FONT_SCALE_SIZE", scale));

        for (float item : fontScaleSizeStr) {
            FontScaleListItem myItem = new FontScaleListItem();
            myItem.setFontScale(item);
            // Exact float comparison is dependable here because currentScale was copied out of the
            // same array the items are built from.
            if (currentScale == myItem.getFontScale())
                myItem.setisCurrentFont(true);
            else
                myItem.setisCurrentFont(false);
            fontScaleList.add(myItem);
        }
        FontScaleSizeAdapter adapter = new FontScaleSizeAdapter(fontScaleList, getActivity());

        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.font_scale_size_alert_title);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setScale(fontScaleList.get(which).getFontScale());
            }
        });
        Dialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Stores the scale, applies it to this fragment's resources, finishes both long-lived
     * activities and kills the process. The stored FONT_SCALE_SIZE is what survives into the
     * restarted app, and no code after killProcess runs.
     */
    public void setScale(float scale) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.fontScale = scale;
        getConfigurationService().putFloat("FONT_SCALE_SIZE", scale, true);
        resources.updateConfiguration(configuration, dm);
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }

        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Linear nearest-value search; the array must not be empty. Example: presets 0.85, 1.0, 1.15
     * and a value of 1.1 give distances 0.25, 0.1 and 0.05, so 1.15 is returned. On a tie the
     * earlier entry wins, because the comparison is strict.
     */
    private float getNearlyValue(float[] array, float value) {
        float min = Math.abs(array[0] - value);
        int result = 0;
        for (int i = 1; i < array.length; i++) {
            float temp = Math.abs(array[i] - value);
            if (temp < min) {
                min = temp;
                result = i;
            }
        }

        float f = array[result];
        return f;
    }

    /**
     * Confirmation dialog for blocking. On confirm, it blocks the numbers through the
     * block-contact service with the stored zip code, then changes the label so the same control
     * now offers unblocking.
     */
    public void blockContactAlertDialog(final List<String> blockList, final TextView info_text_bloc) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.bloc_button);
        builder.setMessage(R.string.block_contact_info_text);
        builder.setCancelable(true);
        builder.setPositiveButton(getActivity().getString(R.string.bloc_button).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getEngine().getZangiBlockContactService().blockContactNumber(blockList, ZangiEngineUtils.getZipCode());

                info_text_bloc.setText(getActivity().getString(R.string.unblock_contact));
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Non-cancelable alert whose only button, OK, just dismisses it.
     */
    protected void showAlertWithMessage(int title, int message) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    public void showAlertWithMessage(int txt) {
        AlertDialogUtils.showAlertWithMessage(getActivity(), txt, false);
    }

    /**
     * Unblocking counterpart of blockContactAlertDialog. It is non-cancelable, and on confirm it
     * unblocks the numbers and changes the label back to offer blocking.
     */
    public void unblockContactAlertDialog(final List<String> blockList, final TextView unbloc_txt) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.unbloc_button);
        builder.setMessage(R.string.unblock_contact_text);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.unbloc_button).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getEngine().getZangiBlockContactService().unBlockContactNumber(blockList, ZangiEngineUtils.getZipCode());
                unbloc_txt.setText(getActivity().getString(R.string.block_contact));
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * When no conversation is given, it is looked up from the recent group's display number. If
     * still none is found, nothing is shown.
     */
    protected void showMuteDialogList(Conversation conv, ZangiRecentGroup recentGroup) {
        if ((conv == null) && (recentGroup != null) && (!TextUtils.isEmpty(recentGroup.getDisplayNumber()))) {
            conv = ZangiEngine.getInstance().getStorageService().getConversationItemByChat(ZangiEngineUtils.getNumberFromJidWithoutPlus(recentGroup.getDisplayNumber()));
        }

        if (conv == null) {
            return;
        }

        List<MuteListItem> muteList = new ArrayList<MuteListItem>();

        String muteArr[] = getResources().getStringArray(R.array.mute_array);

        Mute.MuteType isMute = getZangiMuteService().getMutedType(conv);
        boolean isMuted = false;

        // A muted conversation gets the unmute prompt instead of the list. For an unmuted one, the
        // list starts at index 1, skipping entry 0, which is the not-muted option.
        int muteStartPos = 0;
        if (isMute == null || isMute.equals(Mute.MuteType.NOT_MUTED)) {
            isMuted = false;
            muteStartPos = 1;
        } else {
            isMuted = true;
        }

        if (isMuted) {
            showUnmuteAlert(conv);
            return;
        }

        for (int i = muteStartPos; i < muteArr.length; i++) {
            MuteListItem item = new MuteListItem();
            item.setMuteName(muteArr[i]);
            // The string array index doubles as the MuteType ordinal. mute_array must therefore
            // list its labels in the same order as the MuteType constants.
            item.setMuteType(Mute.MuteType.fromOrdinal(i));
            if (isMuted) {
                if (isMute.equals(Mute.MuteType.fromOrdinal(i)))
                    item.setActiveMute(true);
                else
                    item.setActiveMute(false);
            }
            muteList.add(item);
        }
        MuteListAdapter adapter = new MuteListAdapter(muteList, getActivity());

        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.mute_button);

        builder.setCancelable(true);
        final Conversation finalConv = conv;
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped row index points into muteList, which starts at ordinal 1. The item's
                // stored type is used rather than the raw index, so the offset does not shift the
                // choice.
                Mute.MuteType type = muteList.get(which).getMuteType();
                switch (type) {
                    case NOT_MUTED:
                        getZangiMuteService().unMuteConversation(finalConv);
                        break;
                    case MUTED_15_MIN:
                    case MUTED_60_MIN:
                    case MUTED_8_HRS:
                    case MUTED_24_HRS:
                    case MUTED_FOREVER:
                        getZangiMuteService().muteConversation(finalConv, type);
                        break;
                }
            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the mute menu for several conversations. If any selected conversation is muted, the
     * unmute prompt for the whole selection is shown instead. A null entry ends the method with no
     * dialog.
     */
    protected void showMuteDialogList(final List<Conversation> selectedConvList) {
        List<MuteListItem> muteList = new ArrayList<MuteListItem>();

        List<Mute.MuteType> typeList = new ArrayList<Mute.MuteType>();

        MuteListAdapter adapter = null;

        for (int c = 0; c < selectedConvList.size(); c++) {

            final Conversation conv = selectedConvList.get(c);
            if (conv == null) {
                return;
            }

            muteList = new ArrayList<MuteListItem>();

            String muteArr[] = this.getResources().getStringArray(R.array.mute_array);

            Mute.MuteType isMute = getZangiMuteService().getMutedType(conv);
            typeList.add(isMute);

            boolean isMuted = false;

            int muteStartPos = 0;
            if (isMute == null || isMute.equals(Mute.MuteType.NOT_MUTED)) {
                isMuted = false;
                muteStartPos = 1;
            } else {
                isMuted = true;
            }

            if (isMuted) {
                showUnmuteAlert(selectedConvList);
                return;
            }

            for (int i = muteStartPos; i < muteArr.length; i++) {
                MuteListItem item = new MuteListItem();
                item.setMuteName(muteArr[i]);
                item.setMuteType(Mute.MuteType.fromOrdinal(i));
                if (isMuted) {
                    if (isMute.equals(Mute.MuteType.fromOrdinal(i)))
                        item.setActiveMute(true);
                    else
                        item.setActiveMute(false);
                }
                muteList.add(item);
            }

            // The adapter built in the last iteration is the one shown. Every iteration produces
            // the same rows, because reaching this point means every conversation so far was
            // unmuted.
            adapter = new MuteListAdapter(muteList, getActivity());
        }

        final List<MuteListItem> finalMuteList = muteList;
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.mute_button);

        builder.setCancelable(true);

        final List<Mute.MuteType> muteType = typeList;
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // muteType holds one entry per conversation, in the same order, so s indexes
                // selectedConvList. The chosen type is applied to each conversation.
                if (muteType.size() != 0) {
                    for (int s = 0; s < muteType.size(); s++) {

                        Mute.MuteType type = finalMuteList.get(which).getMuteType();
                        switch (type) {
                            case NOT_MUTED:
                                getZangiMuteService().unMuteConversation(selectedConvList.get(s));
                                break;
                            case MUTED_15_MIN:
                            case MUTED_60_MIN:
                            case MUTED_8_HRS:
                            case MUTED_24_HRS:
                            case MUTED_FOREVER:
                                getZangiMuteService().muteConversation(selectedConvList.get(s), type);
                                break;
                        }
                    }
                }
            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks for confirmation before unmuting the one conversation. Cancel only closes the alert.
     */
    protected void showUnmuteAlert(final Conversation conv) {
        final AlertDialog alert = AlertDialogUtils.getAlertDialog(getActivity()).create();
        alert.setTitle(R.string.mute_button);
        alert.setCancelable(true);
        alert.setMessage(getResources().getString(R.string.mute_unmute_text));
        alert.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.cancel();
            }
        });
        alert.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getZangiMuteService().unMuteConversation(conv);
            }
        });

        alert.show();

        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alert);
    }

    /**
     * Same confirmation as the single-conversation version, unmuting every conversation in the
     * list on confirm.
     */
    protected void showUnmuteAlert(final List<Conversation> selectedConvList) {
        final AlertDialog alert = AlertDialogUtils.getAlertDialog(getActivity()).create();
        alert.setTitle(R.string.mute_button);
        alert.setCancelable(true);
        alert.setMessage(getResources().getString(R.string.mute_unmute_text));
        alert.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.cancel();
            }
        });
        alert.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int s = 0; s < selectedConvList.size(); s++) {
                    getZangiMuteService().unMuteConversation(selectedConvList.get(s));
                }
            }
        });

        alert.show();

        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alert);
    }

    /**
     * Writes the mute description into target and does nothing when target is null. mute is
     * unboxed, so it must not be null.
     */
    public void formatMuteTillText(Mute.MuteType type, Long mute, TextView target, boolean isFromContactInfo) {
        if (target == null) {
            return;
        }

        String muteTxt = getMuteText(type, mute, isFromContactInfo);

        target.setText(muteTxt);
    }

    public void formatMuteTillText(Mute.MuteType type, Long mute, InfoAdditionalItem item, boolean isFromContactInfo) {
        if (item == null) {
            return;
        }

        String muteTxt = getMuteText(type, mute, isFromContactInfo);

        item.setDescription(muteTxt);
    }

    /**
     * Builds the "muted till" text from the end time in milliseconds. Example: it is 22:00 now and
     * an 8-hour mute ends at 06:00 on another weekday, so the text reads "tomorrow" plus the short
     * local time, such as "6:00 AM" in a US locale.
     */
    private String getMuteText(Mute.MuteType type, Long mute, boolean isFromContactInfo) {
        String muteTxt = "";
        String timeString = "";
        Calendar now = Calendar.getInstance();

        Calendar specific = Calendar.getInstance();
        specific.setTimeInMillis(mute);
        String amPm = "";


        // The "tomorrow" prefix is added only when the mute end is still ahead and falls on a
        // different day than today. The clock time is always appended in the default locale's short
        // format.
        if (specific.after(now) && specific.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
            timeString += getResources().getString(R.string.mute_till_tomorrow_text) + " ";
            amPm = DateFormat.getTimeInstance(DateFormat.SHORT, java.util.Locale.getDefault()).format(specific.getTime());
        } else {
            amPm += DateFormat.getTimeInstance(DateFormat.SHORT, java.util.Locale.getDefault()).format(specific.getTime());
        }
        timeString += amPm;
        // The four timed mute types share one template filled with the time text. NOT_MUTED shows
        // "on". MUTED_FOREVER shows "off" on the contact info screen and "on" elsewhere.
        switch (type) {
            case NOT_MUTED:
                muteTxt = getResources().getString(R.string.on);
                break;
            case MUTED_15_MIN:
                muteTxt = String.format(getResources().getString(R.string.mute_till_text), timeString);
                break;
            case MUTED_60_MIN:
                muteTxt = String.format(getResources().getString(R.string.mute_till_text), timeString);
                break;
            case MUTED_8_HRS:
                muteTxt = String.format(getResources().getString(R.string.mute_till_text), timeString);
                break;
            case MUTED_24_HRS:
                muteTxt = String.format(getResources().getString(R.string.mute_till_text), timeString);
                break;
            case MUTED_FOREVER:
                if (isFromContactInfo) muteTxt = getResources().getString(R.string.off);
                else {
                    muteTxt = getResources().getString(R.string.on);
                }
                break;
        }

        return muteTxt;
    }

    /**
     * Asks for the battery-optimization exemption at most once per install. The stored flag is set
     * before the prompt opens, so a denied prompt is not shown again. The callback runs at once
     * when the prompt was already shown, when the app is already exempt, or when no settings
     * activity can handle the intent. Otherwise it runs from onActivityResult. The PowerManager
     * calls used here need Android 6.0 or later.
     */
    @SuppressLint("BatteryLife")
    public void showWhiteListPopUpIfNeeded(WhiteListRequestCallBack callBack) {
        this.callBack = callBack;
        boolean requested = ZangiEngine.getInstance().getConfigurationService().getBoolean("whiteListRequested", false);
        if (!requested) {
            ZangiEngine.getInstance().getConfigurationService().putBoolean("whiteListRequested", true, true);
            Intent intent = new Intent();
            String packageName = MainApplication.Companion.getMainContext().getPackageName();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            PackageManager manager = MainApplication.Companion.getMainContext().getPackageManager();
            PowerManager powerManager = MainApplication.Companion.getMainContext().getSystemService(PowerManager.class);
            boolean isIgnoringBatteryOpt = powerManager.isIgnoringBatteryOptimizations(MainApplication.Companion.getMainContext().getPackageName());
            if (!isIgnoringBatteryOpt && intent.resolveActivity(manager) != null) {
                startActivityForResult(intent, WHITE_LIST_REQUEST_CODE);
            } else {
                callBack.requestDone();
            }
        } else {
            callBack.requestDone();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming means fragment transactions are allowed again, so back() works once more.
        isSavedInstanceState = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy(), so isDestroyed() already reports true while the superclass
        // tears down.
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super saves state. From here until the view state is restored or the fragment
        // resumes, back() does nothing.
        isSavedInstanceState = true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isSavedInstanceState = false;
    }

    public boolean isOnline() {
       return SystemServiceManager.INSTANCE.isNetworkConnected();
    }

    public Engine getEngine() {
        return Engine.getInstance();
    }

    public void setIsDestroyed(boolean destroyed) {
        isDestroyed = destroyed;
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    public boolean isSavedInstanceState() {
        return isSavedInstanceState;
    }

    /**
     * Draws a letter tile from the names, keyed by providerId, and crops it with
     * ProjectUtils.getCroppedBitmap. The activity is preferred as context, with the application
     * context as fallback; with neither, it returns null.
     */
    public Bitmap loadContactBitmap(String firstName, String lastName, String providerId) {
        Context context = getActivity() != null ? getActivity() : MainApplication.Companion.getMainContext();
        Bitmap defaultBitmap = null;
        if (context == null) {
            return null;
        }
        defaultBitmap = ProjectUtils.getCroppedBitmap(new InitialsAvatarBitmap(context, true).getLetterTile(firstName, lastName, providerId));
        return defaultBitmap;
    }

    /**
     * Decodes the image behind the URI, sampled to the given width and height. Any error, or a
     * null descriptor, returns null. The descriptor is closed in finally on every path.
     */
    protected Bitmap getContactBitmapImage(Uri displayImageUri, int height, int width) {
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = MainApplication.Companion.getMainContext().getContentResolver().openAssetFileDescriptor(displayImageUri, "r");
            if (descriptor != null) {
                return ImageLoader.decodeSampledBitmapFromDescriptor(descriptor.getFileDescriptor(), width, height);
            }
        } catch (Exception e) {
            // an unreadable image is treated as no image
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    Log.e(TAG, "getContactBitmapImage() e = " + e.toString());
                }
            }
        }
        return null;
    }

    /**
     * Shrinks the name text until it fits the view's last measured width. Each step lowers the
     * size by half the gap between the min and max dimensions. Example: min 20 px and max 40 px
     * give steps of 10, so 40 that is too wide becomes 30, then 20, where the recursion stops. A
     * start of 35 goes 25, then 15, and stops below the minimum.
     */
    protected void setFontSizeByWidth(TextView nameTextView, float size) {
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        float minSize = getResources().getDimensionPixelSize(R.dimen.call_screens_name_min_size_dp);
        float maxSize = getResources().getDimensionPixelSize(R.dimen.call_screens_name_max_size_dp);
        int step = 2;
        float stepSize = (maxSize - minSize) / step;
        int myLenght = nameTextView.getMeasuredWidth();
        String text = nameTextView.getText().toString();
        Paint textpaint = new Paint();
        Rect bounds = new Rect();
        textpaint.setTextAlign(Paint.Align.LEFT);
        textpaint.setTextSize(nameTextView.getTextSize());
        textpaint.getTextBounds(text, 0, text.length(), bounds);

        // Text width is taken from the text bounds at the current size. Recursion continues only
        // while the text overflows and the size is still above the minimum; the final size is
        // applied and the view made visible.
        if ((Math.abs(bounds.left + bounds.right) > myLenght) && !(size <= minSize)) {
            setFontSizeByWidth(nameTextView, size - stepSize);
        } else {
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            nameTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records whether the flow came from the timer. A true value also wakes one thread waiting on
     * timerMonitor.
     */
    protected void setFromTimer(boolean fromTimer) {
        this.fromTimer = fromTimer;
        if (fromTimer) {
            synchronized (timerMonitor) {
                Log.i(TAG, "synchronized notify");
                timerMonitor.notify();
            }
        }
    }

    protected boolean isFromTimer() {
        return fromTimer;
    }

    /**
     * Asks the server to call the given number back. It stops with a message when the number is
     * invalid, is the user's own number, or signaling is not registered. The number is saved to
     * configuration before the registration check. A true return means only that the request was
     * started, not that it succeeded.
     */
    public boolean makeCallBack(final String number, final RelativeLayout progressLayout, final View mainView) {
        String userId = ZangiEngineUtils.getCurrentRegisteredUserId();
        final String validateNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
        if (validateNumber == null) {
            showInfoMessage(R.string.invalid_number);
            return false;
        }
        if (validateNumber.equals(userId)) {
            showInfoMessage(R.string.same_number_as_registred);
            return false;
        }
        getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
        if (!getSignalingService().isRegistered()) {
            Log.e(TAG, "Not registered yet");
            showInfoMessage(R.string.not_connected_system_error);
            return false;
        }
        // Both HTTP calls run on the app's main executor, off the UI thread. An IOException leaves
        // callBackResult null, and onPostExecute reports that as unable_to_make_callback.
        new AsyncTask<Void, Boolean, ServiceResult<String>>() {
            ServiceResult<String> callBackResult;
            ServiceResult<Boolean> zangiNumberResult;

            @Override
            protected ServiceResult<String> doInBackground(Void... voids) {
                Thread.currentThread().setName("makeCallBack");
                try {
                    callBackResult = ZangiHTTPServices.getInstance().callBack(validateNumber, false);
                    zangiNumberResult = ZangiHTTPServices.getInstance().isZangiNumber(validateNumber, false);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return callBackResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                super.onPostExecute(result);
                if (result == null) {
                    showInfoMessage(R.string.unable_to_make_callback);
                    return;
                }
                // On a refused callback, the alert depends on whether the number belongs to an app
                // user: no balance for users, an invite alert for others. Both alerts appear only
                // when balance is enabled. The progress overlay is hidden only on this failure
                // path.
                if (!result.isOk() && zangiNumberResult != null) {
                    if (zangiNumberResult.getBody().booleanValue()) {
                        if (Constants.IS_BALANCE_ENABLE) {
                            noBalanceAlert(R.string.not_balance_callback, R.string.call_back);
                        }
                    } else {
                        if (Constants.IS_BALANCE_ENABLE) {
                            notZangiNumberAlert(validateNumber, R.string.not_balance_callback_not_zangi, R.string.call_back);
                        }
                    }
                    if (progressLayout != null) {
                        hideCallBackProgress(progressLayout, mainView);
                    }
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
        return true;
    }

    /**
     * Shows a ten-second fake progress bar: 100 steps of 100 ms from a background thread, posted
     * to the main handler. After a further 200 ms, it hides the overlay and enables the views
     * again. While it runs, the tab layout and the whole view tree are disabled.
     */
    public void showCallBackProgress(final RelativeLayout progressLalout, final View mainLayout, final ProgressBar progressBar) {
        progressLalout.setVisibility(View.VISIBLE);
        HomeActivity.tabLayout.setEnabled(false);
        enableDisableView(mainLayout, false);
        final int[] myProgress = {0};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (myProgress[0] < 100) {
                    myProgress[0]++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    progressBarHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(myProgress[0]);
                        }
                    });
                }
                if (myProgress[0] >= 100) {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    progressBarHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideCallBackProgress(progressLalout, mainLayout);
                            myProgress[0] = 0;
                        }
                    });
                }
            }
        }, "showCallBackThread");
        thread.start();
    }

    /**
     * Undoes showCallBackProgress: hides the overlay and enables the tab layout and the view tree
     * again.
     */
    protected void hideCallBackProgress(RelativeLayout progressLalout, View mainLayout) {
        progressLalout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        enableDisableView(mainLayout, true);
    }

    /**
     * Recurses through every child, so nested controls change state along with their parent.
     */
    protected void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    protected void setTextSelected(TextView tv) {
        if (tv != null) {
            tv.setTextColor(Color.parseColor("#333333"));
        }
    }

    protected void setTextUnselected(TextView tv) {
        if (tv != null) {
            tv.setTextColor(Color.parseColor("#EEEEEE"));
        }
    }

    /**
     * Counts large and extra-large screen layouts as tablets. The literal 4 equals
     * Configuration.SCREENLAYOUT_SIZE_XLARGE.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Non-cancelable alert with the given title and message. Cancel closes it, and learn_how opens
     * the credit purchase screen. It returns quietly when detached.
     */
    protected void noBalanceAlert(final int string, int id) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder alertdialog = AlertDialogUtils.getAlertDialog(getActivity());
        final AlertDialog alert = alertdialog.create();
        alert.setTitle(id);
        alert.setCancelable(false);
        alert.setMessage(getString(string));
        alert.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.cancel();
            }
        });
        alert.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyCredite();
            }
        });
        alert.show();

        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alert);
    }

    /**
     * Three-button alert for a number that is not an app user. The negative button sends an SMS
     * invite to that number, neutral opens credit purchase, and positive closes it.
     */
    protected void notZangiNumberAlert(final String number, final int string, int id) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder alertdialog = AlertDialogUtils.getAlertDialog(getActivity());
        final AlertDialog alert = alertdialog.create();

        alert.setTitle(id);
        alert.setCancelable(false);
        alert.setMessage(getString(string));
        alert.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inviteBySMS(number);
            }
        });
        alert.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyCredite();
            }
        });
        alert.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.cancel();
            }
        });
        alert.show();

        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alert);
    }

    /**
     * Opens the credit purchase screen through the host activity, which must be attached.
     */
    public void buyCredite() {
        if (Constants.IS_GOOG_PLAY_PURCHASE_ENABLED) {
            Intent intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);
        }
    }

    public void showInfoMessage(int msg) {
        showCustomAlert(msg);
    }

    /**
     * A null message is ignored rather than shown as an empty toast.
     */
    protected void showInfoMessage(String msg) {
        if (msg == null) {
            return;
        }
        showCustomAlertText(msg);
    }

    public void isDeleteContact(String number) {

    }

    /**
     * Only the battery-optimization request code triggers the stored callback, whatever the result
     * code. The callback is then cleared so a repeated result cannot fire it twice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WHITE_LIST_REQUEST_CODE) {
            if (callBack != null) {
                callBack.requestDone();
                callBack = null;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }




}
