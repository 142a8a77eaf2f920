package com.zalrebex.project.items;

import com.zalrebex.project.core.model.mute.Mute;

/**
 * A row of the mute dialog: its label, the mute it sets and whether it is the current one.
 */
public class MuteListItem {
    private String muteName;
    private Mute.MuteType muteType;
    private boolean activeMute;

    public String getMuteName() {
        return muteName;
    }

    public void setMuteName(String muteName) {
        this.muteName = muteName;
    }

    public Mute.MuteType getMuteType() {
        return muteType;
    }

    public void setMuteType(Mute.MuteType muteType) {
        this.muteType = muteType;
    }

    public boolean isActiveMute() {
        return activeMute;
    }

    public void setActiveMute(boolean activeMute) {
        this.activeMute = activeMute;
    }
}
