/*
 * Carries the sender, receiver, e-mail, amount and error code of a balance transfer as Jackson
 * reads them.
 */
package com.zalrebex.project.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A balance transfer between two users, carried in the msgInfo of its message; errCode -1 means it went through. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BalanceTransferInfo {
    private String from;
    private String to;
    private String email;
    /**
     * The amount stays the string it was received as; no parsing or rounding happens here.
     */
    private String amount;
    /**
     * Primitive int: a missing key leaves it 0, which differs from -1, so an absent code does not
     * read as success.
     */
    private int errCode;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }
}
