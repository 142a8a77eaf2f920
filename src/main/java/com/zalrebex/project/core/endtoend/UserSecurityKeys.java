/*
 * Groups three key byte arrays, each with its own separately stored length, plus a registration
 * id. Values come from the casting constructor or from the setters. The arrays and the
 * registration id are also public fields, so they can be changed without going through the
 * setters.
 */
package com.zalrebex.project.core.endtoend;

public class UserSecurityKeys {

    public byte[] identity_key_pair;
    /**
     * The stored lengths are kept exactly as given and are never compared with the actual array
     * lengths.
     */
    private int identity_key_pair_len;

    public byte[] signed_pre_key;
    private int signed_pre_key_len;

    public byte[] session_key_pair;
    private int session_key_pair_len;

    public int registration_id;

    public byte[] getIdentity_key_pair() {
        return identity_key_pair;
    }

    public int getIdentity_key_pair_len() {
        return identity_key_pair_len;
    }

    public int getRegistration_id() {
        return registration_id;
    }

    public byte[] getSession_key_pair() {
        return session_key_pair;
    }

    public int getSession_key_pair_len() {
        return session_key_pair_len;
    }

    public byte[] getSigned_pre_key() {
        return signed_pre_key;
    }

    public int getSigned_pre_key_len() {
        return signed_pre_key_len;
    }

    public void setIdentity_key_pair(byte[] identity_key_pair) {
        this.identity_key_pair = identity_key_pair;
    }

    public void setIdentity_key_pair_len(int identity_key_pair_len) {
        this.identity_key_pair_len = identity_key_pair_len;
    }

    public void setRegistration_id(int registration_id) {
        this.registration_id = registration_id;
    }

    public void setSession_key_pair(byte[] session_key_pair) {
        this.session_key_pair = session_key_pair;
    }

    public void setSession_key_pair_len(int session_key_pair_len) {
        this.session_key_pair_len = session_key_pair_len;
    }

    public void setSigned_pre_key(byte[] signed_pre_key) {
        this.signed_pre_key = signed_pre_key;
    }

    public void setSigned_pre_key_len(int signed_pre_key_len) {
        this.signed_pre_key_len = signed_pre_key_len;
    }

    /**
     * Decodes each array with new String and the platform default charset. All three arrays must
     * be non-null, as they are not after the no-argument constructor until their setters run, or
     * this throws NullPointerException.
     */
    @Override
    public String toString() {
        return "identity_key_pair = " + new String(identity_key_pair) + "\n identity_key_pair_len = " + identity_key_pair_len + "\n" +
                " signed_pre_key = " + new  String(signed_pre_key) + "\n" +
                " signed_pre_key_len = " + signed_pre_key_len + "\n" +
                " session_key_pair = " + new String(session_key_pair) + "\n" +
                " session_key_pair_len = " + session_key_pair_len + "\n registration_id = " + registration_id;
    }

    /**
     * Each Object argument is cast to byte[]. A value of another type throws ClassCastException,
     * and null is stored as null.
     */
    public UserSecurityKeys(Object identity_key_pair, int identity_key_pair_len, Object signed_pre_key, int signed_pre_key_len, Object session_key_pair, int session_key_pair_len, int registration_id) {
        this.identity_key_pair = (byte[]) identity_key_pair;
        this.identity_key_pair_len = identity_key_pair_len;
        this.signed_pre_key = (byte[]) signed_pre_key;
        this.signed_pre_key_len = signed_pre_key_len;
        this.session_key_pair = (byte[]) session_key_pair;
        this.session_key_pair_len = session_key_pair_len;
        this.registration_id = registration_id;
    }

    public UserSecurityKeys() {

    }
}
