/*
 * Answers device-identity questions from android.os.Build values, most getters reading the build
 * fields fresh on every access and matching them, mostly lowercased, against fixed prefixes or
 * substrings. Single-vendor checks such as isSamsung, isLG or isZTE feed compound flags like
 * isAGCSupported, isSetModeAllowed, isDeviceWithBadFrontCamera and
 * isDeviceWithInvertedFrontCamera, so changing one base check shifts every flag built on it. Only
 * isHuaweiTablet, defaultDisplay and getDeviceLanguage reach outside Build, through
 * MainApplication.mainContext or the engine's configuration service, which must be ready before
 * those getters are read. getDeviceLanguage holds the only persistent state.
 */
package com.zalrebex.project.core.managers

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.view.Display
import android.view.WindowManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.ZangiFileUtils
import java.util.Locale

/**
 * Deprecated calls here include WindowManager.defaultDisplay and Configuration.locale; the
 * annotation silences those warnings for the whole object.
 */
@Suppress("DEPRECATION")
object DeviceManager {

    val brand: String
        get() {
            return Build.BRAND.lowercase()
        }

    val device: String
        get() = android.os.Build.DEVICE.lowercase()

    /**
     * Joins the lowercased model and the API level, e.g. "sm-g355h" on API 19 gives "sm-g355h 19";
     * any exception falls back to the fixed "android-generic".
     */
    fun getModelSDKString(): String = try {
            model + " " + android.os.Build.VERSION.SDK_INT
        } catch (e: Exception) {
            e.printStackTrace()
            "android-generic"
        }

    val SDKVersion: Int
        get() = android.os.Build.VERSION.SDK_INT

    /**
     * Lowercased with Locale.ENGLISH; checks that read this property instead of Build.MODEL
     * directly, such as isSMGGalaxyTabE, isLeeco1S, isLGg5 and isLenovoS660, match against this
     * value.
     */
    val model: String
        get() = android.os.Build.MODEL.lowercase(Locale.ENGLISH)

