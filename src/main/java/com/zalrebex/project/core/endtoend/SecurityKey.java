/*
 * Describes one key: an optional string id, a boxed length, a public key array and an associated
 * byte array. Either constructor fills it, and setters can change each field afterwards.
 */
package com.zalrebex.project.core.endtoend;

public class SecurityKey {
    private String mKeyID;
    private Integer mKeyLength;

    private byte[] mOKeyPublic;
    private byte[] mRecData;

    /**
     * Only the length and the data array are set here; the id and the public key stay null until
     * their setters run. A null data argument leaves the array null, and any non-null argument
     * that is not a byte[] throws ClassCastException.
     */
    public SecurityKey(Object recData, int keyLength) {
        this.mKeyLength = keyLength;

        if (recData != null)
            this.mRecData = (byte[]) recData;
    }

    public String getKeyID() {
        return mKeyID;
    }

    public Integer getKeyLength() {
        return mKeyLength;
    }

    public byte[] getOKeyPublic() {
        return mOKeyPublic;
    }

    public byte[] getRecData() {
        return mRecData;
    }

    public void setKeyID(String keyID) {
        this.mKeyID = keyID;
    }

    public void setKeyLength(Integer keyLength) {
        this.mKeyLength = keyLength;
    }

    public void setOKeyPublic(byte[] oKeyPublic) {
        this.mOKeyPublic = oKeyPublic;
    }

    public void setRecData(byte[] recData) {
        this.mRecData = recData;
    }

    public SecurityKey(String keyID, Integer keyLength, byte[] oKeyPublic, byte[] recData) {
        this.mKeyID = keyID;
        this.mKeyLength = keyLength;
        this.mOKeyPublic = oKeyPublic;
        this.mRecData = recData;
    }
}
