/*
 * AudioProcessSettings is a flat holder of audio-processing switches, levels, tails, a mode and an
 * update timestamp, all in public fields. Jackson can fill it from JSON, and serialize and
 * deserialize convert it to and from a comma-separated string in a fixed field order. The
 * constructors each fill a different subset of fields. The no-arg constructor sets off to true,
 * while every other constructor leaves off false.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing the whole read, so the server can add
 * fields without breaking this parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioProcessSettings {
    public boolean off = false;
    public boolean headsetOff = false;
    public int aecmLevel;
    public int speakerAecmLevel;
    public int aecLevel;
    public int speakerAecLevel;
    public int aecTail;
    public int maxAecTail;
    public int speakerAecTail;
    public int maxSpeakerAecTail;
    public int agcLevel;
    public int speakerAgcLevel;
    public int vadSpeakerMode;
    public long updateTs;

    /**
     * The input needs at least 13 comma-separated fields in this order: off, aecmLevel,
     * speakerAecmLevel, aecLevel, speakerAecLevel, aecTail, maxAecTail, speakerAecTail,
     * maxSpeakerAecTail, agcLevel, speakerAgcLevel, vadSpeakerMode, updateTs. Fewer fields throw
     * ArrayIndexOutOfBoundsException, a non-numeric number field throws NumberFormatException, and
     * null input throws NullPointerException. Boolean.parseBoolean yields true only for "true" in
     * any case. For example, "false,1,2,0,0,0,0,0,0,3,4,0,100" gives off false, aecmLevel 1,
     * speakerAecmLevel 2, agcLevel 3, speakerAgcLevel 4 and updateTs 100.
     */
    public static AudioProcessSettings deserialize(String audioSettingsStr) {
        AudioProcessSettings ret = new AudioProcessSettings();
        String[] ss = audioSettingsStr.split(",");
        ret.off = Boolean.parseBoolean(ss[0]);
        ret.aecmLevel = Integer.parseInt(ss[1]);
        ret.speakerAecmLevel = Integer.parseInt(ss[2]);
        ret.aecLevel = Integer.parseInt(ss[3]);
        ret.speakerAecLevel = Integer.parseInt(ss[4]);
        ret.aecTail = Integer.parseInt(ss[5]);
        ret.maxAecTail = Integer.parseInt(ss[6]);
        ret.speakerAecTail = Integer.parseInt(ss[7]);
        ret.maxSpeakerAecTail = Integer.parseInt(ss[8]);
        ret.agcLevel = Integer.parseInt(ss[9]);
        ret.speakerAgcLevel = Integer.parseInt(ss[10]);
        ret.vadSpeakerMode = Integer.parseInt(ss[11]);
        ret.updateTs = Long.parseLong(ss[12]);
        // headsetOff is read only when there are exactly 14 fields. With 13 fields, or with 15 or
        // more, it keeps its initial false.
        if (ss.length == 14) {
            ret.headsetOff = Boolean.parseBoolean(ss[13]);
        }
        return ret;
    }

    /**
     * Writes all 14 fields in the same order deserialize reads them, with headsetOff last, so its
     * output parses back with headsetOff kept.
     */
    public static String serialize(AudioProcessSettings audioProcessSettings) {
        return audioProcessSettings.off + ","
                + audioProcessSettings.aecmLevel + ","
                + audioProcessSettings.speakerAecmLevel + ","
                + audioProcessSettings.aecLevel + ","
                + audioProcessSettings.speakerAecLevel + ","
                + audioProcessSettings.aecTail + ","
                + audioProcessSettings.maxAecTail + ","
                + audioProcessSettings.speakerAecTail + ","
                + audioProcessSettings.maxSpeakerAecTail + ","
                + audioProcessSettings.agcLevel + ","
                + audioProcessSettings.speakerAgcLevel + ","
                + audioProcessSettings.vadSpeakerMode + ","
                + audioProcessSettings.updateTs + ","
                + audioProcessSettings.headsetOff;
    }

    @Override
    public String toString() {
        // headsetOff is not included in this text.
        return "AudioProcessSettings{"
                + "off="             + off
                + ", aecmLevel="     + aecmLevel
                + ", speakerAecmLevel="     + speakerAecmLevel
                + ", aecLevel="      + aecLevel
                + ", speakerAecLevel="      + speakerAecLevel
                + ", aecTail="       + aecTail
                + ", maxAecTail="    + maxAecTail
                + ", speakerAecTail="       + speakerAecTail
                + ", maxSpeakerAecTail="    + maxSpeakerAecTail
                + ", agcLevel="      + agcLevel
                + ", speakerAgcLevel="      + speakerAgcLevel
                + ", vadSpeakerMode="       + vadSpeakerMode
                + ", updateTs="      + updateTs
                + "}";
    }




    /**
     * off keeps its field default of false here; vadSpeakerMode, updateTs and headsetOff stay at
     * their zero or false defaults.
     */
    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int aecLevel, int speakerAecLevel,
                                int aecTail, int maxAecTail, int speakerAecTail, int maxSpeakerAecTail,
                                int agcLevel, int speakerAgcLevel)
    {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = aecLevel;
        this.speakerAecLevel = speakerAecLevel;
        this.aecTail = aecTail;
        this.maxAecTail = maxAecTail;
        this.speakerAecTail = speakerAecTail;
        this.maxSpeakerAecTail = maxSpeakerAecTail;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel)
    {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = 0;
        this.speakerAecLevel = 0;
        this.aecTail = 0;
        this.maxAecTail = 0;
        this.speakerAecTail = 0;
        this.maxSpeakerAecTail = 0;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    /**
     * Only these three fields are set. The other numbers stay 0, and off stays false.
     */
    public AudioProcessSettings(boolean headsetOff, int speakerAecmLevel, int speakerAgcLevel) {
        this.headsetOff = headsetOff;
        this.speakerAecmLevel = speakerAecmLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    /**
     * Jackson also builds instances through this constructor, so JSON that has no "off" property
     * leaves off true.
     */
    public AudioProcessSettings() {
        off = true;
    }

    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel, int vadSpeakerMode)
    {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = 0;
        this.speakerAecLevel = 0;
        this.aecTail = 0;
        this.maxAecTail = 0;
        this.speakerAecTail = 0;
        this.maxSpeakerAecTail = 0;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
        this.vadSpeakerMode = vadSpeakerMode;
    }
}
