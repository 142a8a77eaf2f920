/*
 * Draws six copies of one emoji, first plain and then with each tone appended, in a row of equal
 * cells over a white rounded card. setEmoji builds the pictures through Emoji.getEmojiBigDrawable,
 * and setSelection moves a grey box behind one cell. The caller chooses the index and the arrowX,
 * which this view only stores and returns.
 */
package com.zalrebex.project.emojies;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Shows an emoji in its six skin tones (none, then the five tone modifiers) side by side, with
 * the selected one highlighted.
 */
public class EmojiColorPickerView extends View {

    private static final String[] TONES = {"", "\uD83C\uDFFB", "\uD83C\uDFFC", "\uD83C\uDFFD", "\uD83C\uDFFE", "\uD83C\uDFFF"};
    private final int emojiSize;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable[] drawables = new Drawable[TONES.length];
    private int selection;
    private int arrowX;

    public EmojiColorPickerView(Context context, int emojiSize) {
        super(context);
        this.emojiSize = emojiSize;
        backgroundPaint.setColor(Color.WHITE);
        // Black at low alpha, so the box darkens the white card.
        selectionPaint.setColor(0x2b000000);
    }

    public void setEmoji(String code, int arrowX) {
        this.arrowX = arrowX;
        for (int i = 0; i < TONES.length; i++) {
            // Index 0 appends the empty tone, so it shows the emoji as given.
            drawables[i] = Emoji.getEmojiBigDrawable(code + TONES[i]);
        }
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        // Redraws only on a real change.
        if (this.selection != selection) {
            this.selection = selection;
            invalidate();
        }
    }

    public int getArrowX() {
        return arrowX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 8, 8, backgroundPaint);
        // A cell is the emoji plus 4 dp, since densityDpi/160 is the dp scale; for example, 40 px
        // at 480 dpi gives 40 + 12 = 52.
        int cell = emojiSize + getResources().getDisplayMetrics().densityDpi * 4 / 160;
        int top = (getHeight() - emojiSize) / 2;
        for (int i = 0; i < drawables.length; i++) {
            // Each picture starts an eighth of a cell in, so with a 52 px cell, cell 2 starts at
            // 104 + 6 = 110.
            int left = i * cell + cell / 8;
            if (i == selection) {
                canvas.drawRoundRect(new RectF(left - 4, top - 4, left + emojiSize + 4, top + emojiSize + 4), 8, 8, selectionPaint);
            }
            // Before setEmoji the slots are empty, and only the card and the box are drawn.
            if (drawables[i] != null) {
                drawables[i].setBounds(left, top, left + emojiSize, top + emojiSize);
                drawables[i].draw(canvas);
            }
        }
    }
}
