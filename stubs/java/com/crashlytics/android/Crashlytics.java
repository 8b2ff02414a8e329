/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash-reporting kit, which is
 * not served by Maven Central here. It does nothing: it only lets Fabric.with(context, new
 * Crashlytics()) run; no crash is reported.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
