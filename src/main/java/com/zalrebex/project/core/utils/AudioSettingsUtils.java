/*
 * Chooses audio processing settings for the current handset from its build properties.
 * getAudioSettings checks device codenames first, then models, then a few tuned entries, then
 * brand and then API level. It returns the first match, so earlier checks take priority.
 * getCurrentAudioSettings prefers a serialized value from the engine's configuration service and
 * otherwise falls back to this detection.
 */
package com.zalrebex.project.core.utils;

import android.os.Build;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.http.AudioProcessSettings;

public class AudioSettingsUtils {

    /**
     * MODEL, DEVICE and BRAND are lowercased, but every comparison uses equalsIgnoreCase, so case
     * never affects a match. Most entries return the no-argument AudioProcessSettings; the rest
     * pass numbers whose meaning is defined by that class.
     */
    public static AudioProcessSettings getAudioSettings() {
        String model = android.os.Build.MODEL.toLowerCase();
        String device = android.os.Build.DEVICE.toLowerCase();
        String brand = android.os.Build.BRAND.toLowerCase();

        // By device
        if ("GT-S7562".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SCH-I415".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }

        if ("GT-S5300".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }

        if ("GT-S6102".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-I9070".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-I9100".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SCH-I415".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SCH-I425".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SCH-I535".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SPH-D710".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-I9300".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SAMSUNG-SGH-I747".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SPH-L710".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SPH-D710".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SGH-T999".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-I8190".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SAMSUNG-SGH-I337".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-N7000".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-N7100".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-N7105".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("SGH-T889".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-P3100".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-P7500".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-P7510".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }
        if ("GT-I915".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }

        // By model

        if ("C6903".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("HTC One".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("MI 4W".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("huawei p7-l10".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("sm-g900h".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("sm-n900".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("D6633".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("D6603".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("D6503".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }

        // This device-codename check sits after the model checks.
        if ("kingdom_row".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();
        }

        // Tuned audio parameters by device or model
        if ("hammerhead".equalsIgnoreCase(device)) {
            return new AudioProcessSettings(true, 5, 3);
        }
        if ("Nexus 4".equalsIgnoreCase(model)) {
            return new AudioProcessSettings(3, 5, 2, 2, 167, 25, 0, 0, 3, 3);
        }
        if ("nexus 6".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();
        }
        if ("6037K".equalsIgnoreCase(model)) {
            return new AudioProcessSettings(true, 5, 3);
        }

        // By brand
        if ("LGE".equalsIgnoreCase(brand)) {
            return new AudioProcessSettings(3, 5, 7, 3);
        }
        // check device
        if ("Q391".equalsIgnoreCase(device)) {
            return new AudioProcessSettings(3, 5, 3, 3);
        }

        // By API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {// >=API-22
            return new AudioProcessSettings(2, 4, 2, 2);
        }

        return new AudioProcessSettings(3, 5, 3, 3);

    }

    /**
     * A string stored under this key is parsed by AudioProcessSettings.deserialize; with none
     * stored, detection runs on every call.
     */
    public static AudioProcessSettings getCurrentAudioSettings() {
        String audio_settings = ZangiEngine.getInstance().getConfigurationService().getString("AUDIO_SETTINGScom.beint.zangi.core.c.b", null);
        if (audio_settings != null) {
            return AudioProcessSettings.deserialize(audio_settings);
        }
        return getAudioSettings();
    }

}
