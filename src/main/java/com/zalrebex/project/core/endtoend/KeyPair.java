/*
 * Holds a public and a private key as raw byte arrays. The two-argument constructor casts both
 * arguments to byte[], so any other type throws ClassCastException, while null is stored as null.
 */
package com.zalrebex.project.core.endtoend;

public class KeyPair {
    private byte[] publicKey;
    private byte[] privateKey;

    public KeyPair(){}

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public KeyPair(Object publicKeyObject, Object privateKeyObject) {
        this.publicKey = (byte[]) publicKeyObject;
        this.privateKey = (byte[]) privateKeyObject;
    }
}
