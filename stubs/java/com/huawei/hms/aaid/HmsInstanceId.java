// Stand-in for Huawei HMS Core push (com.huawei.hms:push), not served by any registry here.
// Without HMS no token or id can be had: getToken fails as the real one does on such a device.
package com.huawei.hms.aaid;

import android.content.Context;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private HmsInstanceId() {}

    public static HmsInstanceId getInstance(Context context) { return new HmsInstanceId(); }

    public String getToken(String appId, String scope) throws ApiException { throw new ApiException("HMS not available"); }
    public void deleteToken(String appId, String scope) throws ApiException {}
    public void deleteAAID() throws ApiException {}
    public String getId() { return ""; }
    public long getCreationTime() { return 0; }
    public Task<AAIDResult> getAAID() { return Task.failed(new ApiException("HMS not available")); }
}
