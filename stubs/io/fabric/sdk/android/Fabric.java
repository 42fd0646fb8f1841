// Stand-in for Fabric (crash reporting service): keeps the kits handed to with, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final Map<Class<?>, Kit> kits = new HashMap<>();

    /**
     * Stores only; real Fabric initializes kits.
     */
    public static void with(Context context, Kit... kitsToStart) {
        for (Kit kit : kitsToStart) {
            kits.put(kit.getClass(), kit);
        }
    }

    /**
     * The kit of that class handed to with, else null.
     */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        return kitClass.cast(kits.get(kitClass));
    }
}
