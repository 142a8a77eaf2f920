/*
 * Shows a lock indicator as a non-looping animation whose asset is chosen light or dark from
 * configuration flags. Callers can set the progress directly or play the last stretch of the
 * animation. The animation view is kept at the full bounds on each layout pass. When the app's
 * appearance mode changes, the asset is picked again.
 */
package com.zalrebex.project.voice.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.ZFramework.ZAnimationView
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

class VoiceLockView : ZView
{
    private lateinit var lockImageView: ZAnimationView
    private var completition: (() -> Unit)? = null
    
    constructor(context: Context) : super(context)
    {
        createLockImageView()
    }
    
    constructor(frame: CGRect, context: Context) : super(frame, context)
    {
        createLockImageView()
    }
    
    private fun createLockImageView()
    {
        lockImageView = ZAnimationView(getLockAnimationName(), getContext())
        lockImageView.frame = getBounds()
        lockImageView.loopAnimation = false
        // The animation starts at the beginning and does not loop. Progress is then driven through
        // setAnimationProgress or play.
        lockImageView.animationProgress = 0F
        addView(lockImageView)
    }
    
    private fun getLockAnimationName(): String {
        var animationName = "lock_button"
        var darkModeEnabled = false

        val isSystemColorEnabled = ZangiConfigurationService.getInstance().getBoolean("SYSTEM_COLOR_ENABLE", false)
        val applicationDarkModeEnabled = ZangiEngine.getInstance().configurationService.getBoolean("DARK_MODE_ENABLE", false)

        // The system colour setting takes precedence. The app's own dark-mode flag is read only
        // when system colour is off. With system colour on and an API level below 28, the light
        // asset is always chosen.
        if (isSystemColorEnabled) {
            if (Build.VERSION.SDK_INT >= 28) {
                // The stored mode is compared with UI_MODE_NIGHT_YES. When nothing is stored, the
                // default UI_MODE_NIGHT_NO selects the light asset.
                val mode = ZangiConfigurationService.getInstance().getInt("SYSTEM_COLOR_MODE",Configuration.UI_MODE_NIGHT_NO)
                if (mode == Configuration.UI_MODE_NIGHT_YES) {
                    darkModeEnabled = true
                }
            }
        } else if(applicationDarkModeEnabled)
        {
            darkModeEnabled = true
        }

        if (darkModeEnabled) {
            animationName = "lock_button_dark"
        }

        return animationName
    }
    
    fun addTarget(completition: () -> Unit)
    {
        this.completition = completition
    }
    
    fun getAnimationProgress(): Float
    {
        return lockImageView.animationProgress
    }
    
    fun setAnimationProgress(value: Float)
    {
        lockImageView.animationProgress = value
    }
    
    override fun layoutSubviews()
    {
        super.layoutSubviews()
        // Re-applies the bounds so the animation tracks any resize of this view.
        lockImageView.frame = getBounds()
    }

    override fun onAppAppearanceModeChange() {
        super.onAppAppearanceModeChange()

        val animationName = getLockAnimationName()
        // Swaps the asset so the lock follows a light/dark change without being rebuilt.
        lockImageView.setAnimation(animationName)
    }
    
    fun play(completion: () -> Unit)
    {
        // Plays from progress 0.7 to 1. The caller's completion runs only when the callback's flag
        // is true.
        lockImageView.play(0.7F, 1F) { it ->
            if (it) completion()
        }
    }
}
