// Stand-in for the Crashlytics kit com.crashlytics.android.Crashlytics (the library is not
// served), written from this app's calls. It reports nothing anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
