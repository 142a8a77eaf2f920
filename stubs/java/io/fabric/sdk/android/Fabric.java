// Stand-in for Fabric (io.fabric.sdk.android:fabric), not served by any registry here.
// It only keeps the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Object[] kits = new Object[0];

    public static void with(Context context, Object... kits) { Fabric.kits = kits; }
}
