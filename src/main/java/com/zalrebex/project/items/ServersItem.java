package com.zalrebex.project.items;

/**
 * A server of the debug server list.
 */
public class ServersItem {
    private String serverName;

    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
}
