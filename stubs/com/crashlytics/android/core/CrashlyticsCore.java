// Stand-in for Crashlytics' core: keeps the keys set on it and sends nothing.
package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsCore {

    private final Map<String, String> keys = new HashMap<>();

    public void setString(String key, String value) {
        keys.put(key, value);
    }
}
