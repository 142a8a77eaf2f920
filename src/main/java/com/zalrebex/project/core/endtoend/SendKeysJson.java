/*
 * Holds a peer's keys as Jackson reads them from JSON, filling the private fields through the
 * setters, and turns them into the byte arrays of SendKeys. Properties this class does not know
 * are ignored rather than failing the read. toSendKeys decodes each Base64 string and copies the
 * three ids unchanged.
 */
package com.zalrebex.project.core.endtoend;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A peer's public keys as the server keeps them (what addCryptKey sent): the keys in Base64 and
 * the ids.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendKeysJson {
    /**
     * Base64 text as received; a key absent from the JSON stays null and becomes a null array in
     * SendKeys.
     */
    private String identityKeyPublic;
    private String signedKeyPublic;
    private String signedPreKeySignature;
    private String sessionKeyPublic;
    /**
     * An id absent from the JSON stays 0.
     */
    private int signedPreKeyId;
    private int sessionPreKeyId;
    private int registrationId;

    public String getIdentityKeyPublic() {
        return identityKeyPublic;
    }

    public void setIdentityKeyPublic(String identityKeyPublic) {
        this.identityKeyPublic = identityKeyPublic;
    }

    public String getSignedKeyPublic() {
        return signedKeyPublic;
    }

    public void setSignedKeyPublic(String signedKeyPublic) {
        this.signedKeyPublic = signedKeyPublic;
    }

    public String getSignedPreKeySignature() {
        return signedPreKeySignature;
    }

    public void setSignedPreKeySignature(String signedPreKeySignature) {
        this.signedPreKeySignature = signedPreKeySignature;
    }

    public String getSessionKeyPublic() {
        return sessionKeyPublic;
    }

    public void setSessionKeyPublic(String sessionKeyPublic) {
        this.sessionKeyPublic = sessionKeyPublic;
    }

    public int getSignedPreKeyId() {
        return signedPreKeyId;
    }

    public void setSignedPreKeyId(int signedPreKeyId) {
        this.signedPreKeyId = signedPreKeyId;
    }

    public int getSessionPreKeyId() {
        return sessionPreKeyId;
    }

    public void setSessionPreKeyId(int sessionPreKeyId) {
        this.sessionPreKeyId = sessionPreKeyId;
    }

    public int getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(int registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * The same keys decoded, for the native session.
     */
    public SendKeys toSendKeys() {
        // Builds a new SendKeys on each call, so changing the result leaves this object's strings
        // as they are.
        SendKeys keys = new SendKeys();
        keys.identityKeyPublic = decode(identityKeyPublic);
        keys.signedKeyPublic = decode(signedKeyPublic);
        keys.signedPreKeySignature = decode(signedPreKeySignature);
        keys.sessionKeyPublic = decode(sessionKeyPublic);
        keys.signedPreKeyId = signedPreKeyId;
        keys.sessionPreKeyId = sessionPreKeyId;
        keys.registrationId = registrationId;
        return keys;
    }

    /**
     * Null passes through as null instead of reaching Base64.decode, and text that is not valid
     * Base64 makes decode throw IllegalArgumentException. For example, "AQID" gives the bytes 1,
     * 2, 3.
     */
    private static byte[] decode(String value) {
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }
}
