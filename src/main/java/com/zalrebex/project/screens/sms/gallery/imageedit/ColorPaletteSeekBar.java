/*
 * Builds a seek bar that works as a colour picker. The track is painted with a gradient through
 * eight colours, and the progress value is turned into the matching RGB colour by the same
 * sequence of fades. Each colour the user picks by dragging is passed to the registered
 * ColorPaletteSeekBarListener. Every constructor runs initializing and then registers the bar as
 * its own change listener.
 */
package com.zalrebex.project.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zalrebex.project.utils.ProjectUtils;

public class ColorPaletteSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG_DRAW = "myDrawLogs";
    /**
     * Dereferenced without a null check on every user drag, so setListener must be called before
     * the user can touch the bar.
     */
    ColorPaletteSeekBarListener listener;

    public ColorPaletteSeekBar(Context context) {
        super(context);
        initializing();
        setOnSeekBarChangeListener(this);
    }

    private void initializing() {
        // The eight colours are spaced evenly over the first 240dp from the left edge, because the
        // positions array is null; MIRROR reflects the gradient beyond that width.
        Shader textShader = new LinearGradient(0, 0, ProjectUtils.dpToPx(240), 0,
                new int[]{
                        Color.BLACK ,Color.BLUE, Color.GREEN
                        , Color.CYAN, Color.RED,
                        Color.MAGENTA, Color.YELLOW, Color.WHITE,
                },
                null, Shader.TileMode.MIRROR);
        float radCorner = ProjectUtils.dpToPx(10);
        float r = radCorner;
        // RoundRectShape takes an x and y radius for each of the four corners, so all eight
        // entries give 10dp rounded corners.
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setShader(textShader);
        setProgressDrawable(drawable);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            // setSplitTrack(false) draws the track continuously under the thumb instead of leaving
            // a gap around it; it is applied only on API 24.
            setSplitTrack(false);
        }
        // Seven 256-step segments give the range 0..1791, one per fade between neighbouring
        // gradient colours; the start value 680 falls in the green-to-cyan segment and maps to RGB
        // (0,255,168).
        setMax(256*7-1);
        setProgress(256*2+168);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes such as the setProgress in initializing are ignored, so only user
        // drags notify the listener.
        if (fromUser) {
            // Each 256-step segment of the bar maps to a different colour transition
            int blue = progress;
            int green = 0;
            int red = 0;
            if (progress>=256) {
                if (progress<512) {
                    green = progress % 256;
                    // Using min(255, 256-green) makes the segment start at full blue, matching the
                    // end of the previous one: progress 256 gives (0,0,255), and 300 gives green
                    // 44 and blue 212.
                    blue = Math.min(255, 256-green);
                } else {
                    if (progress<768) {
                        blue = progress % 256;
                        green = 255;
                    } else {
                        if (progress<1024) {
                            // Cyan to red: red rises while green and blue fall together; 800 gives
                            // (32,224,224).
                            red = progress % 256;
                            green = Math.min(255, 256-red);
                            blue = green;
                        } else {
                            if (progress<1280) {
                                blue = progress % 256;
                                red = 255;
                            } else {
                                if (progress<1536) {
                                    green = progress % 256;
                                    blue = Math.min(255, 256-green);
                                    red = 255;
                                } else {
                                    if (progress>=1792) {
                                        green = 0;
                                        blue = 0;
                                        red = 0;
                                    } else {
                                        // The last segment fades yellow to white; 1791 gives
                                        // (255,255,255).
                                        blue = progress % 256;
                                        green = 255;
                                        red = 255;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            int color = Color.argb(255, red, green, blue);
            listener.setColorChange(color);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setListener(ColorPaletteSeekBarListener listener) {
        this.listener = listener;
    }

    public ColorPaletteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializing();
        setOnSeekBarChangeListener(this);
    }

    public ColorPaletteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializing();
        setOnSeekBarChangeListener(this);
    }


}
