/*
 * Draws an ImageSpan's drawable centred on its text line, using the paint's font metrics.
 */
package com.zalrebex.project.core.model.sms;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/** An image span (an emoji) drawn centred on its text line instead of on the baseline. */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable drawable, String source) {
        super(drawable, source);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // ascent is negative, so the midpoint lies above the baseline y. For example, ascent -20
        // and descent 5 give (5 - 20) / 2 = -7 by integer division, so the centre is y - 7.
        int lineCentre = y + (metrics.descent + metrics.ascent) / 2;
        // save and restore keep this translate from shifting later drawing on the shared canvas.
        canvas.save();
        // Moves up by half the bounds' height so that the drawable's middle lands on lineCentre.
        canvas.translate(x, lineCentre - drawable.getBounds().height() / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
