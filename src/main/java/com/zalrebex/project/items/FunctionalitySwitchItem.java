package com.zalrebex.project.items;

/**
 * A feature of the debug switcher: its name and whether it is on.
 */
public class FunctionalitySwitchItem {
    private String functionalityName;
    private boolean enabled;

    public String getName() { return functionalityName; }
    public void setFunctionalityName(String functionalityName) { this.functionalityName = functionalityName; }
    public boolean isEnabled() { return enabled; }
    public void setIsEnabled(boolean enabled) { this.enabled = enabled; }
}
