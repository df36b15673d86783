// Stand-in for Crashlytics: the crash-reporting kit for Fabric; reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
