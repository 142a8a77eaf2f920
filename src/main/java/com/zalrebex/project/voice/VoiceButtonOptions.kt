/*
 * Reports whether voice button layouts should use left-handed or right-to-left placement.
 */
package com.zalrebex.project.voice

import com.zalrebex.project.core.managers.OrientationManager

class VoiceButtonOptions {

    val leftHand = false

    companion object {
        /**
         * Returns true when either OrientationManager check is true.
         */
        fun isLeftHandOrArabic(): Boolean {
            return OrientationManager.isLeftHande() || OrientationManager.isRtl()
        }
    }

}
