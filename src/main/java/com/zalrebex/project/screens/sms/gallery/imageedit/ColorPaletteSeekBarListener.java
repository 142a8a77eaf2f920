package com.zalrebex.project.screens.sms.gallery.imageedit;

/**
 * Told the colour that the user picked on a ColorPaletteSeekBar.
 */
public interface ColorPaletteSeekBarListener {
    void setColorChange(int color);
}
