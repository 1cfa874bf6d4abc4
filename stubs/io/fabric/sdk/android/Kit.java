// Stand-in for the Fabric SDK class io.fabric.sdk.android.Kit (the library is not served),
// written from this app's calls: only a common base type for the kits handed to Fabric.
package io.fabric.sdk.android;

/**
 * Declares no members, unlike the real Kit, whose subclasses must supply an identifier, a version
 * and background work.
 */
public abstract class Kit {
}
