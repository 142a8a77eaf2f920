/*
 * Holds the application's shared configuration as static fields of one class with no methods:
 * feature switches, tab indices, mode codes, intent action and extra names, preference keys, codec
 * lists, size limits and an email pattern. Most values are compile-time constants, and javac
 * copies them into every class that reads them, so changing one means rebuilding those readers. A
 * few values are computed once from ProjectWrapper when the class is first initialized. The
 * non-final fields act as process-wide state that any code may reassign at runtime.
 */
package com.zalrebex.project.core.utils;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Pattern;

/**
 * Every member is static, so the class is only used through its name. Static fields are assigned
 * in textual order when the class is first initialized, and that is when the ProjectWrapper calls
 * below run.
 */
public class Constants {
    /**
     * This is not a compile-time constant because its value comes from a method call.
     * ProjectWrapper.isTestingMode() runs once during class initialization, and the result is kept
     * for as long as the class stays loaded. Later changes inside ProjectWrapper never reach this
     * field, so ProjectWrapper must already report the intended mode when any code first touches
     * Constants.
     */
    public static final boolean IS_DEBUG = ProjectWrapper.isTestingMode();
    /**
     * Read from ProjectWrapper at the same moment as IS_DEBUG and frozen the same way. Code that
     * needs the current logging setting after startup has to ask ProjectWrapper rather than rely
     * on this field.
     */
    public static final boolean B_WRITE_LOG_TO_FILE = ProjectWrapper.isWriteLogToFile();
    /**
     * The three values are distinct ints, -1, 0 and 1, so a single int field can hold an
     * "undefined" state besides the two definite answers. Keep them distinct if any is changed.
     */
    public static final int UNDEFINED = -1;
    public static final int DOES_NOT_HAS = 0;
    public static final int HAS = 1;
    /**
     * Both switches are final and false, so they are constant expressions. The JLS lets javac
     * leave out code guarded by such a constant, which means turning one on takes effect only
     * after the guarded code is recompiled.
     */
    public static final boolean IS_BACKGROUND_DEFAULT = false;
    public static final boolean IS_BACKGROUND_VIEW_ENABLED = false;
    /**
     * The plain separator for joining values into one string. Splitting must use the escaped form
     * below, because String.split takes a regular expression.
     */
    public static final String SPLIT_SIMBOL = "|";
    /**
     * The Java literal holds a backslash followed by '|', which is the regex for a literal pipe.
     * For example, "a|b".split(SPLIT_SIMBOL_JAVA) gives ["a", "b"]. Splitting with the unescaped
     * "|" would instead match the empty alternation and break the string between every character.
     */
    public static final String SPLIT_SIMBOL_JAVA = "\\|";
    /**
     * The main-tab indices cover 0 to 3, and each index is used exactly once among these four
     * constants. Reordering the tabs means permuting these values together so no two collide.
     */
    public static final int RECENT_TAB_POSITION = 1;
    public static final int CONTACTS_TAB_POSITION = 2;
    public static final int SMS_TAB_POSITION = 0;
    public static final int PROFILE_TAB_POSITION = 3;
    /**
     * These form a separate index space from the main tabs, running 0 to 2. The shared value 0
     * with SMS_TAB_POSITION therefore does not clash as long as each set is only compared within
     * itself.
     */
    public static final int SHARED_MEDIA_TAB_POSITION = 0;
    public static final int SHARED_DOCUMENT_TAB_POSITION = 1;
    public static final int SHARED_LINK_TAB_POSITION = 2;
    /**
     * Both are final compile-time constants, unlike the runtime switches below. Flipping either
     * one has no effect until every class that reads it is rebuilt.
     */
    public static final boolean USE_XMPP_SERVER = true;
    public static final boolean ENABLE_CONFERENCE_CALL = false;

    //on off logic
    public static boolean IS_STICKER_MARKET_ENABLED = true;
    /**
     * The switches in this block are non-final, so the initializers here are only starting values.
     * Any code can reassign a switch while the process runs, every later reader sees the new
     * value, and each new process starts again from these defaults.
     */
    public static boolean IS_THUMBNAIL_ENABLED = true;
    public static boolean IS_STICKER_SETTINGS_ENABLED = true;
    public static boolean IS_CALL_FORWARDING_ENABLED = false;
    public static boolean IS_MY_FREE_MINUTES_ENABLED = false;
    public static boolean IS_GET_FREE_STICKERS = false;
    public static boolean IS_VIDEO_ENABLED = true;
    public static boolean IS_CALL_BACK_ENABLED = false;
    public static boolean IS_CALL_OUT_ENABLED = true;
    public static boolean IS_LOW_BANDWIDTH_ENABLED = true;
    public static boolean IS_SET_PASSWORD_ENABLE_IN_PROFILE = true;
    public static boolean IS_PERSONAL_MESSAGES_ENABLED = true;
    public static boolean IS_GIF_ENABLED = true;
    public static boolean IS_GETTING_STARTED_ENABLED = false;
    public static boolean IS_WHY_APP_ENABLED = true;
    public static boolean IS_ABOUT_APP_ENABLED = false;

    /**
     * This block mixes final and non-final switches. The final ones, such as this one, cannot
     * change at runtime and are inlined into callers. The non-final ones next to them can be
     * reassigned, so before relying on a value, check the modifier, not just the initializer.
     */
    public static final boolean IS_CHAT_ENABLE = true;
    public static boolean IS_PASSWORD_ENABLE_IN_REGISTRATION = false;
    public static final boolean IS_EMAIL_SUPPORTED = false;
    public static final boolean IS_REGISTRATION_AUDIO_PIN = false;
    public static boolean SEND_REQUEST_BY_ZANGI_PATH = true;
    public static boolean SEND_CONTACT_IS_ENABLE = true;
    public static boolean IS_ENCRYPTION_TEST = false;
    public static boolean IS_FAQ_ENABLED = true;
    public static boolean IS_HOW_TO_USE_ZANGI_ENABLED = false;
    public static boolean IS_DISPLAY_EMAIL_TURN_ON = true;
    public static boolean IS_CONTACTS_SEND_TO_SERVER = true;
    public static final boolean IS_MORE_ENABLE_IN_CONTACT_INFO_SCREEN = false;
    public static boolean IS_CALL_HISTORY_ON = false;
    public static boolean IS_RATES_INFO = true;
    public static boolean IS_RATES_INFO_ACTIVITY = true;
    public static boolean IS_ABOUT_CREDIT = false;
    public static boolean IS_LANGUAGE = true;
    public static boolean IS_ASK_FOR_INVITE = true;
    public static boolean HAS_INVITE_FRIENDS = true;
    public static final boolean SHOW_UPDATE_BUTTON = false;
    public static boolean IS_AUDIO_PIN = false;
    public static boolean IS_FB = false;
    public static final boolean IS_EMAIL_REGISTRATION_ENABLE = false;
    public static final boolean IS_OUT_SMS_ENABLE = true;
    public static final boolean FILE_TRANSFER_PURCHASES = false;
    public static boolean CAN_DELETE_REFERRAL = true;
    /**
     * As a final false constant, this cannot be turned on at runtime, unlike the non-final
     * switches around it.
     */
    public static final boolean IS_MULTY_USER = false;
    public static boolean IS_PROMO_CODE = false;
    public static boolean IS_NOTIFY_WHO_JOINS = false;
    public static boolean IS_BALANCE_ENABLE = false;
    public static boolean IS_NATIVE_STICKERS = false;
    public static boolean IS_RECENT_STIKERS_TAB_VISIBLE = true;
    /**
     * The three purchase channels are independent booleans. Nothing in this class requires exactly
     * one of them to be on, so callers that pick a channel must handle none or several being true.
     */
    public static boolean IS_GOOG_PLAY_PURCHASE_ENABLED = false;
    public static boolean IS_STRIPE_PURCHASE_ENABLED = false;
    public static boolean IS_WEB_PURCHASE_ENABLED = true;
    public static boolean IS_SCREEN_TAB_MORE_BALANCE_ENABLED = false;
    public static final boolean IS_BALANCE_TRANSFER_ENABLE = true;
    public static boolean IS_STICKER_SMS_PURCHASE_ENABLED = true;
    public static boolean IS_AUTO_CALL_VERIFICATION_ENABLED = false;
    public static boolean IS_NEW_SERVER_ENABLED = true;
    public static boolean IS_SERVER_HTTPS = true;
    /**
     * This is a mutable int rather than a boolean switch. The value given here is only what the
     * field holds until some code assigns it.
     */
    public static int NATIVE_STICKER_BUCKET_KAY = 1001;
    public static boolean IS_ADD_RANDOM_MEMBER = false;
    public static boolean IS_DELETE_BACKGROUND_DIRECTORI = true;
    public static final boolean IS_PINNING = true;
    public static boolean IS_PARTS_ENABLED = true;
    public static boolean IS_ENCRYPTION = true;
    public static boolean IS_DESKTOP_WEB_ENABLED = false;
    public static final boolean IS_SERVICES = false;
    public static final boolean IS_IN_MESSAGING_MODE = false;
    public static final boolean IS_SHOW_NEW_CHAT_LIST_WITH_BUTTONS = true;
    public static final boolean IS_USE_SECTIONS_FOR_GET_STARTED_SCREENS = true;


