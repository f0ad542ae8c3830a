/*
 * Stand-in for Fabric, the crash-reporting service's set-up call, which no registry here serves.
 * It sets nothing up and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
