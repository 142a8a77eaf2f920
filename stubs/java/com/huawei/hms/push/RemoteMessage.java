// Stand-in for Huawei HMS Core push (com.huawei.hms:push), not served by any registry here.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String from, data;

    public RemoteMessage(String from, String data) { this.from = from; this.data = data; }

    public String getFrom() { return from; }
    public String getData() { return data; }
}
