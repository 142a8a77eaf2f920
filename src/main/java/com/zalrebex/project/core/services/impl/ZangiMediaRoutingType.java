/*
 * Turns the current audio output flags into a routing type with a fixed numeric id.
 */
package com.zalrebex.project.core.services.impl;

public enum ZangiMediaRoutingType {
    ROUTING_UNKNOWN(-1),
    ROUTING_BLUETOOTH(1),
    ROUTING_SPEAKER(0),
    ROUTING_HEADSET(3),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2);

    private int id;

    ZangiMediaRoutingType(int id) {
        this.id = id;
    }

    private static ZangiMediaRoutingType getRoutingHeadsetType(boolean isHardwareConnected) {
        return isHardwareConnected ? ROUTING_HEADSET_HARDWARE_CONNECTED : ROUTING_HEADSET;
    }
    
    /**
     * Priority is bluetooth, then speaker, then headset, else ROUTING_UNKNOWN (-1). For example,
     * bluetooth and speaker both true give id 1; only headset with a hardware connection gives id
     * 2.
     */
    public static ZangiMediaRoutingType getRoutingType(boolean bluetooth, boolean speaker, boolean headset, boolean isHardwareConnected) {
        if (bluetooth) {
            return ROUTING_BLUETOOTH;
        } else if (speaker) {
            return ROUTING_SPEAKER;
        } else if (headset) {
            return getRoutingHeadsetType(isHardwareConnected);
        }
        return ROUTING_UNKNOWN;
    }
    
    public int getId() {
        return id;
    }
}