    //res links
    public static final String BASE_RESOURCES_URI = "android.resource://com.voltamovement.org.voltasecurecommunications/";

    //constans
    public static final String MUTE_CHANGED = "com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED";
    /**
     * These extra keys accompany the mute-change action above. Each one is the action string
     * followed by a field suffix, so every key stays unique within the same package-style
     * namespace.
     */
    public static final String MUTE_CHANGED_CONVID = "com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_CONVID";
    public static final String MUTE_CHANGED_STRID = "com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_STRID";
    public static final String MUTE_CHANGED_TYPE = "com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_TYPE";
    public static final String MUTE_CHANGED_TILL_WHEN = "com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_TILL_WHEN";
    public static final String PROFILE_PICTURE_HASH = "com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_HASH";
    /**
     * The lookup passes the enum's ordinal, not the constant itself, so the value fetched depends
     * on the position of APP_NAME in UrlConfigType. Reordering or inserting enum constants before
     * it would silently make this field, and the two link fields below, read a different entry.
     * All three are computed once during class initialization.
     */
    public static final String APP_STR = ProjectWrapper.getUrlByType(UrlConfigType.APP_NAME.ordinal());
    public static final String APP_DEEP_LINK = ProjectWrapper.getUrlByType(UrlConfigType.NETWORKS_LINK.ordinal());
    /**
     * Fixed literal links, unlike the neighbouring link values that come from ProjectWrapper at
     * class load. Editing these changes the scheme and query the app emits, and callers must be
     * rebuilt to pick up the change.
     */
    public static final String APP_DEEP_LINK_SERVICES = "zangi://resolve?services";
    public static final String APP_DEEP_LINK_FROM_BRAWSER = "zangi://resolve?networks";
    public static final String APP_DEEP_LINK_SERVICES_BRAWSER = ProjectWrapper.getUrlByType(UrlConfigType.SERVICES_LINK.ordinal());
    public static final String VOLTA_SUPPORT = "12125551212";
    public static final String X_ACCESS_TOKEN = "x_access_token";
    public static final String PACKAGE_NAME = "com.zalrebex.project";
    public static final String CAN_CALL = "CAN_CALL";
    public static final String CAN_ADD_TO_GROUP = "CAN_ADD_TO_GROUP";
    public static final int INPUT_CHARACTER_MAX_SIZE = 15000;
    public static final String SYSTEM_MESSAGE_NAME = "Volta Secure";
    public static final String SYSTEM_MESSAGE_CHECKING_STRING = "12345678905";
    /**
     * This is the previous value with a leading '+', which allows a number to be recognized
     * whether it is stored with or without the plus sign.
     */
    public static final String SYSTEM_MESSAGE_CHECKING_STRING_WITH_PLUS = "+12345678905";
    /**
     * Privacy choices use three distinct codes: EVERYONE 0, MY_CONTACTS 1 and NOBODY 2. Any stored
     * or transmitted privacy value must be one of these.
     */
    public static final int MY_CONTACTS = 1;
    public static final int NOBODY = 2;
    public static final int EVERYONE = 0;
    public static final int NETWORK_KICK_ALARM = 1;
    /**
     * Action names built with the app's package-style prefix follow the platform convention for
     * broadcast and intent actions, which keeps them apart from actions declared by other
     * applications. A receiver only matches when the sender uses the exact same string.
     */
    public static final String SIP_REGISTERED = "com.voltamovement.org.voltasecurecommunications.sip_registered";
    public static final String APPLICATION_LOW_MEMORY = "com.voltamovement.org.voltasecurecommunications.APPLICATION_LOW_MEMORY";
    public static final String FULL_MEMORY = "com.voltamovement.org.voltasecurecommunications.FULL_MEMORY";
    public static final String AUTOSTART_ASK_AGAIN = "com.voltamovement.org.voltasecurecommunications.AUTOSTART_ASK_AGAIN";

    /**
     * SOURCE retention means the compiler discards this annotation, so it never appears in class
     * files and cannot be read through reflection at runtime. It only marks declarations for
     * readers and source tools.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GpsFlag {
    }

    /**
     * Same as the annotation above: retained only in source, invisible at runtime, and carrying no
     * members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ZangiSmileFlag {
    }

    /**
     * The four values 0 to 3 match the platform's Settings.Secure location-mode constants, which
     * lets a mode read from system settings be compared against these names. They are written in
     * hex but are ordinary small ints.
     */
    public static final int LOCATION_MODE_OFF = 0x00000000;
    public static final int LOCATION_MODE_SENSORS_ONLY = 0x00000001;
    public static final int LOCATION_MODE_BATTERY_SAVING = 0x00000002;
    public static final int LOCATION_MODE_HIGH_ACCURACY = 0x00000003;
    public static final boolean SINGLE_SIGN_ON = false;
    public static final String ADD_FAVORITE_INTENT = "com.voltamovement.org.voltasecurecommunications.favoriteAdd";
    public static String MISSED_CALLS_COUNT = "MISSED CALLS";
    public static final String DEFAULT_RESELLER = "";
    /**
     * A mutable process-wide timestamp that starts at the long default of 0 until some code
     * assigns it. It is not persisted, so it resets whenever the process restarts.
     */
    public static long lastTime;
    public static final String ACTIV_ROAMING_NUMBER = "ACTIV_ROAMING_NUMBER";
    public static final String UPDATED_CONTACT_EXTID = "com.voltamovement.org.voltasecurecommunications.updatedcontactextid";
    public static final String CALL_PHONE_NUMBER = "com.voltamovement.org.voltasecurecommunications.CALL_PHONE_NUMBER";
    public static final String CALL_RECIVER = "com.voltamovement.org.voltasecurecommunications.CALL_RECIVER";
    public static final String SIGN_OUT = "com.voltamovement.org.voltasecurecommunications.signout";
    public static final String NOTIFICATION = "NOTIFICATION";

