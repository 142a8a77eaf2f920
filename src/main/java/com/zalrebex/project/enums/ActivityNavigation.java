package com.zalrebex.project.enums;

/**
 * Where the app goes when the registration flow or a navigation intent finishes.
 */
public enum ActivityNavigation {
    SHOW_HOME_SCREEN,
    SHOW_CONTACT,
    SHOW_CHAT,
    VIRTUAL_NETWORK_SIGN_IN,
    SHOW_SERVICES_FRAGMENT
}
