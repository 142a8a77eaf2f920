/*
 * Maps the encryption subscription state to integers, with NONE as -1 meaning neither on nor off.
 */
package com.zalrebex.project.core.endtoend.enums;

public enum CryptSubscriptionStatus {
    ON(1), OFF(0), NONE(-1);

    private int mValue;

    private CryptSubscriptionStatus(int _value) {
        this.mValue = _value;
    }

    public int getIntegerValue() {
        return this.mValue;
    }

}
