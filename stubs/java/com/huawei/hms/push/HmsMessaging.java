// Stand-in for Huawei HMS Core push (com.huawei.hms:push), not served by any registry here.
package com.huawei.hms.push;

import android.content.Context;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;

public class HmsMessaging {
    private static boolean autoInit;

    public static HmsMessaging getInstance(Context context) { return new HmsMessaging(); }

    public boolean isAutoInitEnabled() { return autoInit; }
    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }
    /**
     * Never reaches a server here: subscribe and unsubscribe always fail.
     */
    public Task<Void> subscribe(String topic) { return Task.failed(new ApiException("HMS not available")); }
    public Task<Void> unsubscribe(String topic) { return Task.failed(new ApiException("HMS not available")); }
}
