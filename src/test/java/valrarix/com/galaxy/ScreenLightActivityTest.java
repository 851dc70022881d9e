/*
 * Robolectric tests of ScreenLightActivity. They check that touches on the picker recolour the
 * screen view and that clicks on the screen or the button toggle the controls. They also check
 * that window brightness follows the lifecycle and that back shows a loaded interstitial or else
 * closes. Each test builds its own activity after setUp has registered the startup provider. The
 * private helpers read results through views, window attributes and, for the ad, reflection.
 */
package valrarix.com.galaxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** Issue 5: the screen light, a full-brightness colour chosen on a picker. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLightActivityTest {

    @Before
    public void setUp() {
        // Runs before each test so the manifest's startup provider exists before any activity is
        // built, as it would on a device.
        TestDevice.startProcess();
    }

    @Test
    public void touchingThePickerColoursTheScreen() {
        ScreenLightActivity activity = Robolectric.buildActivity(ScreenLightActivity.class).setup().get();
        View picker = activity.findViewById(R.id.color_picker_view);
        View screen = activity.findViewById(R.id.screen_view);
        // A zero width would put both touches at x = 0, and the two picked colours could not
        // differ.
        assertTrue(picker.getWidth() > 0);

        // On a hue band where hue = 360 · x / width, this touch picks hue 36 and the next one hue
        // 216.
        touch(picker, picker.getWidth() * 0.1f);
        int first = ((ColorDrawable) screen.getBackground()).getColor();
        touch(picker, picker.getWidth() * 0.6f);
        int second = ((ColorDrawable) screen.getBackground()).getColor();
        // The first touch must leave a picked colour on the screen view, not white.
        assertNotEquals(Color.WHITE, first);
        // Two different x positions must give two different colours, so the colour follows the
        // finger.
        assertNotEquals(first, second);
    }

    @Test
    public void tappingTheScreenOrTheButtonHidesAndShowsTheControls() {
        ScreenLightActivity activity = Robolectric.buildActivity(ScreenLightActivity.class).setup().get();
        View screen = activity.findViewById(R.id.screen_view);
        ImageView button = activity.findViewById(R.id.show_controls_button);

        // Starts from visible controls: the screen and the button flip the same state, and the
        // button image follows it.
        screen.performClick();
        assertControls(activity, View.INVISIBLE, R.drawable.hide_button);
        button.performClick();
        assertControls(activity, View.VISIBLE, R.drawable.show_button);
        button.performClick();
        assertControls(activity, View.INVISIBLE, R.drawable.hide_button);
        screen.performClick();
        assertControls(activity, View.VISIBLE, R.drawable.show_button);
    }

    @Test
    public void brightnessIsFullWhileVisibleAndTheSystemsAfterStop() {
        ActivityController<ScreenLightActivity> controller = Robolectric.buildActivity(ScreenLightActivity.class).setup();
        // 1.0 is full brightness, and the delta of 0 demands an exact match.
        assertEquals(1.0f, brightness(controller), 0f);
        controller.pause().stop();
        // -1.0 is the window's "no override" value, so the system brightness applies while
        // stopped.
        assertEquals(-1.0f, brightness(controller), 0f);
        // Coming back through restart, start and resume must set full brightness again.
        controller.restart().start().resume();
        assertEquals(1.0f, brightness(controller), 0f);
    }

    @Test
    public void backShowsALoadedAdOrElseCloses() throws Exception {
        // visible() would idle the main looper, and the ad would load
        ScreenLightActivity withoutAd = Robolectric.buildActivity(ScreenLightActivity.class).create().start().resume().get();
        // No looper idling has happened yet, so the posted ad load has not been delivered.
        assertFalse(adLoader(withoutAd).isAdLoaded());
        withoutAd.onBackPressed();
        assertTrue(withoutAd.isFinishing());

        ScreenLightActivity withAd = Robolectric.buildActivity(ScreenLightActivity.class).setup().get();
        // Runs the posted load, so the loader now holds an ad.
        shadowOf(getMainLooper()).idle();
        SecondInterstitialAdLoader ads = adLoader(withAd);
        assertTrue(ads.isAdLoaded());
        // Uses the layout's back button rather than onBackPressed, so both paths to closing are
        // covered.
        withAd.findViewById(R.id.back_button_screen).performClick();
        assertFalse(ads.isAdLoaded()); // shown, then dismissed
        assertTrue(withAd.isFinishing());

        // an ad that the SDK can no longer show (it expired) is dropped and the screen closes
        ScreenLightActivity expired = Robolectric.buildActivity(ScreenLightActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Reaches the loader's ad object, then the content callback the app registered on it, to
        // act as the SDK would.
        Object ad = TestDevice.field(adLoader(expired), "interstitialAd").get(adLoader(expired));
        FullScreenContentCallback sdk = (FullScreenContentCallback) TestDevice.field(ad, "callback").get(ad);
        sdk.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has expired"));
        assertFalse(adLoader(expired).isAdLoaded());
        assertTrue(expired.isFinishing());
    }

    /**
     * Sends only ACTION_DOWN at half the view's height, and the view must consume it.
     */
    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0);
        assertTrue(view.dispatchTouchEvent(down));
        down.recycle();
    }

    /**
     * The controls panel and the back button must share one visibility, and the button's image is
     * checked by the resource it was created from.
     */
    private static void assertControls(ScreenLightActivity activity, int visibility, int image) {
        assertEquals(visibility, activity.findViewById(R.id.controls_panel).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.back_button_screen).getVisibility());
        ImageView button = activity.findViewById(R.id.show_controls_button);
        assertEquals(image, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static float brightness(ActivityController<ScreenLightActivity> controller) {
        // Reads the brightness override that the activity set on its window's layout params.
        return controller.get().getWindow().getAttributes().screenBrightness;
    }

    private static SecondInterstitialAdLoader adLoader(ScreenLightActivity activity) throws Exception {
        // Reads the private adManager field, and the cast fails the test if that field holds
        // another type.
        return (SecondInterstitialAdLoader) TestDevice.field(activity, "adManager").get(activity);
    }
}
