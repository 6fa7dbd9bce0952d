/*
 * Starts the backend on a port and runs the app's launcher activity once under Robolectric. It
 * then saves a PNG of the first screen and prints its visible texts. main brings the backend up,
 * runs the nested Launch test through JUnitCore and takes the backend down. It then prints the
 * failures and sets the exit code. Launch finds the launcher activity in the manifest instead of
 * naming it.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in on the proxy port, then the manifest's launcher activity under
 * Robolectric. Writes target/screenshots/start.png and prints the texts on the screen.
 * Run: mvn -B -q test-compile exec:exec@run-app
 */
public class RunApp {
    public static void main(String[] args) throws Exception {
        // The port is read from the http.proxyPort system property, defaulting to 18090.
        Backend backend = Backend.start(Integer.getInteger("http.proxyPort", 18090));
        Result result = new JUnitCore().run(Launch.class);
        // Stopped before reporting, so the backend is down whether or not the run passed.
        backend.stop();
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit code is 0 only when every test passed, so a build script can act on it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The config renders a 360x640 dp xhdpi screen with native graphics, so drawing the decor
     * yields real pixels, and installs AppTestCase's geocoder shadow.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppTestCase.PlacesGeocoder.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // get(0) takes the first match and throws if the package declares no launcher
            // activity.
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            System.out.println("app " + app.getClass().getName() + ", launcher activity " + activity.getName());
            Activity started = Robolectric.buildActivity(activity, intent).setup().get();
            // Idling runs the posted work, so the screen is laid out before it is drawn.
            shadowOf(getMainLooper()).idle();
            View decor = started.getWindow().getDecorView();
            // The bitmap takes the decor's size; at xhdpi's factor of 2, a full-screen decor gives
            // 720 by 1280 px.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/start.png");
            // Creates target/screenshots when it is missing; an existing directory is left as is.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
            printTexts(decor);
        }

        private static void printTexts(View view) {
            // A view that is INVISIBLE or GONE ends the walk for its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Prints the text, or else the hint in parentheses; a view with neither prints
                // nothing.
                String shown = text.getText().length() > 0 ? text.getText().toString()
                        : (text.getHint() == null ? "" : "(" + text.getHint() + ")");
                if (!shown.isEmpty()) {
                    System.out.println("text: " + shown);
                }
            }
            if (view instanceof ViewGroup) {
                // The walk is depth first in child order, so texts print in layout tree order.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
