package com.zalrebex.project.utils;

import android.widget.Toast;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;

/**
 * The "not connected" toast, shown once at a time: a new one replaces the one on screen.
 */
public class ToastSingleTop {
    private static Toast toast;

    public static void showCustomDurationToast(boolean longDuration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainApplication.Companion.getMainContext(), R.string.not_connected,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
