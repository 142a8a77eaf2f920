/*
 * Applies small visual settings to views: fixed text direction and alignment, theme dimensions,
 * centred emoji spans, one-line text widths, password masking, colour-state tints and property
 * animators. It also shows file-type tiles and duration text. Apart from views, it parses group
 * jids and maps a drag strength to the colours of the incoming call circle and its icon. The class
 * has no fields, so each method works only on the views and values it is given.
 */
package com.zalrebex.project.utils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.zalrebex.project.core.enums.FileExtensionType;
import com.zalrebex.project.core.model.sms.CenteredImageSpan;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.enums.PointEnum;
import com.zalrebex.project.screens.utils.ExtensionBitmap;

/**
 * Small view helpers: text direction, tints, animators, spans and sizes.
 */
public class UIUtils {

    /** Numbers and names read left to right inside right-to-left layouts too. */
    public static void setUITextDirection(TextView textView) {
        if (textView != null) {
            // A fixed left-to-right direction ignores both the layout's direction and the text's
            // first strong character.
            textView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    public static void setUITextAlignment(TextView textView) {
        if (textView != null) {
            // Aligns to the view's start, which follows the layout direction rather than the text.
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    /** The theme's action bar height in pixels, 0 when the theme has none. */
    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, theme references are followed down to the dimension. A null
        // context or a theme without the attribute gives 0.
        if (context != null && context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getListPreferredItemHeight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        // The cast truncates the dimension toward zero; it does not round.
        return (int) value.getDimension(activity.getResources().getDisplayMetrics());
    }

    /** Draws the emoji images of the first length characters centred on the text line. */
    public static void setCentredSpan(int length, Spanned spanned) {
        // Only a Spannable can be changed in place; any other Spanned is left as is.
        if (!(spanned instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable) spanned;
        // getSpans returns the spans overlapping the first length characters as an array, so spans
        // can be removed inside the loop. A length beyond the text is clamped.
        for (ImageSpan span : spannable.getSpans(0, Math.min(length, spannable.length()), ImageSpan.class)) {
            if (span instanceof CenteredImageSpan) {
                // Spans that are already centred are skipped, so a repeated call does not wrap
                // them again.
                continue;
            }
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            Drawable drawable = span.getDrawable();
            // The old span is removed, and a centred one with the same drawable and source is set
            // over the same range with the same flags.
            spannable.removeSpan(span);
            spannable.setSpan(new CenteredImageSpan(drawable, span.getSource()), start, end, flags);
        }
    }

    /** Width of the text laid out on one line at the given text size in pixels. */
    public static float getSpannedTextWidth(Spanned text, float textSize, Context context) {
        if (text == null) {
            return 0f;
        }
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        // Measures with a fresh paint that has only anti-aliasing and the given size.
        // getDesiredWidth gives the widest line with no wrapping.
        return Layout.getDesiredWidth(text, paint);
    }

    public static float getSpannedTextWidth(Spanned text, int textSize, Context context) {
        // Casts the int size and delegates to the float version.
        return getSpannedTextWidth(text, (float) textSize, context);
    }

    public static void setTransformationMethod(EditText editText, boolean showPassword) {
        if (editText == null) {
            return;
        }
        // The cursor end is saved before the mode changes and restored after. It is clamped to
        // 0..length, so a selection end of -1 becomes 0.
        int selection = editText.getSelectionEnd();
        editText.setTransformationMethod(showPassword ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        editText.setSelection(Math.max(0, Math.min(selection, editText.length())));
    }

    private static ColorStateList states(Context context, int[] state, int stateColor, int otherColor) {
        // A ColorStateList uses the first state set that matches. The empty set matches any state,
        // so it comes last as the fallback.
        return new ColorStateList(new int[][]{state, new int[]{}},
                new int[]{ContextCompat.getColor(context, stateColor), ContextCompat.getColor(context, otherColor)});
    }

    /** Background tint: the first colour while enabled, the second while disabled. */
    public static void setButtonTint(View button, Context context, int enabledColor, int disabledColor) {
        if (button != null && context != null) {
            ViewCompat.setBackgroundTintList(button, states(context, new int[]{android.R.attr.state_enabled}, enabledColor, disabledColor));
        }
    }

    /** Background tint: the second colour while pressed, the first otherwise. */
    public static void setButtonTintPressed(View button, Context context, int normalColor, int pressedColor) {
        if (button != null && context != null) {
            // The pressed colour comes first because it pairs with the pressed state set.
            ViewCompat.setBackgroundTintList(button, states(context, new int[]{android.R.attr.state_pressed}, pressedColor, normalColor));
        }
    }

    /** Text colour: the first colour while enabled, the second while disabled. */
    public static void setTextViewTint(TextView textView, Context context, int enabledColor, int disabledColor) {
        if (textView != null && context != null) {
            textView.setTextColor(states(context, new int[]{android.R.attr.state_enabled}, enabledColor, disabledColor));
        }
    }

    public static ObjectAnimator scaleAnimation(View view, float from, float to, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", from, to);
        // Only scaleX is animated as a property; each frame copies its value into scaleY so the
        // view scales evenly.
        animator.addUpdateListener(animation -> view.setScaleY((Float) animation.getAnimatedValue()));
        animator.setDuration(duration);
        return animator;
    }

    public static ObjectAnimator fadeAnimation(View view, float from, float to, long duration) {
        return ObjectAnimator.ofFloat(view, "alpha", from, to).setDuration(duration);
    }

    public static ObjectAnimator translateXAnimation(View view, float from, float to, long duration) {
        return ObjectAnimator.ofFloat(view, "translationX", from, to).setDuration(duration);
    }

    public static ObjectAnimator translateYAnimation(View view, float from, float to, long duration) {
        return ObjectAnimator.ofFloat(view, "translationY", from, to).setDuration(duration);
    }

    public static void setFileBackgroundByType(Context context, ImageView imageView, FileExtensionType type) {
        if (imageView != null) {
            // The tile bitmap comes from ExtensionBitmap for the type; a null image view is
            // skipped.
            imageView.setImageBitmap(new ExtensionBitmap(context).getTile(type, context));
        }
    }

    public static void setFileBackgroundByType(Context context, ImageView imageView, String fileType) {
        // The type string is first mapped to a FileExtensionType.
        setFileBackgroundByType(context, imageView, ZangiFileUtils.getFileExtensionType(fileType));
    }

    /** Shows a duration given in seconds as m:ss. */
    public static void setHumanReadableDuration(String seconds, TextView textView) {
        int total = 0;
        try {
            // A null or non-numeric value throws, is caught and leaves 0, which shows as "0:00".
            // "125" shows as "2:05".
            total = Integer.parseInt(seconds.trim());
        } catch (Exception ignored) {
            // no duration stored
        }
        textView.setText(String.format(java.util.Locale.getDefault(), "%d:%02d", total / 60, total % 60));
    }

    public static String removeLastCharacter(String text, char character) {
        // Removes at most one trailing character: "a,," with ',' gives "a,". Null or empty text
        // comes back unchanged.
        if (text != null && !text.isEmpty() && text.charAt(text.length() - 1) == character) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * The creator of a group named "gid<millis>-<number>": "+" and the number after the dash, or
     * the given number when the jid has no creator in it.
     */
    public static String getGroupCreatorNumberFromJid(String groupJid, String number) {
        if (groupJid == null || !groupJid.startsWith("gid") || !groupJid.contains("-")) {
            return number;
        }
        // Takes everything after the first dash and cuts at "@": "gid123-555@host" gives "555",
        // returned as "+555".
        String creator = groupJid.substring(groupJid.indexOf('-') + 1);
        if (creator.contains("@")) {
            creator = creator.substring(0, creator.indexOf('@'));
        }
        return creator.startsWith("+") ? creator : "+" + creator;
    }

    /**
     * Colour of the incoming call circle while it is dragged: the nearer target's colour, with
     * value (0-255) as its strength.
     */
    public static int getColourByType(int value, PointEnum type) {
        // Clamps to 0..255, so 300 acts as 255.
        int v = Math.max(0, Math.min(255, value));
        if (type == PointEnum.ACCEPT) {
            // Full strength gives pure green for accept, red for decline and blue for message; 0
            // gives white for each. Other types stay white.
            return Color.rgb(255 - v, 255, 255 - v);
        } else if (type == PointEnum.DECLINE) {
            return Color.rgb(255, 255 - v, 255 - v);
        } else if (type == PointEnum.MESSAGE) {
            return Color.rgb(255 - v, 255 - v, 255);
        }
        return Color.WHITE;
    }

    /** Colour of the icon over that circle: white at full strength, darker when weak. */
    public static int getImageColourByType(int value, PointEnum type) {
        int v = Math.max(0, Math.min(255, value));
        if (type == PointEnum.ACCEPT || type == PointEnum.DECLINE || type == PointEnum.MESSAGE) {
            // For the three targets, a grey from black at 0 to white at 255; other types get
            // white.
            return Color.rgb(v, v, v);
        }
        return Color.WHITE;
    }
}
