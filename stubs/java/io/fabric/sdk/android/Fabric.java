/*
 * Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting kit loader, which is not served
 * by Maven Central here. It does nothing: with() starts no kit, so the code that starts crash
 * reporting runs and nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
