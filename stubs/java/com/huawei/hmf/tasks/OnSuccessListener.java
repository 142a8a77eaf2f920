// Stand-in for Huawei hmf tasks (com.huawei.hmf:tasks), not served by any registry here.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