    public static final String CONTINUE = "continue";
    public static final String SHOW_PREVIEW = "com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW";
    public static final String CHAT_SOUND = "com.voltamovement.org.voltasecurecommunications.CHAT_SOUND";
    /**
     * Unlike the final keys around them, these key strings can be reassigned. A reassignment would
     * change the key every later reader uses, and it would not affect classes compiled against a
     * final constant.
     */
    public static String CHAT_SETTINGS_SOUND = "CHAT_SETTINGS_SOUND";
    public static String CHAT_NOTIFICATION_SOUND = "CHAT_NOTIFICATION_SOUND";
    public static final String SHOW_SEEN = "SHOW_SEEN";
    public static final String SHOW_TYPING = "SHOW_TYPING";
    public static final String CALL_SOUND = "com.voltamovement.org.voltasecurecommunications.CALL_SOUND";
    public static final String BC_COUNT = "BC_COUNT";
    public static final String TYPING_INFO = " TYPING_INFO";
    public static final String STARTED = "com.voltamovement.org.voltasecurecommunications.started";
    public static final String SCROLL_TO_MESSAGE = "com.voltamovement.org.voltasecurecommunications.SCROLL_TO_MESSAGE";
    public static final String INST_MESSAGE_OBJECT = "com.voltamovement.org.voltasecurecommunications.INST_MESSAGE_OBJECT";
    public static final String INST_MESSAGES_RECEIVED = "com.voltamovement.org.voltasecurecommunications.INST_MESSAGES_RECEIVED";
    public static final String INST_TYPING_STATUS = "com.voltamovement.org.voltasecurecommunications.typing";
    public static final String MESSAGE_VIBRATE = "com.voltamovement.org.voltasecurecommunications.MESSAGE_VIBRATE";
    public static final String MESSAGE_SOUND = "com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND";
    public static final String CALL_SOUND_TYPE = "com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE";
    public static final String MESSAGE_SOUND_TYPE = "com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE";
    public static final String MESSAGE_TYPE = "com.voltamovement.org.voltasecurecommunications.MESSAGE_TYPE";
    public static final String CALL_VIBRATE = "com.voltamovement.org.voltasecurecommunications.CALL_VIBRATE";
    public static final String GROUP_VIBRATE = "com.voltamovement.org.voltasecurecommunications.GROUP_VIBRATE";
    public static final String GROUP_SOUND = "com.voltamovement.org.voltasecurecommunications.GROUP_SOUND";
    public static final String GROUP_SOUND_TYPE = "com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE";
    public static final String CURRENT_CONVERSATION = "com.voltamovement.org.voltasecurecommunications.CURRENT_CONVERSATION";
    public static final String FRAGMENT_NAME = "com.voltamovement.org.voltasecurecommunications.FragmentName";
    public static final String FOR_WHICH_SCREEN = "FOR_WHICH_SCREEN";
    /**
     * This is the package-style prefix, ending in a dot, that most action and extra names in this
     * class begin with. Changing the namespace means editing every such literal, because the other
     * constants repeat the text instead of concatenating this field.
     */
    public static final String BASE_SCREEN = "com.voltamovement.org.voltasecurecommunications.";
    public static final String ROAMING_SELECT_ZIP_CODE = "com.voltamovement.org.voltasecurecommunications.selectRoamingCountryZipCode";
    public static final String LOGIN = "login";
    public static final String INFO_CONTACT_FAVORITE_DELETE_SUCCESS = "com.voltamovement.org.voltasecurecommunications.info_contact_delete_favorite_success";
    public static final String INFO_CONTACT_LOAD_FAILED = "com.voltamovement.org.voltasecurecommunications.info_contact_load_failed";
    public static final String REPLY_MESSAGE_TEXT = "com.voltamovement.org.voltasecurecommunications.REPLY_MESSAGE_TEXT";
    public static final String GET_GROUP_CHAT = "com.voltamovement.org.voltasecurecommunications.GET_GROUP_CHAT";
    public static final String GET_GROUP_CHAT_NUMBERS = "com.voltamovement.org.voltasecurecommunications.GET_GROUP_CHAT_NUMBERS";
    public static final String CONV_UPDATE_POSITION = "com.voltamovement.org.voltasecurecommunications.c_update_position";
    public static final String CONV_JID = "com.voltamovement.org.voltasecurecommunications.c_jid";
    public static final String UPDATE_CONTACT_AFTER_NATIVE_CHANGE = "com.voltamovement.org.voltasecurecommunications.updateContactAfterNativeChange";
    public static final String CONV_DELETED = "com.voltamovement.org.voltasecurecommunications.c_conv_deleted";
    public static final String START_NEW_CONVERSATION = "com.voltamovement.org.voltasecurecommunications.START_NEW_CONVERSATION";
    public static final String GET_BALANCE_REQUEST = "com.voltamovement.org.voltasecurecommunications.GET_BALANCE_REQUEST";
    public static final String SHOW_ONLINE_STATUS = "SHOW_ONLINE_STATUS";
    public static final String CONV_WITHOUT_ANIMATOR = "com.voltamovement.org.voltasecurecommunications.conv_without_animator";
    public static final String DELIVERED_ONLINE_STATUS = "DELIVERED_ONLINE_STATUS";
    public static final String SHOW_ONLINE = "SHOW_ONLINE";
    public static final String MEDIA_FILE_DOWNLOAD = "com.voltamovement.org.voltasecurecommunications.MEDIA_FILE_DOWNLOAD";
    public static final String MEDIA_FILE_CONVERT = "com.voltamovement.org.voltasecurecommunications.MEDIA_FILE_CONVERT";
    public static final String MEDIA_FILE_UPLOAD = "com.voltamovement.org.voltasecurecommunications.MEDIA_FILE_UPLOAD";
    public static final String MSG_STATUS_TYPE = "com.voltamovement.org.voltasecurecommunications.MSG_STATUS_TYPE";
    public static final String MSG_ID = "com.voltamovement.org.voltasecurecommunications.msg_id";
    public static final String GROUP = "";
    public static final String ACTION_REGISTRATION_EVENT = "com.voltamovement.org.voltasecurecommunications.ACTION_REGISTRATION_CHANGED";
    public static final String ACTION_INVITE_EVENT = "com.voltamovement.org.voltasecurecommunications.ACTION_INVITE_EVENT";
    public static final String IS_PASSED_ALL_REGISTRATION_PAGES = "isPassedAllRegistrationPages";
    public static final String REG_PERMISSION_ID = "reg_permisison_id";
    public static final String LANGUAGE_REQUEST_OK = "com.voltamovement.org.voltasecurecommunications.LANGUAGE_REQUEST_OK";
    public static final String MAKE_CALL_RECIVER = "com.voltamovement.org.voltasecurecommunications.MAKE_CALL_RECIVER";
    public static final String LOAD_BACKGROUND_IMAGE = "com.voltamovement.org.voltasecurecommunications.LOAD_BACKGROUND_IMAGE";
    public static final String PROFILE_CONTACT_EXT_ID = "com.voltamovement.org.voltasecurecommunications.PROFILE_CONTACT_EXT_ID";
    public static final String LOAD_PROFILE_AT_FIRST = "com.voltamovement.org.voltasecurecommunications.LOAD_PROFILE_AT_FIRST";
    public static final String LOAD_PROFILE_AT_FIRST_NAME = "com.voltamovement.org.voltasecurecommunications.LOAD_PROFILE_AT_FIRST_NAME ";
    public static final String LOAD_PROFILE_AT_FIRST_LAST_NAME = "com.voltamovement.org.voltasecurecommunications.LOAD_PROFILE_AT_FIRST_LAST_NAME";
    public static final String DEFAULT_BACKGROUND_PATH = "DEFAULT_BACKGROUND_PATH";
    public static final String TAB_POSITION_WITH_NOTIFICATION = "com.voltamovement.org.voltasecurecommunications.TAB_POSITION_WITH_NOTIFICATION";
    public static final String REG_INPROGRESS = "com.voltamovement.org.voltasecurecommunications.reg_inprogress";
    public static final String NOT_ZANGI_USER = "com.voltamovement.org.voltasecurecommunications.NOT_ZANGI_USER";
    public static final String FIRST_SIGN_IN_SELECT_ZIP_CODE = "com.voltamovement.org.voltasecurecommunications.selectCountryfirstZipCode";
    public static final String LOGIN_SUCCESS = "com.voltamovement.org.voltasecurecommunications.LOGIN_SUCCESS";
    public static final String CALLING_PHONE_NUMBER_FOR_LOGIN = "com.voltamovement.org.voltasecurecommunications.CALLING_PHONE_NUMBER_FOR_LOGIN";
    public static final String PHONE_NUMBER_FOR_LOGIN = "com.voltamovement.org.voltasecurecommunications.PHONE_NUMBER_FOR_LOGIN";
    public static final String BLOCK_CONTACT = "com.voltamovement.org.voltasecurecommunications.BLOCK_CONTACT";
    public static final String BLOCK_CONTACT_NUMBER = "com.voltamovement.org.voltasecurecommunications.BLOCK_CONTACT_NUMBER";
    /**
     * The trailing '*' is part of each of these three values, so any comparison or parsing against
     * them has to include it. group_create* is lower case, while the two member keys are upper
     * case.
     */
    public static final String GROUP_REMOVE_MEMBER = "GROUP_REMOVE_MEMBER*";
    public static final String GROUP_ADD_MEMBER = "GROUP_ADD_MEMBER*";
    public static final String GROUP_CREATE = "group_create*";
    public static final String GROUP_CHAT_CREATED = "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_CREATED";
    public static final String CURRENT_TAB_POSITION = "com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION";
    public static final String ZANGI_GALLERY_STATE = "com.voltamovement.org.voltasecurecommunications.ZANGI_GALLERY_STATE";
    public static final String ZANGI_GALLERY_STATE_OBJECT = "com.voltamovement.org.voltasecurecommunications.ZANGI_GALLERY_STATE_OBJECT";
    public static final String ZANGI_GALLERY_VIDEO_OBJECT = "com.voltamovement.org.voltasecurecommunications.ZANGI_GALLERY_VIDEO_OBJECT";
    public static final String ZANGI_GALLERY_VIDEO_OBJECT_PATH = "com.voltamovement.org.voltasecurecommunications.ZANGI_GALLERY_VIDEO_OBJECT_PATH";
    public static final String MESSAGE_ID = "com.voltamovement.org.voltasecurecommunications.MESSAGE_ID";
    public static final String SHOW_FIND_CONTACT_SCREEN = "SHOW_FIND_CONTACT_SCREEN";
    public static final String TAB_ID_KEY = "currentTabId";
    public static final String KILL_TIMER_TIME = "KILL_TIMER_TIME";
    public static final String NUMBERS_LIST_INVITE = "com.voltamovement.org.voltasecurecommunications.NUMBERS_LIST_INVITE";
    public static final String HAS_OPTIONS_MENU = "com.voltamovement.org.voltasecurecommunications.HAS_OPTIONS_MENU";
    public static final String NAVIGATION_TYPE = "com.voltamovement.org.voltasecurecommunications.NAVIGATION_TYPE";
    public static final String UPDATE_CONTACT_LIST_UI_KEY = "com.voltamovement.org.voltasecurecommunications.updateContactListUI";
    public static final String UPDATE_CONTACT_LIST_UI_EXT_ID = "com.voltamovement.org.voltasecurecommunications.updateContactListUI_EXTID";
    public static final String GROUP_CHAT_LEAVE_ROOM = "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM";
    public static final String GROUP_CHAT_KICK_USER = "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER";
    public static final String GROUP_CHAT_JOIN_ROOM = "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_JOIN_ROOM";
    public static final String GIFT_MESSAGE_ID = "com.voltamovement.org.voltasecurecommunications.GIFT_MESSAGE_ID";
    public static final String GIFT_COUNT_INVITE = "com.voltamovement.org.voltasecurecommunications.GIFT_COUNT_INVITE";
    public static final String INVITE_MESSAGE_BROADCAST = "com.voltamovement.org.voltasecurecommunications.INVITE_MESSAGE_BROADCAST";
    public static final String INVITE_MESSAGE_ID_BROADCAST = "com.voltamovement.org.voltasecurecommunications.INVITE_MESSAGE_ID_BROADCAST";
    public static final String GROUP_CHAT_ROOMID = "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID";
    public static final String IS_OUTGOING_SMS = "com.voltamovement.org.voltasecurecommunications.is_outgoing_sms";
    public static final String PHONE_NUMBERS_ARRAY_LIST_INVITE = "com.voltamovement.org.voltasecurecommunications.PHONE_NUMBERS_ARRAY_LIST_INVITE";
    public static final String NUMBERS_ARRAY_LIST_INVITE = "com.voltamovement.org.voltasecurecommunications.NUMBERS_ARRAY_LIST_INVITE";
    public static final String XMPP_MESSAGES_REPLACE = "com.voltamovement.org.voltasecurecommunications.XMPP_MESSAGES_REPLACE";
    public static final String ADD_CONTACT_NAME_EXTRA = "ADD_CONTACT_NAME_EXTRA";
    public static final String ADD_CONTACT_NUMBER_EXTRA = "ADD_CONTACT_NUMBER_EXTRA";
    public static String SWITCH_TO_LEFT = "SWITCH_TO_LEFT";
    public static String QUICK_CHAT_ENABLE = "QUICK_CHAT_ENABLE";
    public static String JOIN_PUSH = "JOIN_PUSH";
    public static String KEYBOARD_HEIGHT = "KEYBOARD_HEIGHT";
    /**
     * Mutable process-wide state that starts at 0 and false. Because 0 is also the int default,
     * the boolean is the only field here that separates "not yet checked" from a checked value of
     * zero.
     */
    public static int KEYBOARD_HEIGHT_INT = 0;
    public static boolean KEYBOARD_HEIGHT_HAS_CHECKED = false;
    public static final String LEFT_HAND_SHOW = "LEFT_HAND_SHOW";
    public static final String GENERIC_SMS_TEXT = "com.voltamovement.org.voltasecurecommunications.generic_sms_text";
    public static final String GENERIC_SMS_RECEIVER = "com.voltamovement.org.voltasecurecommunications.generic_sms_receiver";
    public static final String PIN_FROM_SMS_RECEIVER = "com.voltamovement.org.voltasecurecommunications.pin_from_sms_receiver";
    public static final String XMPP_MESSAGE_IS_DELIVERED = "com.voltamovement.org.voltasecurecommunications.XMPP_MESSAGE_IS_DELIVERED";
    public static final String SELECTED_CONTACT_EXTID = "com.voltamovement.org.voltasecurecommunications.selectedcontactextid";
    public static final String UPDATE_SINGLE_CONTACT_AVATAR = "com.voltamovement.org.voltasecurecommunications.UPDATE_SINGLE_CONTACT_AVATAR";
    public static final String UPDATE_CONTACT_LIST = "com.voltamovement.org.voltasecurecommunications.updateContactList";
    public static final String SEND_EDIT_OR_DELETE_BROADCAST = "com.voltamovement.org.voltasecurecommunications.SEND_EDIT_OR_DELETE_BROADCAST";
    public static final String SEND_EDIT_OR_DELETE_MSG_ID = "com.voltamovement.org.voltasecurecommunications.SEND_EDIT_OR_DELETE_MSG_ID";
    public static final String SEND_EDIT_OR_DELETE_MSG_ID_IS_DELETE = "com.voltamovement.org.voltasecurecommunications.SEND_EDIT_OR_DELETE_MSG_ID_IS_DELETE";
    public static final String IMAGE_OR_VIDEO_MESSAGE_DELETED = "IMAGE_OR_VIDEO_MESSAGE_DELETED";
    public static String NOTIFY_UNREAD_MSG = "com.voltamovement.org.voltasecurecommunications.unreadMsg";
    public static String CALLING_ACTION = "com.voltamovement.org.voltasecurecommunications.CALLING_ACTION";
    public static String HIDE_MSG_NOTIFICATION_FROM_MISSED = "com.voltamovement.org.voltasecurecommunications.HIDE_MSG_NOTIFICATION_FROM_MISSED";
    public static String HIDE_MSG_NOTIFICATION = "com.voltamovement.org.voltasecurecommunications.HIDE_MSG_NOTIFICATION";
    public static String HIDE_CALL_NOTIFICATION = "com.voltamovement.org.voltasecurecommunications.HIDE_CALL_NOTIFICATION";
    /**
     * The three codes are distinct, and each fits well within 16 bits. This lets one result
     * handler tell the map, image-edit and file flows apart by code alone. They are non-final, so
     * reassigning one at runtime would break that match for any result already in flight.
     */
    public static int MAP_RESULT_CODE = 4004;
    public static int IMAGE_EDIT_RESULT_CODE = 4005;
    public static int FILE_RESULT_CODE = 4114;
    public static final String SERIALIZABLE_OBJECT = "com.voltamovement.org.voltasecurecommunications.SERIALIZABLE_OBJECT";
    public static final String UPDATE_ZANGI_CONVERSATION = "com.voltamovement.org.voltasecurecommunications.UPDATE_ZANGI_CONVERSATION";
    public static String CALLING_ACTION_DISPLAY_NAME = "com.voltamovement.org.voltasecurecommunications.CALLING_ACTION_DISPLAY_NAME";
    public static String CALLING_ACTION_DISPLAY_EMAIL = "com.voltamovement.org.voltasecurecommunications.CALLING_ACTION_DISPLAY_EMAIL";
    public static String IS_RATTED_CLICKED = "IS_RATTED_CLICKED";
    public static String RATE_SHARE_INVITE_SCREEN_STATE = "com.voltamovement.org.voltasecurecommunications.RATE_SHARE_INVITE_SCREEN_STATE";
    public static String RATE_SHARE_INVITE_LAST_TIME = "com.voltamovement.org.voltasecurecommunications.RATE_SHARE_INVITE_LAST_TIME";
    public static String RATE_SHARE_INVITE_LATER_INCREMENT = "com.voltamovement.org.voltasecurecommunications.RATE_SHARE_INVITE_LATER_INCREMENT";
    public static final String VOICE_RECORDING = "com.voltamovement.org.voltasecurecommunications.VOICE_RECORDING";
    public static final String VOICE_RECORDING_STATE = "com.voltamovement.org.voltasecurecommunications.VOICE_RECORDING_STATE";
    public static final String VOICE_MSG_PLAY_STATE = "com.voltamovement.org.voltasecurecommunications.VOICE_MSG_PLAY_STATE";
    public static final String VOICE_MSG_UPDATE = "com.voltamovement.org.voltasecurecommunications.VOICE_MSG_UPDATE";
    public static String CALL_SCREEN_STATE = "com.voltamovement.org.voltasecurecommunications.callScreen";
    public static final String VIDEO_CALL = "com.voltamovement.org.voltasecurecommunications.VIDEO_CALL";
    public static final String PROXIMITY_SENSOR_UNREGISTER = "com.voltamovement.org.voltasecurecommunications.PROXIMITY_SENSOR_UNREGISTER";
    public static final String GCM_SENDER_KEY = "YOUR_GCM_SENDER_ID";
    public static final String MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN = "MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN";
    public static final String SHOW_PROFILE_PICTURE = "SHOW_PROFILE_PICTURE";

