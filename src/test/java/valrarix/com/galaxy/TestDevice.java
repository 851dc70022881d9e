package valrarix.com.galaxy;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: what Android would give the app before it runs (the manifest's
 * startup provider, a device with a back camera that has a flash), and a bounded wait for the
 * app's background threads.
 */
final class TestDevice {
    private TestDevice() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android creates the manifest's providers before Application.onCreate; Robolectric doesn't. */
    static void startProcess() {
        Robolectric.setupContentProvider(InitializationProvider.class, "valrarix.com.galaxy.androidx-startup");
    }

    static void withFlash() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras()).addCamera("0", characteristics);
    }

    static CameraManager cameras() {
        return (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
    }

    static boolean torch() {
        return shadowOf(cameras()).getTorchMode("0");
    }

    /** What the user sees: the activity's window drawn into a bitmap. */
    static Bitmap picture(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        return picture;
    }

    /** A private field of the app's code, for state that no view or API shows. */
    static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper for about the given time, so posts from other threads get handled. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
        }
    }
}
