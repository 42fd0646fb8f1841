/*
 * Runs the app once under Robolectric with native graphics. It prepares the device, then builds
 * MainActivity through its lifecycle. It prints the title and the visible texts and buttons of the
 * view tree, waits for the map to carry markers and lists the stored car washes. Last, it draws
 * the decor view into a PNG.
 */
package de.gartatra.washapp.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.gartatra.washapp.android.models.Carwash;

/**
 * The app's start on Robolectric as its host: `mvn test -Dtest=Start` (see README). Starts the
 * backend replacement, builds WashAppApplication and MainActivity as a device would, prints what
 * the first screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // This must come before the activity is built, so the API URL property, ANDROID_ID and
        // security provider are set before any app code runs.
        TestDevice.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, so the first screen is complete
        // before it is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("WashApp: " + activity.getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        // getMapAsync hands the map to a callback, and the list captures it so the wait below can
        // look at it.
        List<GoogleMap> map = new ArrayList<>();
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(map::add);
        // Loops the main looper for up to ten seconds until the map exists and carries at least
        // one marker.
        TestDevice.waitFor(() -> !map.isEmpty() && !map.get(0).getMarkers().isEmpty());
        // The printed marker data is read back from the local database through the DAO, not from
        // the map.
        for (Carwash carwash : ((WashAppApplication) activity.getApplication()).getDaoSession().getCarwashDao().loadAll()) {
            System.out.println("  Marker: " + carwash.getName() + ", " + carwash.getCity());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the view must already have been
        // measured and laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(View view, String indent) {
        // A view that is not shown, or has no visible area on screen, is skipped together with its
        // whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // A text view with non-empty text prints its class and text. Otherwise a clickable view
        // with a content description, such as an image button, prints as "Button".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "Button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the printout is flat rather than nested.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
