/*
 * Scales font sizes by a factor read from the engine's configuration service, and offers named
 * font accessors that each return 0.
 */
package com.zalrebex.project.core.ZFramework

import com.zalrebex.project.ZangiEngine

object FontManager {

    fun scaleSize(size: Float): Int {
        val zangiEngine = ZangiEngine.getInstance()
        // 1.0f is passed as the fallback, and with a factor of 1 the result is just the size
        // truncated.
        val scaleSize = zangiEngine.configurationService.getFloat(
            "FONT_SCALE_SIZE",
            1.0f
        )
        val resSize = scaleSize * size
        // toInt drops the fraction, so a factor of 1.5 on size 13 gives 19.5 and returns 19.
        return resSize.toInt()
    }

    /**
     * Each of these accessors returns the constant 0, whatever font it names.
     */
    fun fontDisplayBold(): Int {
        return 0
    }

    fun fontDisplayLight(): Int {
        return 0
    }

    fun fontDisplayMedium(): Int {
        return 0
    }

    fun fontDisplayRegular(): Int {
        return 0
    }

    fun fontDisplaySemibold(): Int {
        return 0
    }

    fun fontLusitanaBold(): Int {
        return 0
    }

    fun fontLusitanaRegular(): Int {
        return 0
    }

    fun fontMuliBlack(): Int {
        return 0
    }

    fun fontMuliBold(): Int {
        return 0
    }

    fun fontMuliExtraBold(): Int {
        return 0
    }

    fun fontMuliRegular(): Int {
        return 0
    }

    fun fontSingle(): Int {
        return 0
    }

    fun fontTextBold(): Int {
        return 0
    }

    fun fontTextLight(): Int {
        return 0
    }

    fun fontTextLightItalic(): Int {
        return 0
    }

    fun fontTextMedium(): Int {
        return 0
    }

    fun fontTextRegular(): Int {
        return 0
    }

    fun fontTextSemiBold(): Int {
        return 0
    }
}
