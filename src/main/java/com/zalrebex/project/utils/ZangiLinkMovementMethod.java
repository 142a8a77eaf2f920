package com.zalrebex.project.utils;

import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.project.interfaces.LinkMovementMethodClickListener;

/**
 * Link taps in a chat message: a released tap on a link hands its address, with the message's
 * view and position, to the listener instead of opening it; a tap elsewhere on a TextView hands
 * an empty address.
 */
public class ZangiLinkMovementMethod extends LinkMovementMethod {
    private final View mainView;
    private final int position;
    private final LinkMovementMethodClickListener listener;

    private ZangiLinkMovementMethod(View mainView, int position, LinkMovementMethodClickListener listener) {
        this.mainView = mainView;
        this.position = position;
        this.listener = listener;
    }

    public static MovementMethod getNewInstance(View mainView, int position, LinkMovementMethodClickListener listener) {
        return new ZangiLinkMovementMethod(mainView, position, listener);
    }

    private static ClickableSpan spanAt(Layout layout, Spannable text, int x, int y) {
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        if (x > layout.getLineRight(line)) {
            return null;
        }
        ClickableSpan[] spans = text.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    private void report(ClickableSpan span) {
        if (listener != null) {
            listener.OnClickListener(mainView, span instanceof URLSpan ? ((URLSpan) span).getURL() : "", position);
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return event.getAction() == MotionEvent.ACTION_DOWN;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        report(spanAt(widget.getLayout(), buffer, x, y));
        return true;
    }

    /**
     * For text drawn by hand in rect: true when a released tap hit a link, which is then reported.
     */
    public boolean onTouchEvent(int left, int top, Layout layout, Spannable text, MotionEvent event, Rect rect) {
        if (layout == null || text == null || !rect.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        ClickableSpan span = spanAt(layout, text, (int) event.getX() - rect.left, (int) event.getY() - rect.top);
        if (span == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            report(span);
        }
        return true;
    }
}
