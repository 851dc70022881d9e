package valrarix.com.galaxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void device() {
        TestDevice.startProcess();
        TestDevice.withFlash();
        MainActivity.timerSeconds = 0;
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        TestDevice.idle(1000);
        return controller.get();
    }

    private static int drawable(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherStartsLitThroughTheApplication() {
        MainActivity activity = start();
        assertTrue(activity.getApplication() instanceof FlashlightApplication);
        for (int id : new int[] {R.id.switch_button, R.id.mode_button, R.id.btnLeftCountdown, R.id.menu}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(TestDevice.torch());
        assertEquals(R.drawable.btn_on, drawable(activity.findViewById(R.id.switch_button)));
        assertEquals(R.drawable.gradient_flash_off, shadowOf(activity.findViewById(R.id.colorFrame).getBackground()).getCreatedFromResId());
        assertEquals(1, PrefsHelper.getPrefInt(activity, "GALAXY_FLASHLIGHT", "KEY_LAUNCH_COUNTER", 0));
    }
}
