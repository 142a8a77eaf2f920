package com.zalrebex.project.core.endtoend;

/**
 * A peer's public keys as the native CreatSession takes them: the identity, signed pre-key and
 * session (one-time) keys, the signature of the signed pre-key, and the ids.
 */
public class SendKeys {
    public byte[] identityKeyPublic;
    public byte[] signedKeyPublic;
    public byte[] signedPreKeySignature;
    public byte[] sessionKeyPublic;
    public int signedPreKeyId;
    public int sessionPreKeyId;
    public int registrationId;
}
