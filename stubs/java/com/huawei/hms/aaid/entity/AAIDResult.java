// Stand-in for Huawei HMS Core push (com.huawei.hms:push), not served by any registry here.
package com.huawei.hms.aaid.entity;

public class AAIDResult {
    private final String id;

    public AAIDResult(String id) { this.id = id; }

    public String getId() { return id; }
}
