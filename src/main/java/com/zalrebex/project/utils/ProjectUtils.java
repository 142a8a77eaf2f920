/*
 * Converts between dp, sp, px and centimetres using the application's display metrics, and reports
 * the display size. It also formats phone numbers and call labels, finds and colours search
 * matches, shapes and loads bitmaps, decodes quoted-printable names, and wipes the signed-in
 * account. Most helpers read metrics, colours or assets through the application context rather
 * than through a view they are given. The account wipe makes its server call on the application
 * executor and posts its results back through the main handler.
 */
package com.zalrebex.project.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.ContactsNativeManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.ServiceResultEnum;
import com.zalrebex.project.core.model.recent.RecentStatus;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.interfaces.DeleteAccountCallBack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Display sizes and unit conversions, text highlighting for searches, number and label
 * formatting, bitmap helpers and the account wipe.
 */
public class ProjectUtils {
    /**
     * Tag for the log line of a failed account deletion.
     */
    private static final String TAG = ProjectUtils.class.getCanonicalName();

    /** Span that the key pad search paints over the matched digits. */
    public static final ForegroundColorSpan highlightTextSpankeyPad = new ForegroundColorSpan(Color.rgb(0x1d, 0x8b, 0xe0));

    /**
     * Every conversion here reads the application context's display metrics, not those of an
     * activity.
     */
    private static DisplayMetrics metrics() {
        return MainApplication.Companion.getMainContext().getResources().getDisplayMetrics();
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 3dp is 8.25 and becomes 8, while dp(3) rounds
     * up to 9.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * metrics().density);
    }

    /**
     * Keeps the fraction: 3dp at density 2.75 stays 8.25.
     */
    public static float dpToPx(float dp) {
        return dp * metrics().density;
    }

    /**
     * Same result as the float dpToPx, but uses the metrics of the given resources.
     */
    public static float dp2px(android.content.res.Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Rounds up, so any positive dp gives at least one pixel: dp(0.1) at density 2 is ceil(0.2) =
     * 1. Zero short-circuits to 0.
     */
    public static int dp(float dp) {
        return dp == 0 ? 0 : (int) Math.ceil(metrics().density * dp);
    }

    /**
     * Scales by the user's font size setting as well as the density, then rounds.
     */
    public static int spToPx(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()));
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics());
    }

    /**
     * Inverse of dpToPx: 100px at density 2.75 is 36.36, rounded to 36.
     */
    public static int pxToDp(int px) {
        return Math.round(px / metrics().density);
    }

    /** Length of the given centimetres in pixels, along x or along y. */
    public static float getPixelsInCM(float cm, boolean isX) {
        DisplayMetrics m = metrics();
        // Divides by 2.54 cm per inch, then multiplies by dots per inch: 1cm at 420 dpi is about
        // 165.4 pixels. The x and y dpi may differ.
        return (cm / 2.54f) * (isX ? m.xdpi : m.ydpi);
    }

    /** Width and height of the display in pixels. */
    public static int[] getRealSize(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return new int[]{m.widthPixels, m.heightPixels};
    }

    public static int[] getScreenWithAndHeigth() {
        return getRealSize(MainApplication.Companion.getMainContext());
    }

    public static Point getDisplaySize() {
        // Index 0 holds the width and index 1 the height.
        int[] size = getScreenWithAndHeigth();
        return new Point(size[0], size[1]);
    }

    public static int getHeight(Activity activity) {
        return getRealSize(activity)[1];
    }

    public static void setPortraitOrientationToActivity(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static int getMaxCountForSendMedia() {
        return Constants.MAX_COUNT_SELECTED_IMAGE;
    }

    /** Seconds of a duration in ms, rounded to the nearest second. */
    public static int roundDuration(long durationMs) {
        // Half a second rounds up: 1499ms gives 1 and 1500ms gives 2.
        return (int) Math.round(durationMs / 1000.0);
    }

    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts digits of other scripts, not only 0-9. Null or empty
            // input is false.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Keeps the digits only (and a leading "+" when asked). */
    public static String stripExceptNumbers(String str, boolean keepPlus) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // A plus is kept only while nothing has been appended yet. So "+1 (234) 5" gives
            // "+12345" and "1+2" gives "12". " +1" keeps its plus because the space was dropped
            // first.
            if (Character.isDigit(c) || (keepPlus && c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A number as dialled through the GSM line: digits only, with the leading "+". */
    public static String makeGSMNumber(String number) {
        String digits = stripExceptNumbers(number, true);
        // Null or empty input comes back as is, and so does a number that already starts with "+".
        if (TextUtils.isEmpty(digits) || digits.startsWith("+")) {
            return digits;
        }
        // Any other number gets the plus in front: "(055) 12" becomes "05512" and then "+05512".
        return "+" + digits;
    }

    /** Writes the ASCII digits of the text with the digits of the current locale. */
    public static String localeFormatNumber(String text) {
        if (text == null) {
            return null;
        }
        char zero = DecimalFormatSymbols.getInstance(Locale.getDefault()).getZeroDigit();
        // Locales that write ASCII digits get the same text back, without a copy.
        if (zero == '0') {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Locale digits run on from the zero digit, so '7' maps to zero + 7. Every other
            // character is kept.
            sb.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return sb.toString();
    }

    public static String getPlusNumberFromJid(String jid) {
        String number = ZangiEngineUtils.getNumberFromJid(jid);
        // The plus is added only to an all-digit number. A jid holding a name, or an already
        // prefixed number, comes back unchanged.
        if (TextUtils.isEmpty(number) || number.startsWith("+") || !isNumeric(number)) {
            return number;
        }
        return "+" + number;
    }

    public static String localisationLabels(String label, Context context) {
        return ContactsNativeManager.INSTANCE.getLocalizationStringByLabel(label, context);
    }

    public static String translateCallStatus(RecentStatus status, Context context) {
        if (status == null) {
            return "";
        }
        // Incoming, outgoing and missed share one label for one-to-one and group calls. Statuses
        // not listed fall back to their raw value.
        switch (status) {
            case INCOMING:
            case GROUP_INCOMING:
                return context.getString(R.string.status_incoming);
            case OUTGOING:
            case GROUP_OUTGOING:
                return context.getString(R.string.string_call_outgoing);
            case MISSED:
            case MISSED_GROUP_CALL:
                return context.getString(R.string.missed_call_title);
            case CALL_OUT:
                return context.getString(R.string.call_out);
            case FAILED:
                return context.getString(R.string.call_failed);
            default:
                return status.getValue();
        }
    }

    /** Start and length of the first case-insensitive match of the query, or {-1, 0}. */
    public static int[] indexOfSearchQuery(String text, String query) {
        if (text == null || TextUtils.isEmpty(query)) {
            return new int[]{-1, 0};
        }
        // Both sides are lower-cased in the default locale, so the match ignores case. The
        // returned length is the query's: "Anna" with "NN" gives {1, 2}.
        int index = text.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
        return new int[]{index, index == -1 ? 0 : query.length()};
    }

    /** The text with every match of the query coloured, or null when nothing matched. */
    public static Spannable highlightText(CharSequence text, String query) {
        if (text == null) {
            return null;
        }
        Spannable spannable = new SpannableString(text);
        // An empty query returns the uncoloured text, not null as in the no-match case.
        if (TextUtils.isEmpty(query)) {
            return spannable;
        }
        String lower = text.toString().toLowerCase(Locale.getDefault());
        String key = query.toLowerCase(Locale.getDefault());
        int color = ContextCompat.getColor(MainApplication.Companion.getMainContext(), R.color.app_main_blue_color);
        boolean found = false;
        // Each search restarts after the end of the last match, so matches never overlap: "aaaa"
        // with "aa" colours 0-2 and 2-4. A new span is made for each match because one span
        // instance covers only one range of a Spannable.
        int index = lower.indexOf(key);
        while (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), index, index + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            found = true;
            index = lower.indexOf(key, index + key.length());
        }
        return found ? spannable : null;
    }

    public static void highlightText(TextView textView, CharSequence text, String query, TextView.BufferType type) {
        if (textView == null) {
            return;
        }
        Spannable spannable = highlightText(text, query);
        // With no match the plain text is set, which clears any earlier highlight on the view.
        if (spannable != null) {
            textView.setText(spannable, type);
        } else {
            textView.setText(text, type);
        }
    }

    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Centre-crops to a square of the shorter side: 400x300 gives size 300, left 50, top 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first; SRC_IN then keeps bitmap pixels only inside it,
        // leaving the corners transparent. Drawing the bitmap first would leave the full square.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Same masking as the round crop, with a rounded rectangle at the bitmap's full size.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** The flag image assets/flags/<code>.png of a country code, or null. */
    public static Bitmap getFlagFromAssets(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        // Lower-cased with the root locale, so "AM" opens flags/am.png in any locale. A missing
        // asset goes through the catch to null, and the stream is closed either way.
        try (InputStream in = MainApplication.Companion.getMainContext().getAssets().open("flags/" + code.toLowerCase(Locale.ROOT) + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The image stored at the given file path, or null. */
    public static Bitmap getBitmap(String path) {
        return TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
    }

    /** The avatar of the first saved contact among the numbers, cropped round when asked. */
    public static Bitmap getProfileImage(List<ContactNumber> numbers, String email, Context context, boolean round) {
        if (numbers == null) {
            return null;
        }
        // Numbers are tried in list order, and the first contact with an avatar wins. Numbers
        // without a saved contact or avatar are skipped.
        for (ContactNumber number : numbers) {
            Contact contact = ContactsManager.INSTANCE.getContactByNumber(number.getNumber());
            Bitmap avatar = contact != null ? contact.getAvatar(0) : null;
            if (avatar != null) {
                return round ? getCroppedBitmap(avatar) : avatar;
            }
        }
        return null;
    }

    /** The identifier of the saved contact with this number (full, or as the phone book writes it), or "" when there is none. */
    public static String getContactIdentifier(String number, Context context) {
        Contact contact = ContactsManager.INSTANCE.getContactByNumber(number);
        // Falls back to matching the full number or email in the contact list when the manager
        // finds no contact by number.
        if (contact == null) contact = ContactList.INSTANCE.getContactByFullNumberOrEmail(number, null);
        return contact == null ? "" : contact.getIdentifire();
    }

    /** Decodes a vCard quoted-printable value ("=C3=A9" escapes, "=" soft line breaks). */
    public static byte[] decodeName(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed, so a byte above 0x7F is negative here. write keeps the low eight
            // bits, so such bytes pass through unchanged.
            int b = bytes[i];
            // An escape needs two more bytes: "=4A" gives hi 4 and lo 10, so 0x4A is written. Only
            // when both are hex digits are the three bytes replaced by one.
            if (b == '=' && i + 2 < bytes.length) {
                int hi = Character.digit((char) bytes[i + 1], 16);
                int lo = Character.digit((char) bytes[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    out.write((hi << 4) + lo);
                    i += 2;
                    continue;
                }
            }
            // A "=" that starts no valid escape is treated as a soft break and dropped, along with
            // CR and LF, so "Jo=\r\nhn" becomes "John".
            if (b == '=' || b == '\r' || b == '\n') {
                continue;
            }
            out.write(b);
        }
        return out.toByteArray();
    }

    public static boolean isWifiTurnedOn(Context context) {
        // The manager comes from the application context, and a missing service counts as Wi-Fi
        // off.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Wipes the signed-in user: with fromServer the account is first deleted at the server, and
     * nothing is wiped when that fails. Then the user's database goes, the user is signed out and
     * the callback runs on the main thread.
     */
    public static void deleteUserData(Activity activity, boolean fromServer, DeleteAccountCallBack callBack) {
        // Without an activity, the application context shows the toast and is passed to the
        // logout.
        final Context context = activity != null ? activity : MainApplication.Companion.getMainContext();
        // Read on the calling thread before the background task starts, so it names the user
        // signed in at call time.
        final String userId = ZangiEngineUtils.getCurrentRegisteredUserId("zangi");
        MainApplication.Companion.getMainExecutor().execute(() -> {
            if (fromServer) {
                ServiceResult<String> result = null;
                // A thrown error leaves result null. Both a null and a non-success result show the
                // toast and stop before anything local is deleted.
                try {
                    result = ZangiHTTPServices.getInstance().deleteAccount(userId);
                } catch (Exception e) {
                    Log.e(TAG, "deleteAccount " + e.getMessage());
                }
                if (result == null || result.getStatus() != ServiceResultEnum.SUCCESS) {
                    MainApplication.Companion.getMainHandler().post(() ->
                            android.widget.Toast.makeText(context, R.string.not_connected_server_error, android.widget.Toast.LENGTH_SHORT).show());
                    return;
                }
            }
            // Deletes the local database named after the user id; this runs on the executor
            // thread.
            context.deleteDatabase(userId + ".db");
            // Logout and then the callback run on the main thread, after the database is gone.
            MainApplication.Companion.getMainHandler().post(() -> {
                LoginManager.INSTANCE.afterLogout(context);
                if (callBack != null) {
                    callBack.onDeleteAccount();
                }
            });
        });
    }
}
