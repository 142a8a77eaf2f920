// Stand-in for Huawei hmf tasks (com.huawei.hmf:tasks), not served by any registry here.
// A Task is complete when made; listeners run at once.
package com.huawei.hmf.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) { this.result = result; this.exception = exception; }

    public static <T> Task<T> failed(Exception e) { return new Task<>(null, e); }

    public boolean isSuccessful() { return exception == null; }
    public Exception getException() { return exception; }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> l) { if (isSuccessful()) l.onSuccess(result); return this; }
    public Task<T> addOnFailureListener(OnFailureListener l) { if (!isSuccessful()) l.onFailure(exception); return this; }
    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) { l.onComplete(this); return this; }
}
