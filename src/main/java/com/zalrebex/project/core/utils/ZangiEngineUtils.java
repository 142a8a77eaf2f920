/*
 * Static helpers for phone numbers, JIDs, file sizes and stored preferences. Phone numbers are
 * normalized by the getE164 variants. These parse with libphonenumber, using the region for a
 * numeric country calling code, and return a normalized string or null. getZipCode reads that
 * calling code from the configuration service. checkNumbersIsZangi chains getZipCode,
 * getE164WithoutPlus and a ZangiHTTPServices lookup on the application executor, then posts the
 * outcome to the activity's UI thread. The JID helpers add or strip a fixed domain suffix. saveMap
 * and loadMap keep an integer map as one JSON string in private SharedPreferences.
 */
package com.zalrebex.project.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.http.ResultBody;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import com.zalrebex.project.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZangiEngineUtils {
    private final static String TAG = ZangiEngineUtils.class.getCanonicalName();
    /**
     * Shared pattern with no fraction digits, so sizes of a kilobyte or more are shown in whole
     * units. With DecimalFormat's default HALF_EVEN rounding, 1.5 KB prints as "2".
     */
    private static DecimalFormat decFor = new DecimalFormat("0");

    /**
     * Outcomes passed to NumberCheckCallback. INVALID means the number could not be normalized.
     * NOT_CONNECTED means the service result was null or not ok. ZANGI or NOT_ZANGI depends on
     * whether the service returned any entry.
     */
    public enum NumberCheckResult {NOT_CONNECTED, NOT_ZANGI, INVALID, ZANGI}

    /**
     * Drops every non-digit before parsing, so "+1 (555) 123" gives 1555123. A string with no
     * digits makes Long.valueOf throw NumberFormatException.
     */
    public static long getLongFromString(String str, String code) {
        return Long.valueOf(str.replaceAll("[^0-9]", ""));
    }

    /**
     * Negative input is clamped to 0, and the unit is chosen from the kilobyte value. Above 1024
     * KB it prints megabytes, above 1 KB kilobytes, and otherwise raw bytes with two decimals. For
     * example, 3145728 bytes is 3072 KB, so it prints "3" plus the megabyte resource suffix.
     * Exactly 1024 bytes is 1 KB, which is not above 1, so it prints "1024.00 B". Unit suffixes
     * come from string resources through the application context.
     */
    public static String fileSizeToReadableStr(long bytes) {

        if (bytes < 0)
            bytes = 0;
        double b = bytes;
        double kilobytes = (b / 1024);
        DecimalFormat twoDForm = new DecimalFormat("0.00");

        if (kilobytes > 1024) {
            double megabytes = (kilobytes / 1024);
            return (decFor.format(megabytes).concat(MainApplication.Companion.getMainContext().getResources().getString(R.string.megabait_text)));
        } else if (kilobytes > 1) {
            return (decFor.format(kilobytes).concat(MainApplication.Companion.getMainContext().getResources().getString(R.string.kilobyte_text)));
        }

        return twoDForm.format(bytes).concat("" + " B");
    }

    /**
     * Uses the same thresholds on a Double, but the byte case also uses the whole-number pattern,
     * so 512.6 prints "513 B". A null argument throws NullPointerException when unboxed for the
     * first comparison.
     */
    public static String fileSizeToReadableStrRound(Double bytes) {
        if (bytes < 0) {
            bytes = 0.0;
        }
        double kilobytes = (bytes / 1024);

        if (kilobytes > 1024) {
            double megabytes = (kilobytes / 1024);
            return (decFor.format(megabytes).concat(MainApplication.Companion.getMainContext().getResources().getString(R.string.megabait_text)));
        } else if (kilobytes > 1) {
            return (decFor.format(kilobytes).concat(MainApplication.Companion.getMainContext().getResources().getString(R.string.kilobyte_text)));
        }

        return decFor.format(bytes).concat("" + " B");
    }

    /**
     * Gives an integer percent, truncated: 1 of 3 gives 33. A zero or negative total returns 0
     * rather than dividing by zero.
     */
    public static long convertToPercentage(long _current, long _total) {
        return _total > 0 ? (_current * 100 / _total) : 0;
    }

    /**
     * Null or empty input is false. Otherwise only all-digit strings of at most five characters
     * count, e.g. "112" is short and "123456" is not.
     */
    public static boolean isShortNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        if (!TextUtils.isDigitsOnly(number)) {
            return false;
        }

        if (isStringStartWithSpecialCharacter(number)) {
            number = number.substring(1);
        }

        return number != null && number.length() <= 5;
    }

    /**
     * Returns the locale unchanged when it equals one of the three listed codes. Anything else,
     * including null, falls back to "en".
     */
    public static String checkLocaleLanguage(String locale) {
        String[] values = new String[]{"en", "ru", "hy"};
        for (int i = 0; i < 3; i++) {
            String currentVal = values[i];
            if (currentVal.equals(locale)) {
                return locale;
            }
        }
        return "en";
    }

    public static String getCurrentRegisteredUserId() {
        return ZangiEngineUtils.getCurrentRegisteredUserId("");
    }

    /**
     * Normalizes without the short-number path and strips a leading plus. When normalization fails
     * the raw input is returned rather than null, so an unparseable "abc" comes back as "abc".
     */
    public static String getE164WithoutPlusAndShortNumbers(String number, String country) {
        String result = getE164(number, country, false);
        if (result != null && result.startsWith("+")) {
            return result.substring(1);
        }
        return result != null ? result : number;
    }

    /**
     * Null or empty input gives null, unlike getNumberFromJid, which gives "". The loop strips
     * every leading +, # or *, so "+#123@..." gives "123". An empty remainder stops the loop
     * because it matches no prefix.
     */
    public static String getNumberFromJidWithoutPlus(String jid) {
        if (ZangiStringUtils.isNullOrEmpty(jid))
            return null;
        String result = getNumberFromJid(jid);

        while (isStringStartWithSpecialCharacter(result)) {
            result = result.substring(1, result.length());
        }

        return result;
    }

    /**
     * Looks only at the first character. A null argument throws NullPointerException.
     */
    public static boolean isStringStartWithSpecialCharacter(String jid) {
        return jid.startsWith("+") || jid.startsWith("#") || jid.startsWith("*");

    }

    /**
     * Takes one of three paths. With _allowShort, a short digit string is accepted as-is. A dummy
     * number known to ContactsManager is accepted with every plus removed. Anything else is parsed
     * and formatted to E.164, and is accepted if isValidNumber passes or if country is "374" and
     * the E.164 string is 12 characters long. Any exception, including a non-numeric country, is
     * logged and yields null.
     */
    public static String getE164(String number, String country, boolean _allowShort) {
        String ret = null;
        if (number == null) {
            return null;
        }
        boolean validated = false;
        if (_allowShort && isShortNumber(number)) {
            if (isStringStartWithSpecialCharacter(number)) {
                number = number.substring(1);
            }

            validated = true;
        } else {
            if (ContactsManager.INSTANCE.isDummyNumber(number)) {
                if (number.startsWith("+")) {
                    number = number.replace("+", "");
                }
                validated = true;
            } else {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();


                    // country must be a numeric calling code; otherwise NumberFormatException is
                    // caught below and the method returns null.
                    int codeInt = Integer.parseInt(country);


                    // The calling code becomes the default region for numbers written without a
                    // leading plus. An unknown code gives the unknown region, so only numbers
                    // written with + parse.
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, phoneUtil.getRegionCodeForCountryCode(codeInt));


                    // ret is set only once parsing succeeded; if parse threw it stays null.
                    if ((phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)) != null) {

                        ret = (phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
                    }


                    // Formatting and validation are separate, so a number can be formatted here
                    // yet rejected, and the method still returns null.
                    validated = (phoneUtil.isValidNumber(phoneNumber) || (country.equals("374") && (ret != null && ret.length() == 12)));
                } catch (Exception e) {
                    Log.d("App", e.getMessage());
                }
                // The parsed result replaces the input, so a failed parse leaves number null.
                number = ret;
            }
        }

        // Collapses a doubled leading plus into a single one.
        if (number != null && number.startsWith("++")) {
            number = number.substring(1);
        }

        return (validated && (number != null)) ? number : null;
    }

    /**
     * Follows getE164 but returns null for empty input before any parsing. It keeps dummy numbers
     * unchanged, including any plus, and accepts parsed numbers only when isValidNumber passes,
     * with no country-specific length exception.
     */
    public static String getE164New(String number, String country, boolean _allowShort) {
        String ret = null;
        if (number == null || number.equals("")) {
            return ret;
        }
        boolean validated = false;
        if (_allowShort && isShortNumber(number)) {
            if (isStringStartWithSpecialCharacter(number)) {
                number = number.substring(1);
            }

            validated = true;
        } else {
            if (ContactsManager.INSTANCE.isDummyNumber(number)) {
                validated = true;
            } else {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();


                    int codeInt = Integer.parseInt(country);


                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, phoneUtil.getRegionCodeForCountryCode(codeInt));


                    if ((phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)) != null) {

                        ret = (phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
                    }


                    validated = (phoneUtil.isValidNumber(phoneNumber));
                } catch (Exception e) {
                    Log.d("App", e.getMessage());
                }
                number = ret;
            }
        }

        if (number != null && number.startsWith("++")) {
            number = number.substring(1);
        }

        return (validated && (number != null)) ? number : null;
    }

    /**
     * Normalizes with getE164New and removes one leading plus whatever _allowShort is. A null
     * result is passed through.
     */
    public static String getE164WithoutPlus(String number, String country, boolean _allowShort) {
        String result = getE164New(number, country, _allowShort);
        if (_allowShort) {
            result = result != null && result.startsWith("+") ? result.substring(1) : result;
        } else {
            result = result != null && result.startsWith("+") ? result.substring(1) : result;
        }
        return result;
    }

    /**
     * True when getE164 accepts the number without the short-number path.
     */
    public static boolean isValidNumber(String number, String country) {
        return getE164(number, country, false) != null;
    }

    /**
     * Looser than isValidNumber, because getValidE164 only requires a possible number.
     */
    public static boolean isValidNumberE164(String number, String country) {
        return getValidE164(number, country) != null;
    }


    /**
     * Works like getE164 without the short-number path. A parsed number only has to pass
     * isPossibleNumber, a length plausibility check, rather than full validation. The same
     * 12-character exception for country "374" applies.
     */
    public static String getValidE164(String number, String country) {
        String ret = null;
        if (number == null) {
            return null;
        }
        boolean validated = false;
        if (ContactsManager.INSTANCE.isDummyNumber(number)) {
            if (number.startsWith("+")) {
                number = number.replace("+", "");
            }
            validated = true;
        } else {
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                int codeInt = Integer.parseInt(country);
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, phoneUtil.getRegionCodeForCountryCode(codeInt));

                if ((phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)) != null) {
                    ret = (phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
                }

                validated = (phoneUtil.isPossibleNumber(phoneNumber) || (country.equals("374") && (ret != null && ret.length() == 12)));
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            number = ret;
        }

        if (number != null && number.startsWith("++")) {
            number = number.substring(1);
        }

        return (validated && (number != null)) ? number : null;
    }


    /**
     * Runs normalization and the network request on the application executor, so the caller is
     * never blocked. The activity is held weakly, so a collected activity is not kept alive by the
     * pending task. The country code comes from stored configuration, and short numbers are
     * allowed.
     */
    public static void checkNumbersIsZangi(final String number, final NumberCheckCallback ncc, Activity instance) {
        final WeakReference<Activity> activity = new WeakReference<>(instance);
        Runnable r = () -> {
            final NumberCheckResult result;
            String code = ZangiEngineUtils.getZipCode();
            String e164 = ZangiEngineUtils.getE164WithoutPlus(number, code, true);
            // A number that can't be normalized is reported INVALID without any network call.
            if (e164 == null) {
                result = NumberCheckResult.INVALID;
            } else {
                List<String> _myPhones = new ArrayList<>();
                _myPhones.add(e164);
                ServiceResult<List<String>> servicesResult = ZangiHTTPServices.getInstance().checkNumbersIsZangi(_myPhones, false);
                // A null or failed service result maps to NOT_CONNECTED. Otherwise a non-empty
                // returned list means ZANGI and an empty one NOT_ZANGI.
                result = (servicesResult != null && servicesResult.isOk()) ? (servicesResult.getBody().equals("INVALID") ? NumberCheckResult.INVALID : (servicesResult.getBody().size() > 0 ? NumberCheckResult.ZANGI : NumberCheckResult.NOT_ZANGI)) : NumberCheckResult.NOT_CONNECTED;
            }
            // If the activity has already been collected, the result is dropped and the callback
            // never runs.
            if (activity.get() != null) {
                // Posts to the main thread so the callback can touch views.
                activity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ncc != null) {
                            ncc.onComplete(result);
                        }
                    }
                });
            }
        };

        MainApplication.Companion.getMainExecutor().submit(r);
    }

    /**
     * Receives the check outcome on the activity's UI thread.
     */
    public interface NumberCheckCallback {
        void onComplete(NumberCheckResult result);
    }

    /**
     * Blocking variant that must run off the main thread. It returns a ContactNumber only when the
     * call succeeded, the body is non-empty and its first entry has profile info; otherwise it
     * returns null. Emails take precedence: with a non-empty emailsList, both number fields come
     * from the first entry's username and the email from the first list item. Otherwise both
     * number fields take the first number. Both lists must be non-null, and numbersList must be
     * non-empty when emailsList is empty.
     */
    public static ContactNumber checkNumberIsZangiSync(List<String> emailsList, List<String> numbersList, boolean isRTMP) {
        ContactNumber result = null;
        ServiceResult<List<ResultBody>> servicesResult = ZangiHTTPServices.getInstance().checkUserIsZangi(emailsList, numbersList, isRTMP);
        boolean isZangi = (servicesResult != null && servicesResult.isOk()) ? (servicesResult.getBody() != null && !servicesResult.getBody().equals("INVALID") && !servicesResult.getBody().isEmpty() && (servicesResult.getBody().isEmpty() || servicesResult.getBody().get(0).getProfileInfo() != null)) : false;
        if (isZangi) {
            result = new ContactNumber();
            if (!emailsList.isEmpty()) {
                result.setNumber(servicesResult.getBody().get(0).getUsername());
                result.setEmail(emailsList.get(0));
                result.setFullNumber(servicesResult.getBody().get(0).getUsername());
            } else {
                result.setNumber(numbersList.get(0));
                result.setFullNumber(numbersList.get(0));
            }
            // Sets the zangi flag to 1 on every returned contact.
            result.setZangi(1);
        }

        return result;
    }


    public static String getJidFromNumber(String number) {
        return (number == null) ? "" : (number.contains("@msg.messenger.example") ? number : number + "@msg.messenger.example");
    }

    public static String getNumberFromJidWithPlus(String jid) {
        if (jid == null) {
            return "";
        }
        if (jid.contains("@msg.messenger.example")) {
            String number = jid.substring(0, jid.indexOf("@"));
            if (isStringStartWithSpecialCharacter(number)) {
                return number;
            }
            return "+" + number;
        } else {
            if (isStringStartWithSpecialCharacter(jid)) {
                return jid;
            }
            return "+" + jid;
        }
    }


    /**
     * Cuts at the first @ only when the fixed domain is present. Strings with any other domain
     * come back unchanged, and null gives "".
     */
    public static String getNumberFromJid(String jid) {
        return (jid == null) ? "" : (jid.contains("@msg.messenger.example") ? jid.substring(0, jid.indexOf("@")) : jid);
    }


    /**
     * Reads the user id from the configuration service, returning _default when the key is unset.
     */
    public static String getCurrentRegisteredUserId(String _default) {
        return ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", _default);
    }

    /**
     * Maps the density bucket to a fixed WxH string. For example, a DENSITY_XXHIGH screen gets
     * "1068x600". Buckets not listed, such as DENSITY_TV or DENSITY_440, fall to the "224x154"
     * default.
     */
    public static String getWidthForMyScreen(Context mContext) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int density = displayMetrics.densityDpi;
        String value = "";
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                value = "267x150";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                value = "400x225";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                value = "534x300";
                break;
            case DisplayMetrics.DENSITY_260:
                value = "534x300";
                break;
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_XHIGH:
                value = "800x450";
                break;
            case DisplayMetrics.DENSITY_280:
                value = "534x300";
                break;
            case DisplayMetrics.DENSITY_340:
                value = "800x450";
                break;
            case DisplayMetrics.DENSITY_360:
                value = "800x450";
                break;
            case DisplayMetrics.DENSITY_400:
                value = "800x450";
                break;
            case DisplayMetrics.DENSITY_420:
                value = "800x450";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                value = "1068x600";
                break;
            case DisplayMetrics.DENSITY_560:
                value = "1068x600";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                value = "1068x600";
                break;
            default:
                value = "224x154";
        }
        return value;
    }

    /**
     * Returns "" when no code is stored. The getE164 paths then fail Integer.parseInt and return
     * null for any number that is not short or dummy.
     */
    public static String getZipCode() {
        return ZangiEngineUtils.getZipCode("");
    }

    public static String getZipCode(String _default) {
        return ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", _default);
    }

    /**
     * Fallback of 50 zero amplitudes, returned by jsonToByteArray when parsing fails.
     */
    public static byte[] getFictiveAmplitudesArray() {
        byte[] array = new byte[50];
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }

        return array;
    }

    /**
     * Parses a JSON number array such as "[1,-2,127]" into primitive bytes. Any exception from
     * readValue is printed and the 50-zero fallback is returned instead.
     */
    public static byte[] jsonToByteArray(String json) {
        ObjectMapper mapper = new ObjectMapper();
        // Lenient options: any character may be backslash-escaped, and raw control characters are
        // accepted inside strings.
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        Byte[] array;
        try {
            array = mapper.readValue(json, new TypeReference<Byte[]>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            return getFictiveAmplitudesArray();
        }

        return toPrimitiveArray(array);
    }

    /**
     * Unboxes element by element; a null element throws NullPointerException.
     */
    private static byte[] toPrimitiveArray(final Byte[] objects) {
        final byte[] array = new byte[objects.length];
        for (int i = 0; i < objects.length; i++) {
            array[i] = objects[i];
        }
        return array;
    }

    /**
     * Serializes the whole map as one JSON object under the "My_map" key. The new value replaces
     * what was stored rather than merging with it. Preferences are private to the app.
     */
    public static void saveMap(Map<String, Integer> inputMap, Context mContext) {
        SharedPreferences pSharedPref = mContext.getSharedPreferences(Constants.MISSED_CALL_MAP, Context.MODE_PRIVATE);
        if (pSharedPref != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            // The removal is committed on its own, then the new string is put and committed with a
            // second commit.
            editor.remove("My_map").commit();
            editor.putString("My_map", jsonString);
            editor.commit();
        }
    }

    /**
     * Rebuilds the map from the stored JSON, starting from an empty object when nothing was saved.
     * A parse error or a value that is not an Integer is printed, and the entries read up to that
     * point are returned.
     */
    public static Map<String, Integer> loadMap(Context mContext) {
        Map<String, Integer> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = mContext.getSharedPreferences(Constants.MISSED_CALL_MAP, Context.MODE_PRIVATE);
        try {
            if (pSharedPref != null) {
                String jsonString = pSharedPref.getString("My_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    // JSONObject yields Integer only for whole numbers that fit in an int, so a
                    // larger stored value throws ClassCastException here.
                    Integer value = (Integer) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }


}
