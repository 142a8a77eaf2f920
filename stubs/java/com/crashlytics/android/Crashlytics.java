// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), not served by any registry
// here. It records the user it is told about and reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
    public static String userName, userIdentifier;

    /** The instance that was passed to Fabric.with, or null before that. */
    public static Crashlytics getInstance() {
        for (Object kit : Fabric.kits) if (kit instanceof Crashlytics) return (Crashlytics) kit;
        return null;
    }

    public static void setUserName(String name) { userName = name; }
    public static void setUserIdentifier(String id) { userIdentifier = id; }
}
