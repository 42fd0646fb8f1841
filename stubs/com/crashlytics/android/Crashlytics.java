// Stand-in for Crashlytics (crash reporting kit): carries the core that keeps the keys.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core = new CrashlyticsCore();
}
