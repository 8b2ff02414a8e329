/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit), the base type of the kits given to
 * Fabric.with(). Part of the do-nothing Fabric stand-in.
 */
package io.fabric.sdk.android;

/**
 * Empty here, unlike Fabric's Kit, which is generic and declares abstract methods such as
 * getIdentifier, getVersion and doInBackground.
 */
public abstract class Kit {
}