    //contact
    public static String SYNC_CONTACT = "lastSyncTime";
    public static String SYNC_CONTACT_TO_PHONE = "SyncToPhone";
    public static String SYNC_CONTACT_TO_PHONE_IN_PROGRESS = "SyncToPhoneINProgress";
    /**
     * Status words compared as exact, case-sensitive strings. A stored value written with
     * different casing will not equal SYNC_DONE or SYNCING.
     */
    public static String SYNC_DONE = "SyncDone";
    public static String SYNCING = "Syncing";
    public static String IS_IMPORTED_TO_SERVER = "wasImported";


    public static final String TABS_CONTACTS_LAST_SELECTED_OPTION = "lastSelectedMenuOption";

    public static String FORSMS = "forSMS";
    public static String FORSMS_ADD_TO_CHAT = "forSMSaddtochat";
    /**
     * Holds a fully qualified class name as plain text. Moving or renaming that class would not
     * update this string, and any lookup by name would then fail.
     */
    public static String RECENT_GROUP = "com.zalrebex.project.core.model.recent.ZangiRecentGroup";

    public static final String PIN_SMS_LIMITE = "PIN_SMS_LITE";
    public static String PINE_CODE_FROM_SMS = "com.voltamovement.org.voltasecurecommunications.pin_code_from_sms";
    public static String COUNTRY_ITEM_CKICK = "com.voltamovement.org.voltasecurecommunications.COUNTRY_ITEM_CKICK";
    public static String AFTER_COUNTRY_ITEM_CKICK = "com.voltamovement.org.voltasecurecommunications.AFTER_COUNTRY_ITEM_CKICK";
    public static String CURRENT_TAB = "com.voltamovement.org.voltasecurecommunications.CURRENT_TAB";
    public static final String VIRTUAL_NETWORK_NAME = "com.voltamovement.org.voltasecurecommunications.VIRTUAL_NETWORK_NAME";
    public static final String VIRTUAL_NETWORK_ID = "com.voltamovement.org.voltasecurecommunications.VIRTUAL_NETWORK_ID";
    public static final String VIRTUAL_NETWORK_LIST = "com.voltamovement.org.voltasecurecommunications.VIRTUAL_NETWORK_LIST";
    public static final String CURRENT_COUNTRY_ISO = "CURRENT_COUNTRY_ISO";
    public static final String ACTIVE_COUNTRY_ISO = "ACTIVE_COUNTRY_ISO";
    public static final String ACTIVE_COUNTRY_NEW = "com.voltamovement.org.voltasecurecommunications.active_country_new";
    public static final String PUT_COUNTRY = "putCountry";
    public static final String PUT_FREE_MINUTES_COUNTRY = "putFreeMinutesCountry";
    public static final String PUT_MINUTES_COUNT = "minutesCount";
    public static final String PUT_NUMBER = "putNumber";
    public static final String PUT_ZIP_CODE = "putZipCode";
    public static final String PROFILE_PICTURE_INTENT = "com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_INTENT";
    public static final String PROFILE_PICTURE_TYPE = "com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_TYPE";
    public static final String PROFILE_PICTURE_URI = "com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_URI";
    public static final String PHOTO_URI = "com.voltamovement.org.voltasecurecommunications.PHOTO_URI";
    public static final String UPDATE_IMAGE_CACHE_UI_KEY = "com.voltamovement.org.voltasecurecommunications.updateImageCache";
    public static final String PROFILE_PICTURE_USER_NUMBER = "com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER";
    public static final String PROFILE_PICTURE_IS_REMOVE_FROM_MAP = "com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_IS_REMOVE_FROM_MAP";
    public static final String PROFILE_IMAGE_KEY = "com.voltamovement.org.voltasecurecommunications.PROFILE_IMAGE_KEY";
    public static final String PROFILE_FULL_IMAGE_KEY = "com.voltamovement.org.voltasecurecommunications.PROFILE_FULL_IMAGE_KEY";
    public static final String PROFILE_PICTURE_IS_DELETEED = "com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_IS_DELETEED";
    public static final String REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE = "com.voltamovement.org.voltasecurecommunications.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE";
    public static String CALL_BACK_CALL_OUT_RECIVER = "com.voltamovement.org.voltasecurecommunications.CALL_BACK_CALL_OUT_RECIVER";
    public static String CALL_BACK_CALL_OUT_EVENT = "com.voltamovement.org.voltasecurecommunications.CALL_BACK_CALL_OUT_EVENT";
    public static String GET_RATES_INFO_NUMBER = "com.voltamovement.org.voltasecurecommunications.GET_RATES_INFO_NUMBER";
    public static String CURRENCY_CODE_VALUE = "com.voltamovement.org.voltasecurecommunications.CURRENCY_CODE_VALUE";
    public static final String UPDATE_RECENT_LIST_UI_KEY = "com.voltamovement.org.voltasecurecommunications.UPDATE_RECENT_LIST_UI_KEY";
    public static final String REMOVE_FROM_CACHE_RECEIVER = "com.voltamovement.org.voltasecurecommunications.REMOVE_FROM_CACHE_RECEIVER";
    public static final String UPDATE_PROFILE_FULL_IMAGE = "com.voltamovement.org.voltasecurecommunications.UPDATE_PROFILE_FULL_IMAGE";
    public static String BACKGROUNDS_VERSION = "com.voltamovement.org.voltasecurecommunications.BACKGROUNDS_VERSION";
    public static final String SCREEN_FLAG = "Screen_flag";
    public static final String SUBSCRIPTION_DATA = "subscriptionData";
    public static final String SUBSCRIPTION_DATA_SHARED_PREFERENCE = "subscriptionDataSharedPreference";
    /**
     * Badge keys are the shared prefix, then a screen name, then ".badge", which gives each screen
     * its own key.
     */
    public static final String SCREEN_TABSMS_BADGE = "com.voltamovement.org.voltasecurecommunications.ScreenTabSms.badge";
    public static final String SCREEN_RECENT_BADGE = "com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge";
    public static final String IS_ACTIVE = "isActive";
    public static final String USER_PHONE_NUMBER = "com.voltamovement.org.voltasecurecommunications.USER_PHONE_NUMBER";
    /**
     * Several protocol strings here share a value: the download-finished flag, confirmation and
     * current version are all "1", request is "2" and abort is "0". Code can only tell same-valued
     * strings apart by where they are used, not by comparing them.
     */
    public static final String P2P_DOWNLOAD_FINISHED_FLAG = "1";
    public static final String P2P_CONFIRMATION_STRING = "1";
    public static final String P2P_CONFIRMATION_REQUEST_STRING = "2";
    public static final String P2P_ABORT_STRING = "0";
    public static final String P2P_CURRENT_VERSION = "1";
    public static final String TRANSFER_ID_CREATED_RECEIVER = "com.voltamovement.org.voltasecurecommunications.TRANSFER_ID_CREATED_RECEIVER";
    public static final String REGISTRATION_OBJACT = "REGISTRATION_OBJACT";
    public static final String SERVISES_OBJECT = "SERVISES_OBJECT";
    public static final String GIF_SHARED_PREFERENCES_KEY = "GIF_SHARED_PREFERENCES_KEY";
    public static final String GIF_SHARED_PREFERENCES_AUTOPLAY_KEY = "GIF_SHARED_PREFERENCES_AUTOPLAY_KEY";
    public static final String AUSTOSAVE_SETTINGS = "AUSTOSAVE_SETTINGS";
    public static final String FONT_SCALE_SIZE = "FONT_SCALE_SIZE";

