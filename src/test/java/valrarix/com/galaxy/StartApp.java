/*
 * Starts the app the way a launcher would and reports what came up. It registers the startup
 * provider and gives the device a back camera with a flash before asking the package manager for
 * the launch intent, so the app sees both from its first call. It then builds that activity with
 * window focus and runs the main looper for about 1.5 s so posts from background threads land.
 * Finally it prints the visible app views as an indented tree and the torch state, and saves the
 * drawn window as a PNG. Native graphics mode makes the drawn bitmap hold real pixels.
 */
package valrarix.com.galaxy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would (README: mvn -B test -Dtest=StartApp): the Application from
 * the manifest, its startup provider, a device with a flash, the launcher activity from the
 * package manager. Prints the visible controls and the torch, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice.startProcess();
        TestDevice.withFlash();
        Intent launch = TestDevice.app().getPackageManager().getLaunchIntentForPackage(TestDevice.app().getPackageName());
        // asSubclass throws if the launch component is not an Activity, which fails the run.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // windowFocusChanged(true) comes after setup, as focus arrives once the window is shown.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();
        TestDevice.idle(1500);

        System.out.println("Started " + launcher.getName() + " in " + TestDevice.app().getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        System.out.println("Torch: " + (TestDevice.torch() ? "on" : "off"));

        Bitmap picture = TestDevice.picture(activity);
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }

    private static void print(View view, String indent) {
        // Returning here drops the whole subtree of an invisible or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, are printed; for
        // example 0x7f0a0012 >>> 24 is 0x7f. NO_ID (-1) and framework ids fail the test.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
            // Only printed views deepen the indent, so children of unnamed containers keep their
            // parent's level.
            indent = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