    val isXiaomi: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            // "mi a1" is excluded explicitly because it also begins with "mi"; "redmi note 4" or
            // "mi 8" return true, "mi a1" returns false.
            return if ("mi a1" == model) {
                false
            } else model.startsWith("mi") || model.startsWith("redmi")
        }

    val isXiaomiApi21: Boolean
        get() = this.isXiaomi && android.os.Build.VERSION.SDK_INT <= 21

    val isSamsung: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            // Only the model is checked, so a model with none of these prefixes and without the
            // word samsung is not detected; isGalaxyTabA7 and isAGCSupported depend on this
            // result.
            return model.startsWith("gt-") || model.contains("samsung") ||
                    model.startsWith("sgh-") || model.startsWith("sph-") ||
                    model.startsWith("sm-") || model.startsWith("sch-")
        }

    val isAGCSupported: Boolean
        get() = this.isSamsung || this.isHTC

    val isSamsungGalaxyMini: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            return model.equals("gt-i5800", ignoreCase = true)
        }

    val isSMGGalaxyTabE: Boolean
        get() {
            return model.contains("sm-t37") ||
                    model.contains("sm-t56")
        }

    val isSMGGalaxyCorePrime: Boolean
        get() {
            return device.contains("core33g") ||
                    model.contains("sm-g355")
        }

    val isHTCDesire310: Boolean
        get() {
            val device = this.device
            return device.contains("htc_v1")
        }

    val isLG: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            return model.startsWith("lg")
        }

    val isHTC: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            return model.startsWith("htc")
        }

    val isAsus: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            return model.startsWith("asus")
        }

    val isMeizu: Boolean
        get() {
            val model = android.os.Build.MANUFACTURER.lowercase()
            return model.contains("meizu")
        }

    val isZTE: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            return model.startsWith("zte")
        }

    val isUlefone: Boolean
        get() {
            val manufacturer = android.os.Build.MANUFACTURER.lowercase()
            return "ulefone" == manufacturer
        }

    val isAudioRecreateRequired: Boolean
        get() = false

    val isHuawei: Boolean
        get() {
            val manufacturer = android.os.Build.MANUFACTURER.lowercase()
            val device = android.os.Build.DEVICE.lowercase()
            // Either field is enough: a manufacturer of "huawei" or a device name such as "hwp9"
            // makes this true.
            return manufacturer.startsWith("hua") || device.startsWith("hw")
        }

    val isAsusT00j: Boolean
        get() {
            val device = this.device
            return device.contains("asus_t00j")
        }

    val isSetModeAllowed: Boolean
        get() = this.isZTE || this.isLG

    val isToshiba: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            return model.startsWith("toshiba")
        }

    val isBuggyProximitySensor: Boolean
        get() {
            return this.isZTE
        }

    val isConnectionServiceAPI: Boolean
        get() = if (android.os.Build.VERSION.SDK_INT >= 26) {
            val product = android.os.Build.PRODUCT
            ("angler" == product || "bullhead" == product) ||
                    "sailfish" == product || "marlin" == product ||
                    "walleye" == product || "taimen" == product ||
                    "blueline" == product || "crosshatch" == product
        } else {
            false
        }

    val isNexus7: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            return model.equals("nexus 7", ignoreCase = true)
        }

    val isNexus6: Boolean
        get() {
            val model = android.os.Build.MODEL.lowercase()
            return model.equals("nexus 6", ignoreCase = true)
        }

    val isHuaweiTablet: Boolean
        get() {
            val device = android.os.Build.DEVICE.lowercase()
            // The size check runs only for device names starting with "hw"; index 0 must reach 600
            // and index 1 must reach 1024, so [600, 1024] passes while [599, 2000] does not.
            if (device.startsWith("hw")) {
                val size = ZangiFileUtils.getRealSize(MainApplication.mainContext)
                return size[0] >= 600 && size[1] >= 1024
            }
            return false
        }

    val defaultDisplay: Display
        get() = (MainApplication.mainContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    val isDeviceWithInvertedFrontCamera: Boolean
        get() {
            return this.isLGV20 || this.isLGg5
        }

    val isLeeco1S: Boolean
        get() {
            return model.contains("le x507") || model.contains("le x509")
        }

    val isFlyDune4: Boolean
        get() {
            return device.lowercase().startsWith("dune_4")
        }

    val isLenovoS660: Boolean
        get() {
            return model.lowercase().contains("lenovo s660")
        }

    val isGalaxyTabA7: Boolean
        get() {
            // Needs both a Samsung model prefix from isSamsung and a device name starting with
            // "gtexslte".
            return this.isSamsung && device.lowercase().startsWith("gtexslte")
        }

    val isDeviceWithBadFrontCamera: Boolean
        get() {
            // Any one of these eight checks flags the front camera; adding a device means adding a
            // check to this chain.
            return this.isAsusT00j ||
                    this.isSMGGalaxyCorePrime ||
                    this.isLeeco1S ||
                    this.isHTCDesire310 ||
                    this.isFlyDune4 ||
                    this.isLenovoS660 ||
                    this.isGalaxyTabA7 ||
                    this.isSMGGalaxyTabE
        }

    val isLGV20: Boolean
        get() {
            return this.isLG && device.lowercase().startsWith("elsa")
        }

    val isLGg5: Boolean
        get() {
            val model = this.model
            // Substring matching, so a prefixed model such as "lg-h850" still matches "h850".
            return model.contains("vs987") ||
                    model.contains("rs988") ||
                    model.contains("us992") ||
                    model.contains("as992") ||
                    model.contains("ls992") ||
                    model.contains("lgh831") ||
                    model.contains("f700") ||
                    model.contains("h820") ||
                    model.contains("h830") ||
                    model.contains("h831") ||
                    model.contains("h840") ||
                    model.contains("h845") ||
                    model.contains("h848") ||
                    model.contains("h850") ||
                    model.contains("h858") ||
                    model.contains("h860") ||
                    model.contains("h860n") ||
                    model.contains("h868")
        }

    // The language seen on first use is stored and returned from then on.
    val getDeviceLanguage: String
        get() {
            // Falls back to an empty string when nothing has been stored yet, which sends the
            // getter into the branch below.
            var firstLanguage = ZangiEngine.getInstance().getConfigurationService()
                .getString("FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b", "")
            if (TextUtils.isEmpty(firstLanguage)) {
                // Resources.getSystem() gives the system-wide configuration, not the app's, so a
                // per-app locale override does not affect the value stored here.
                firstLanguage = Resources.getSystem().configuration.locale.language
                ZangiEngine.getInstance().getConfigurationService()
                    .putString("FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b", firstLanguage, true);
            }
            return firstLanguage
        }
}
