/*
 * Mirrors rectangles horizontally for right-to-left layouts and for a left-handed mode. Both flags
 * are read once and then cached in the singleton. The RTL flag comes from a resource boolean and
 * the left-hand flag from stored settings. Both setters replace the cached value, but only
 * setLeftHande also saves it.
 */
package com.zalrebex.project.core.managers

import android.content.res.Resources

import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.utils.Constants

import com.zalrebex.project.R

object OrientationManager {
    private var isRtlField: Boolean? = null
    private var isleftHandeField: Boolean? = null


    /**
     * Reflects the frame across superFrame's width and keeps y and size. For example, with
     * superFrame width 320, minX 20 and width 100, the new x is 320 - 20 - 100 = 200.
     */
    fun getOrientedFrame(frame: CGRect, superFrame: CGRect): CGRect {
        return if (isRtl()) {
            CGRect(superFrame.width - frame.minX - frame.width, frame.minY, frame.width, frame.height)
        } else {
            frame
        }
    }

    /**
     * Mirrors once when either flag is set, so a left-handed RTL layout gets one reflection, not
     * two that would cancel out.
     */
    fun getOrientedFrameLeftHand(frame: CGRect, superFrame: CGRect): CGRect {
        return if (isLeftHande() || isRtl()) {
            CGRect(superFrame.width - frame.minX - frame.width, frame.minY, frame.width, frame.height)
        } else {
            frame
        }
    }

    fun isLeftHande(): Boolean {
        if (isleftHandeField == null) {
            isleftHandeField = ZangiEngine.getInstance().storageService.getBooleanSetting(Constants.SWITCH_TO_LEFT, false)
        }
        return isleftHandeField!!
    }

    fun isRtl(): Boolean {
        if (isRtlField == null) {
            val resources: Resources? = MainApplication.mainContext.resources
            // Falls back to false when resources is null, and that value stays cached until setRtl
            // replaces it.
            isRtlField = resources?.getBoolean(R.bool.is_rtl) ?: false
        }
        return isRtlField!!
    }

    fun setLeftHande(value: Boolean) {
        isleftHandeField = value
        // Stores the flag as the string "true" or "false".
        ZangiEngine.getInstance().storageService.setSettings(Constants.SWITCH_TO_LEFT, isleftHandeField.toString())
    }

    fun setRtl(value: Boolean) {
        isRtlField = value
    }
}
