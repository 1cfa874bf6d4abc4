// Stand-in for the Fabric SDK class io.fabric.sdk.android.Fabric (the library is not served),
// written from this app's calls. It keeps what it was given and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric instance = null;

    private final Context context;
    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Context context, Kit[] kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /**
     * Keeps the given instance as the current one and returns it.
     */
    public static Fabric with(Fabric fabric) {
        // Only stores the instance, unlike the real Fabric.with, which also initializes the kits
        // it was built with.
        instance = fabric;
        return fabric;
    }

    public static class Builder {

        private final Context context;
        private Kit[] kits = new Kit[0];
        private boolean debuggable = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits == null ? new Kit[0] : kits.clone();
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, debuggable);
        }
    }
}
