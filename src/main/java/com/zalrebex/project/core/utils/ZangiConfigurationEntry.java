/*
 * Declares constant strings and default values for stored settings: a preferences name, keys for
 * SIP, RTMP and XMPP server settings, the user's identity and country, audio, camera and screen
 * values, push-registration properties, and color-mode flags. The class has no methods, and other
 * code reads these fields directly.
 */
package com.zalrebex.project.core.utils;

public class ZangiConfigurationEntry {
    /**
     * TAG holds the same text as SHARED_PREF_NAME.
     */
    private static final String TAG = "com.zalrebex.zangi.core.c.b";

    public static final String SHARED_PREF_NAME = "com.zalrebex.zangi.core.c.b";

    /**
     * Most keys end in a shared suffix, some joined with a dot and some without (AUDIO_SETTING,
     * CHOOSEN_COUNRTY_ZIP_CODE). The exact text identifies the stored entry, so changing any
     * value, even by one character, stops data saved under the old text from being read.
     */
    public static final String SIP_HOST = "SIP_HOST.com.beint.zangi.core.c.b";
    public static final String SIP_PORT = "SIP_PORT.com.beint.zangi.core.c.b";

    /**
     * RTMP_HOST's text carries "_v330" before the suffix, so it names a different entry than a key
     * built like RTMP_PORT would.
     */
    public static final String RTMP_HOST = "RTMP_HOST_v330.com.beint.zangi.core.c.b";
    public static final String RTMP_PORT = "RTMP_PORT.com.beint.zangi.core.c.b";

    public static final String AUDIO_SETTING = "AUDIO_SETTINGScom.beint.zangi.core.c.b";
    public static final String COUNTRY_NAME = "IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b";
    public static final String COUNTRY_ISO = "IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b";
    public static final String PHONE_UDID = "PHONE_UDID.com.beint.zangi.core.c.b";
    public static final String CHOOSEN_COUNRTY_ZIP_CODE = "CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b";
    public static final String IDENTITI_CALL_NUMBER = "IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b";
    public static final String FIRST_DIVICE_LANGUAHE = "FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b";
    public static final String DUMMY_USER_NUMBER = "DUMMY_USER_NUMBER.com.beint.zangi.core.c.b";
    public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b";
    public static final String IDENTITY_ZIP_CODE = "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b";
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";
    public static final String IDENTITY_USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    public static final String LAST_IDENTITY_USERNAME = "LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    public static final String VIDEO_CONVERT_PREVIOUS_OK = "VIDEO_CONVERT_PREVIOUS_OKcom.beint.zangi.core.c.b";
    public static final String IS_DUMMY_USER = "IS_DUMMY_USER.com.beint.zangi.core.c.b";
    public static final String PHONE_NUMBER = "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b";

    public static final String GENERAL_AUDIO_PLAY_LEVEL = "GENERAL_AUDIO_PLAY_LEVEL.com.beint.zangi.core.c.b";
    public static final String GENERAL_USE_FFC = "GENERAL_USE_FFC.com.beint.zangi.core.c.b";
    public static final String GENERAL_AEC = "GENERAL_AEC.com.beint.zangi.core.c.b";
    /**
     * DISPLAY_SIZE and the PROPERTY_ fields below are not final, so any code can reassign them at
     * runtime, and every later reader then uses the new key. They also lack the suffix used by the
     * keys above.
     */
    public static String DISPLAY_SIZE = "DISPLAY_SIZE";
    public static final String SCREEN_HEIGHT = "SCREEN_HEIGHT.com.beint.zangi.core.c.b";
    public static final String SCREEN_WIDHT = "SCREEN_WIDHT.com.beint.zangi.core.c.b";
    public static final String IDENTITY_USER_EMAIL = "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b";
    public static final String SCREEN_REAL_HEIGHT = "SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b";
    public static final String SCREEN_REAL_WIDHT = "SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b";
    public static String PROPERTY_REG_ID = "registration_id";
    public static String PROPERTY_APP_VERSION = "appVersion";
    public static String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";
    public static String PROPERTY_LAST_SDK_VERSION = "sdkVersion";
    /**
     * These defaults pair with the identity keys by name. IMPI and the display name default to
     * empty strings and the password to null, so code that reads DEFAULT_IDENTITY_PASSWORD must
     * handle null.
     */
    public static final String DEFAULT_IDENTITY_IMPI = "";
    public static final String DEFAULT_IDENTITY_DISPLAY_NAME = "";
    public static final String DEFAULT_NETWORK_XMPP = "xmpp.chat.example";
    public static final String DEFAULT_IDENTITY_PASSWORD = null;
    public static final String NETWORK_XMPP = "NETWORK_XMPPcom.beint.zangi.core.c.b";
    /**
     * 0.25f is the fallback for GENERAL_AUDIO_PLAY_LEVEL; alongside it, the front camera setting
     * defaults to true and AEC to false.
     */
    public static final float DEFAULT_GENERAL_AUDIO_PLAY_LEVEL = 0.25f;
    public static final boolean DEFAULT_GENERAL_USE_FFC = true;
    public static final boolean DEFAULT_GENERAL_AEC = false;
    /**
     * From here on the values are bare names without the suffix, so they stay apart from the
     * suffixed keys above.
     */
    public static final String CALL_OUT_ACTION = "CALL_OUT_ACTION";
    public static final String FROM_CALL_ACTIVITY = "FROM_CALL_ACTIVITY";

    public static final String DARK_MODE_ENABLE = "DARK_MODE_ENABLE";

    public static final String SYSTEM_COLOR_ENABLE = "SYSTEM_COLOR_ENABLE";

    public static final String SYSTEM_COLOR_MODE = "SYSTEM_COLOR_MODE";

}
