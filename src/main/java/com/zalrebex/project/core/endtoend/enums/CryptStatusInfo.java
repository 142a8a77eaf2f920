/*
 * Enumerates end-to-end encryption status changes, each carrying an integer index from 0 to 3 in
 * declaration order.
 */
package com.zalrebex.project.core.endtoend.enums;

public enum CryptStatusInfo {
    ENCRYPTION_NOT_CHANGED(0), ENCRYPTION_ENDED(1), ENCRYPTION_STARTED(2), MAN_IN_THE_MIDDLE(3);

    private int mIndex;

    private CryptStatusInfo(int _index) {
        this.mIndex = _index;
    }

    public int getIndex() {
        return this.mIndex;
    }

    /**
     * Each enum constant is a single shared instance, so an index set here is seen by every user
     * of that constant.
     */
    public void setIndex(int value) {
        this.mIndex = value;
    }

}
