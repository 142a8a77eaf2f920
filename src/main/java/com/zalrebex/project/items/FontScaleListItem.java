package com.zalrebex.project.items;

/**
 * A row of the chat font size list, and whether it is the size in use.
 */
public class FontScaleListItem {
    private float fontScale;
    private boolean currentFont;

    public float getFontScale() { return fontScale; }
    public void setFontScale(float fontScale) { this.fontScale = fontScale; }
    public boolean isCurrentFont() { return currentFont; }
    public void setisCurrentFont(boolean currentFont) { this.currentFont = currentFont; }
}
