// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric is not served here): the base type of the
// kits handed to Fabric.with. Analytics service, so it does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
