/*
 * Describes one virtual network. Jackson builds it from JSON through the no-argument constructor
 * and the setters, while other code can create one directly with the four-argument constructor.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A virtual network the user belongs to (row of the virtual network table). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualNetwork {
    /**
     * Boxed Long, so a missing id is null.
     */
    private Long networkId;
    private String nickname;
    private String label;
    private String callName;
    private String description;

    public Long getNetworkId() {
        return networkId;
    }

    public void setNetworkId(Long networkId) {
        this.networkId = networkId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCallName() {
        return callName;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Java adds no default constructor once another constructor is declared, and Jackson needs
     * this one to create the object before it calls the setters.
     */
    public VirtualNetwork() {
    }

    /**
     * Leaves description null; it can be set afterwards through setDescription.
     */
    public VirtualNetwork(Long networkId, String nickname, String label, String callName) {
        this.networkId = networkId;
        this.nickname = nickname;
        this.label = label;
        this.callName = callName;
    }
}
