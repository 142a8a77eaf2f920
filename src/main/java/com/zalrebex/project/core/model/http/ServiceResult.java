/*
 * ServiceResult wraps one server response: a status, a message, a typed body and a result code.
 * isOk is true only when the status is SUCCESS.
 */
package com.zalrebex.project.core.model.http;

public class ServiceResult<T> {
    private T body;
    private String message;
    private ServiceResultEnum status;
    private ResultCode code;

    public T getBody() {
        return this.body;
    }

    public String getMessage() {
        return this.message;
    }

    /** Null when the server names no code, or one this app does not know. */
    public ResultCode getCode() {
        return this.code;
    }

    public ServiceResultEnum getStatus() {
        return this.status;
    }

    /**
     * Calling equals on the constant means a null status gives false instead of throwing.
     */
    public boolean isOk() {
        return ServiceResultEnum.SUCCESS.equals(this.status);
    }

    public void setBody(T body) {
        this.body = body;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // The code field is left out of this text.
        return "ServiceResult{status=" + this.status + ", body=" + this.body + ", message='" + this.message + '\'' + '}';
    }
}