    public static String IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER = "com.voltamovement.org.voltasecurecommunications.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER";
    public static final String GROUP_MSG_STATUS_CHANGE = "com.voltamovement.org.voltasecurecommunications.GROUP_MSG_STATUS_CHANGE";
    public static final String TIMER_VALUE = "TIMER_VALUE";
    public static final String LIVE_DURATION_SETTINGS = "LIVE_DURATION_SETTINGS";
    public static boolean SHOW_MENU = true;


    /**
     * The four MIME types follow the platform's vnd.android.cursor.item/ form for single-row
     * content types. They differ only in the last segment, so each call or chat kind gets its own
     * type.
     */
    public final static String mime_type_out_call = "vnd.android.cursor.item/vnd.com.volta.out";
    public final static String mime_type_audio_call = "vnd.android.cursor.item/vnd.com.volta.audio";
    public final static String mime_type_video_call = "vnd.android.cursor.item/vnd.com.volta.video";
    public final static String mime_type_chat = "vnd.android.cursor.item/vnd.com.volta.chat";
    public static final String app_profile_name = "Volta Secure Communications Profile";
    public static String CAll_VIDEO = "CAll_VIDEO";
    public static String CAll_VIDEO_ACTION = "CAll_VIDEO_ACTION";
    public static String CURRENT_COUNTRY = "CURRENT_COUNTRY";
    public static String ZANGI_ACTION = "com.voltamovement.org.voltasecurecommunications.zangiAction";
    public static String FIRST_LOGIN_SUCCSES = "FIRST_LOGIN_SUCCSES";
    public static String SANDED_GIFT_COUNT = "SANDED_GIFT_COUNT";
    public static String PHONE_NUMBER_FROM_EDIT_TEXT = "PHONE_NUMBER_FROM_EDIT_TEXT";
    public static final int simple_link_checked_size = 400;
    public static String MISSED_CALL_MAP = "MISSED_CALL_MAP";
    public static String HASH_MAP_IN_PREFERANCE = "HASH_MAP_IN_PREFERANCE";
    public static String HASH_MAP_FROM_PREFERANCE = "HASH_MAP_FROM_PREFERANCE";
    public static String STICKER_FEATURED_BUCKET_COMPLETE = "com.voltamovement.org.voltasecurecommunications.STICKER_FEATURED_BUCKET_COMPLETE";
    public static String STICKER_BUCKET_IS_READY = "com.voltamovement.org.voltasecurecommunications.STICKER_BUCKET_IS_READY";
    public static String STICKER_BUCKET_IS_FAILED = "com.voltamovement.org.voltasecurecommunications.STICKER_BUCKET_IS_FAILED";
    public static String UPDATE_VIEW_AFTER_DOWNLOAD ="com.voltamovement.org.voltasecurecommunications.UPDATE_VIEW_AFTER_DOWNLOAD";
    public static String DOWNLOADED_BUCKET_ID = "com.voltamovement.org.voltasecurecommunications.DOWNLOADED_BUCKET_ID";
    public static String DOWNLOAD_SINGL_STICKER = "com.voltamovement.org.voltasecurecommunications.sticker_download_broadcast";
    public static String UPDATE_RECENT_STICKER_LIST ="com.voltamovement.org.voltasecurecommunications.UPDATE_RECENT_STICKER_LIST";
    public static String BUCKET_REDOWNLOAD_SHOWN = "BUCKET_REDOWNLOAD_SHOWN";
    public static String STICKER_BUCKET_PURCHASED = "com.voltamovement.org.voltasecurecommunications.STICKER_BUCKET_PURCHASED";
    public static String PURCHASED_BUCKET_ID =  "com.voltamovement.org.voltasecurecommunications.PURCHASED_BUCKET_ID";
    public static final String STICKERS_SCREEN_STATE = "com.voltamovement.org.voltasecurecommunications.STICKERS_SCREEN_STATE";
    public static String FORWARD_MESSAGE_OBJECT = "com.voltamovement.org.voltasecurecommunications.FORWARD_MESSAGE_OBJECT";
    public static String FORWARD_MESSAGE_OBJECTS = "com.voltamovement.org.voltasecurecommunications.FORWARD_MESSAGE_OBJECTS";
    public static String FORWARD_MESSAGE_OBJECT_IDS_LIST = "com.voltamovement.org.voltasecurecommunications.FORWARD_MESSAGE_OBJECT_IDS_LIST";
    public static String FORWARD_MESSAGE_TITLE = "com.voltamovement.org.voltasecurecommunications.FORWARD_MESSAGE_TITLE";
    public static String CURRENTJID_FROM_QUICK_CHAT = "com.voltamovement.org.voltasecurecommunications.CURRENTJID_FROM_QUICK_CHAT";
    public static final String QUICK_SMS_VALUE = "com.voltamovement.org.voltasecurecommunications.QUICK_SMS_VALUE";
    public static final String QUICK_SMS_VALUE_SERIALIZABLE = "com.voltamovement.org.voltasecurecommunications.QUICK_SMS_VALUE_SERIALIZABLE";
    public static String LANGUAGE_CODE = "com.voltamovement.org.voltasecurecommunications.LANGUAGE_CODE";
    public static String STICKER_COUNTRY_CODE = "com.voltamovement.org.voltasecurecommunications.STICKER_COUNTRY_CODE";
    public static String IS_LANGUAGE_CHANGE = "com.voltamovement.org.voltasecurecommunications.IS_LANGUAGE_CHANGE";
    public static String LOAD_ONLY_NOT_ZANGI_CONTACTS = "com.voltamovement.org.voltasecurecommunications.LOAD_ONLY_NOT_ZANGI_CONTACTS";
    public static String MIN_INVITATION_COUNT = "com.voltamovement.org.voltasecurecommunications.MIN_INVITATION_COUNT";
    public static String INVITATION_GIFT_CODE = "com.voltamovement.org.voltasecurecommunications.INVITATION_GIFT_CODE";
    public static String INVITATION_GIFT_MESSAGE_ID = "com.voltamovement.org.voltasecurecommunications.INVITATION_GIFT_MESSAGE_ID";
    public static String SHARING_STICKER_ID = "com.voltamovement.org.voltasecurecommunications.SHARING_STICKER_ID";
    public static String STICKER_SHARE_AVAILABLE = "com.voltamovement.org.voltasecurecommunications.STICKER_SHARE_AVAILABLE";
    public static String STICKER_INVITE_AVAILABLE = "com.voltamovement.org.voltasecurecommunications.STICKER_INVITE_AVAILABLE";
    public static String THUMBNAIL_DOWNLOAD_COMLETE = "com.voltamovement.org.voltasecurecommunications.THUMBNAIL_DOWNLOAD_COMLETE";
    /**
     * The upper bound on how many images one selection may hold; the value is 30.
     */
    public static final int MAX_COUNT_SELECTED_IMAGE = 30;
    /**
     * Two ascending thresholds, with low below medium. The codec lists below are grouped into the
     * same low, medium and high tiers.
     */
    public static final int LOW_PROC_VALUE = 3000000;
    public static final int MEDIUM_PROC_VALUE = 5000000;
    /**
     * Each codec list is a single string whose entries are separated by ';', so no entry may
     * itself contain ';'. Every video list ends with vp8_conf.
     */
    public static final String VIDEO_CODECS_HIGH_PROC = "vp8.7;vp8.5;vp8.4;vp8.5_2g;vp8.1;vp8_conf";
    public static final String VIDEO_CODECS_MEDIUM_PROC = "vp8.4;vp8.5_2g;vp8.4;vp8.1;vp8_conf";
    public static final String VIDEO_CODECS_LOW_PROC = "vp8.4;vp8.1;vp8_conf";
    public static final String VIDEO_CODECS_2G_HIGH_PROC = "vp8.5_2g;vp8;vp8.1;vp8_conf";
    /**
     * The high-tier audio list has ten entries and ends with vp8_conf, like the other audio lists
     * except the VoIP one.
     */
    public static final String AUDIO_CODECS_HIGH_PROC = "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf";
    public static final String AUDIO_CODECS_LOW_PROC = "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex;vp8_conf";
    public static final String AUDIO_CODECS_2G = "opus16_8;opus8_16;opus8_8;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf";
    /**
     * Unlike every other audio list here, this one omits vp8_conf and ends at speex.
     */
    public static final String AUDIO_CODECS_VOIP = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
    /**
     * This has the same ten entries as AUDIO_CODECS_HIGH_PROC, reordered: opus_abc and gsm_abc
     * move to the front, and opus8_8 and opus8_16 swap places.
     */
    public static final String AUDIO_CODECS_HIGH_PROC_ABC = "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex;vp8_conf";
    public static final String AUDIO_CODECS_2G_LOW_PROC = "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex;vp8_conf";
    /**
     * Starts with the two abc codecs like the high-tier abc list, but drops opus16_8 and opus8_8,
     * which the plain low-tier list contains.
     */
    public static final String AUDIO_CODECS_LOW_PROC_ABC = "opus_abc;gsm_abc;gsm;gsm_2g;speex;vp8_conf";
    public static final String SMS_NOTIFICATION_SINGL_KEY = "SMS_NOTIFICATION_GROUP_KEY";
    /**
     * Derived as 3 days × 24 hours × 60 minutes × 60 seconds × 1000 ms = 259,200,000. This still
     * fits in an int, since the limit is about 2.1 billion.
     */
    public static final int THREE_DAYS_BY_MILS = 259200000;
    public static final String IS_FROM_REGISTRATION = "is_from_registration";
    /**
     * Final false defaults for the two connection types. As constants they are baked into callers,
     * and the stored per-user preference keys further down are what can vary at runtime.
     */
    public static final boolean IS_LOW_DATA_DEFAULT_ENABLED_BY_WIFI = false;
    public static final boolean IS_LOW_DATA_DEFAULT_ENABLED_BY_CELLULAR = false;
    public static final String BACKGROUND_OLD_PATH = "background_old_path";
    public static final String DOWNLOAD_FROM_CELLULAR_MAX_SIZE = "DOWNLOAD_FROM_CELLULAR_MAX_SIZE";
    public static final String DOWNLOAD_FROM_WI_FI_MAX_SIZE = "DOWNLOAD_FROM_WI_FI_MAX_SIZE";
    public static final long MAX_FILE_SIZE = 4000200;
    /**
     * The product is computed in int arithmetic and then widened to long: 300 × 1,048,576 =
     * 314,572,800, which is 300 MiB and fits in an int without overflow. Raising the factor past
     * 2047 would overflow the int multiplication before the widening, unless one operand is made a
     * long.
     */
    public static final long MAX_FILE_SIZE_FOR_SHARE = 300 * 1048576;
    /**
     * Each of these four values is BASE_RESOURCES_URI followed by a fixed suffix. An
     * android.resource URI only resolves against the package named in its authority, so that
     * prefix must name the installed package. The fields are non-final even though their initial
     * text is constant.
     */
    public static String TURN_ON_LOW_BANDWIDTH_MODE = BASE_RESOURCES_URI + "TURN_ON_LOW_BANDWIDTH_MODE";
    public static String TURN_ON_LOW_BANDWIDTH_MODE_WI_WI = BASE_RESOURCES_URI + "TURN_ON_LOW_BANDWIDTH_MODE_WI_WI";
    public static String TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR = BASE_RESOURCES_URI + "TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR";
    public static String TURN_ON_VOIP_BLOCKING = BASE_RESOURCES_URI + "TURN_ON_VOIP_BLOCKING";
    public static final String ACCOUNT_TYPE = "com.zangi.account";
    public static final String ACCOUNT_IS_EXIST = "ACCOUNT_IS_EXIST";
    public static final String FROM_COUNTRY_LIST = "FROM_COUNTRY_LIST";
    public static final boolean IS_VOIP_BLOCKING_ENABLED = false;
    /**
     * BACKGROUNDS_PATH and DEVICE_TYPE hold the same path segment ending in '/', so appending a
     * file name such as DEFAULT_BACKGROUND_IMAGE yields a path with a single separator.
     */
    public static final String BACKGROUNDS_BUCKET = "voltabackgrounds";
    public static String USER_INDIVIDUAL_BACKGROUND = "com.voltamovement.org.voltasecurecommunications.USER_INDIVIDUAL_BACKGROUND";
    public static final String DEFAULT_BACKGROUND_IMAGE = "a007.jpg";
    public static final String XIA0MI_PERMISSION_CHECK = "com.voltamovement.org.voltasecurecommunications.XIA0MI_PERMISSION_CHECK";
    public static final String BACKGROUNDS_PATH = "android/";
    public static String BACKGROUNDS_VERSION_VALUE = "com.voltamovement.org.voltasecurecommunications.BACKGROUNDS_VERSION_VALUE";
    public static String BACKGROUNDS_VERSION_LOCALE_VALUE = "com.voltamovement.org.voltasecurecommunications.BACKGROUNDS_VERSION_LOCALE_VALUE";
    public static final String DEVICE_TYPE = "android/";
    public static final String CONTACT_AVATAR_BUCKET = "voltacontactavatar";
    public static final String PROFILE_BUCET = "voltaprofile";
    public static final String STICKS_BUCKET = "voltastickers";
    public static final String AMAZON_BUCKET = "voltafiletransfer";
    public static final String AMAZON_GROUP_BUCKET = "voltagroupfiletransfer";
    public static final String AMAZON_LOGS_BUCKET = "guardgofiletransfer";
    public static final String AMAZON_BUCETS_PREFIX = "volta";
    /**
     * A final true constant. Turning autosave off at runtime is not possible through this field,
     * and callers must be rebuilt after it changes.
     */
    public static final boolean AUTOSAVE_TO_GALLERY = true;
    public static final String APPLICATION_FOLDER_NAME_IN_STORAGE = "Volta_Secure";
    public static final String LOG_UPLOAD_INTENT_FILTER = "log_upload_intent_filter";
    public static final String CONNECTION_STATE_CHANGED = "connection_state_changed";
    public static final String CONVERSATION_OPENING = "connection_opening";
    public static final String CONVERSATION_CLOSED = "connection_closed";
    public static final String CLOSE_CONNECTING = "close connecting";
    public static String LOCATION_LATITUDE = "LOCATION_LATITUDE";
    public static String LOCATION_LONGTITUDE = "LOCATION_LONGTITUDE";
    public static String SHOW_CHAT_IN_VIDEO_CALL = "com.voltamovement.org.voltasecurecommunications.SHOW_CHAT_IN_VIDEO_CALL";
    public static String TAB_CHANGED = "com.voltamovement.org.voltasecurecommunications.TAB_CHANGED";
    public static final String LOCATION_COUNTRY = "LOCATION_COUNTRY";
    public static final String USER_PRIVACY = "user_privacy";
    public static final String IS_LAST_MESSAGE = "IS_LAST_MESSAGE";
    public static final String SEND_LOGIN_ACTION = "com.voltamovement.org.voltasecurecommunications.Login";
    public static String MISSED_PUSH_NOTIFY = "com.voltamovement.org.voltasecurecommunications.MISSED_PUSH_NOTIFY";
    public static String MISSED_CALL_DISPLAY_NUMBER = "com.voltamovement.org.voltasecurecommunications.MISSED_CALL_DISPLAY_NUMBER";
    public static String MISSED_CALL_ALIAS_NUMBER = "com.voltamovement.org.voltasecurecommunications.MISSED_CALL_ALIAS_NUMBER";
    /**
     * Numeric tab indices named by their value. TAB_POSITION_3 equals PROFILE_TAB_POSITION, and
     * TAB_POSITION_4 lies outside the 0 to 3 range the named main tabs use.
     */
    public static final int TAB_POSITION_3 = 3;
    public static final int TAB_POSITION_4 = 4;
    public static final String IS_SHOW_SERVICES_VIEW = "IS_SHOW_SERVICES_VIEW";
    public static final String IS_SHOW_VIRTUAL_NETWORK_VIEW = "IS_SHOW_VIRTUAL_NETWORK_VIEW";
    public static final String SERVICES_OBJECT = "SERVICES_OBJECT";
    /**
     * Both tokens are the same string "id", so when used as keys in one map or bundle they address
     * the same entry.
     */
    public static final String SERVICES_TOKEN = "id";
    public static final String VIRTUAL_NETWORK_TOKEN = "id";
    public static final String KEY_SELECTED_NUMBER = "KEY_SELECTED_NUMBER";
    public static final String KEY_SELECTED_EMAIL = "KEY_SELECTED_EMAIL";
    public static final String LAST_BALANCE_TRANSFER_AMOUNT = "last_balance_transfer_amount";
    public static final String LAST_REQUEST_TIME_SEC = "LAST_REQUEST_TIME_SEC";
    public static final String FROM_LOGIN = "com.voltamovement.org.voltasecurecommunications.fromLogin";
    public static final String LOCALIZATION_LANGUAGE = "LOCALIZATION_LANGUAGE";
    public static final String IS_FROM_FIRST_LOGIN = "IS_FROM_FIRST_LOGIN";
    public static final String GETTING_STARTED_IS_ENDED = "GETTING_STARTED_IS_ENDED";
    public static final String WHITE_LIST_REQUESTED = "whiteListRequested";
    public static final String WHITE_LABLE_DIR = "";
    public static String PADGER_ADAPTER_POSITION = "com.voltamovement.org.voltasecurecommunications.PADGER_ADAPTER_POSITION";
    public static String USER_PHONE_NUMBER_FOR_MEDIA = "com.voltamovement.org.voltasecurecommunications.USER_PHONE_NUMBER_FOR_MEDIA";
    public static String ZANGI_FILE_MESSAGES_ARRAY = "com.voltamovement.org.voltasecurecommunications.ZANGI_FILE_MESSAGES_ARRAY";
    /**
     * Four consumable product identifiers that differ only in the trailing digit 0 to 3. Each must
     * match the identifier registered with the store exactly, including case.
     */
    public final static String SKU_0 = "zangi.inapp.consumable_0";
    public final static String SKU_1 = "zangi.inapp.consumable_1";
    public final static String SKU_2 = "zangi.inapp.consumable_2";
    public final static String SKU_3 = "zangi.inapp.consumable_3";
    public final static String IDENTITY_DEFAULT_PASSWORD = "YOUR_DEFAULT_PASSWORD";
    public static final int INVITE_BY_EMAIL_REQUEST_CODE = 1041;
    public final static String SKU_FILE_TRANSFER_SUBSCRIPTION = "file.transfer.subscription";
    public final static String A_K_ID = "YOUR_AWS_ACCESS_KEY_ID";
    public final static String S_K = "YOUR_AWS_SECRET_KEY";
    public final static String G_A_K = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    public static String STICKERS_GROUP_ID = "STICKERS_GROUP_ID";

    public static final String PLATFORM = "2";
    public static final String SHARE_LINK = "";
    public static final String LOGO_LINK = "";

    public static final String IMAGE_CACHE_SIZE = "IMAGE_CACHE_SIZE";

    /**
     * An extra pair for media transfer updates: one key carries a state and the other a progress
     * value, and both share the common prefix.
     */
    public static final String MEDIA_FILE_STATE = "com.voltamovement.org.voltasecurecommunications.MEDIA_FILE_STATE";
    public static final String MEDIA_FILE_PROGRESS = "com.voltamovement.org.voltasecurecommunications.MEDIA_FILE_PROGRESS";

    /**
     * A final false constant, so unlike the runtime switches at the top, virtual-network behaviour
     * cannot be enabled without rebuilding.
     */
    public static final boolean IS_VIRTUAL_NETWORK = false;

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
            Pattern.CASE_INSENSITIVE);

    /**
     * A mutable process-wide switch that starts as false. It is not persisted, so it returns to
     * false in each new process.
     */
    public static boolean IS_FAB_BUTTON_SELECTED = false;
}
