// Stand-in for Firebase Remote Config (the client of a remote config server): a small working
// replacement whose server is an in-process map of served values, set with setServedValues.
// setDefaults(int) gets no Context from its caller, so it reads the XML resource through the
// running application, found with android.app.ActivityThread.currentApplication() (by reflection).
// Every fetch reaches the stand-in server at once; the cache time is not kept.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /**
     * What the stand-in server serves; empty until a test or the start sets it.
     */
    private static Map<String, String> servedValues = new HashMap<>();

    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings configSettings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Test-facing switch: the values (key to value as text, e.g. "disable_app" to "true") that the
     * next fetch takes from the stand-in server. It is static: a test that serves values serves an
     * empty map again afterwards.
     */
    public static void setServedValues(Map<String, String> values) {
        servedValues = new HashMap<>(values);
    }

    /**
     * Replaces the defaults with the entries of the XML resource
     * (&lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;..&lt;/key&gt;&lt;value&gt;..&lt;/value&gt;&lt;/entry&gt;...).
     */
    public void setDefaults(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        XmlResourceParser parser = application().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("remote config defaults cannot be read", e);
        } finally {
            parser.close();
        }
        defaults = parsed;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    /**
     * Takes the values the stand-in server serves now; they become current with activateFetched.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = new HashMap<>(servedValues);
        return new Task<Void>() {
            @Override
            public boolean isSuccessful() {
                // Always successful here; a Firebase fetch can fail, for example when it is
                // throttled.
                return true;
            }
        };
    }

    /**
     * Makes the last fetched values current; false when nothing was fetched since the last call.
     */
    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /**
     * The current value, else the default, else false.
     */
    public boolean getBoolean(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        // Only "true" in any case counts as true here; Firebase also takes 1, t, yes, y and on.
        return value != null && Boolean.parseBoolean(value);
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
