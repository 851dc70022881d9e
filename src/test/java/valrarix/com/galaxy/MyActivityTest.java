/*
 * Tests MyActivity, the legacy main screen: its torch toggle, strobe modes, stopwatch, LED and
 * screen light options, screen strobe pixels, consent and rate dialogs, banner ads and the
 * no-flash warning. Every test opens the screen through start(), which builds the activity from an
 * explicit intent, gives it window focus, idles and keeps it in the field activity. stopWhatRuns
 * then stops that activity's strobe and countdown and restores the AsyncTask executor. Persisted
 * state is checked through the GALAXY_FLASHLIGHT shared preferences, and the static timerSeconds
 * is reset before each test.
 */
package valrarix.com.galaxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 8: the legacy main screen MyActivity, started by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MyActivityTest {

    /**
     * Set by each start(); stopWhatRuns dereferences it, so every test here calls start at least
     * once.
     */
    private MyActivity activity;

    @Before
    public void device() {
        TestDevice.startProcess();
        // timerSeconds is static and outlives an activity, so a countdown from an earlier test
        // would otherwise carry over.
        MyActivity.timerSeconds = 0;
    }

    @After
    public void stopWhatRuns() {
        // Passing null restores the normal executor after the consent test held AsyncTasks back.
        ShadowPausedAsyncTask.overrideExecutor(null);
        if (activity.flashController != null) {
            // Stopping the strobe and cancelling the countdown keeps their posted work from
            // running into the next test.
            activity.flashController.stopped = true;
        }
        if (activity.countdownTimer != null) {
            activity.countdownTimer.cancel();
        }
    }

    private MyActivity start() {
        Intent intent = new Intent(TestDevice.app(), MyActivity.class);
        activity = Robolectric.buildActivity(MyActivity.class, intent).setup().windowFocusChanged(true).get();
        // The idle lets work posted during startup, such as turning the torch on, finish before
        // the assertions.
        TestDevice.idle(300);
        return activity;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the preference file the activity persists its choices
        // in.
        return TestDevice.app().getSharedPreferences("GALAXY_FLASHLIGHT", 0);
    }

    private static boolean shown(MyActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MyActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertTypes(MyActivity a, Class<?> type, int... ids) {
        for (int id : ids) {
            assertTrue(type.isInstance(a.findViewById(id)));
        }
    }

    private static boolean hasBanner(MyActivity a) {
        // A banner counts as present only when the ad container's first child is an AdView.
        return ((ViewGroup) a.findViewById(R.id.relativeLayoutForAds)).getChildAt(0) instanceof AdView;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click handler posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensOnLayoutMainWithTheTorchOn() {
        TestDevice.withFlash();
        MyActivity a = start();
        // These checks pin each id to the view type the screen's code expects for it.
        assertTypes(a, RelativeLayout.class, R.id.relativeLayoutForAds, R.id.strobe_holder, R.id.stopWatchLayout,
                R.id.rl_options, R.id.rl_menuButtonLayout);
        assertTypes(a, ImageView.class, R.id.off, R.id.on, R.id.on_bg, R.id.off_bg, R.id.strobe_active,
                R.id.strobe_disabled, R.id.iv_stopwatch_active, R.id.iv_stopwatch_not_active, R.id.led_light_green,
                R.id.led_light_red, R.id.screen_light_green, R.id.screen_light_red, R.id.screen_color,
                R.id.screen_light_layout, R.id.screen_light_black, R.id.duo_light_red, R.id.duo_light_green,
                R.id.iv_menu_green, R.id.iv_menu);
        assertTypes(a, TextView.class, R.id.tv_strobe_mode, R.id.tv_stopwatch);
        assertTypes(a, SurfaceView.class, R.id.surfaceView);
        assertTypes(a, View.class, R.id.interstitial_preloader);
        assertTrue(TestDevice.torch());
        assertTrue(shown(a, R.id.on) && !shown(a, R.id.off));
    }

    @Test
    public void onAndOffToggleTheLightAndTheImages() {
        TestDevice.withFlash();
        MyActivity a = start();
        tap(R.id.on); // the lit screen shows "on": tapping it turns the light off
        assertFalse(TestDevice.torch());
        // With the light off, the screen shows the off images and the grey menu icon instead of
        // the green one.
        assertTrue(shown(a, R.id.off) && shown(a, R.id.off_bg) && shown(a, R.id.iv_menu));
        assertFalse(shown(a, R.id.on) || shown(a, R.id.on_bg) || shown(a, R.id.iv_menu_green));
        tap(R.id.off);
        assertTrue(TestDevice.torch());
        assertTrue(shown(a, R.id.on) && shown(a, R.id.on_bg) && shown(a, R.id.iv_menu_green));
        assertFalse(shown(a, R.id.off) || shown(a, R.id.off_bg) || shown(a, R.id.iv_menu));
    }

    @Test
    public void strobeHolderCyclesItsModesTheTorchBlinksAndBackLeavesItOff() {
        TestDevice.withFlash();
        MyActivity a = start();
        // Counts torch-off events so that blinking can be proved by at least two of them.
        AtomicInteger offs = new AtomicInteger();
        TestDevice.cameras().registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                if (!enabled) {
                    offs.incrementAndGet();
                }
            }
        }, new Handler(getMainLooper()));
        tap(R.id.strobe_holder);
        assertEquals("1", text(a, R.id.tv_strobe_mode));
        assertTrue(shown(a, R.id.strobe_active) && !shown(a, R.id.strobe_disabled));
        // Waits up to 6 s, in 100 ms steps, for the strobe to turn the torch off twice.
        for (int i = 0; i < 60 && offs.get() < 2; i++) {
            TestDevice.idle(100);
        }
        assertTrue(offs.get() >= 2);
        tap(R.id.strobe_holder);
        assertEquals("2", text(a, R.id.tv_strobe_mode));
        // The second tap sets mode 2 with a 350 ms on time, and the third sets a 160 ms off time.
        assertEquals(350, a.flashController.onDuration);
        tap(R.id.strobe_holder);
        assertEquals(160, a.flashController.offDuration);
        tap(R.id.strobe_holder);
        // A fourth tap wraps back to Off.
        assertEquals("Off", text(a, R.id.tv_strobe_mode));
        assertTrue(shown(a, R.id.strobe_disabled) && !shown(a, R.id.strobe_active));
        TestDevice.idle(500);
        // An unchanged off count over a further 500 ms proves the strobe stopped, and the light is
        // left on.
        int stoppedAt = offs.get();
        TestDevice.idle(500);
        assertEquals(stoppedAt, offs.get());
        assertTrue(TestDevice.torch());

        // screen and LED: back during the LED's on half leaves it off once the strobe ends
        tap(R.id.rl_menuButtonLayout);
        // Chooses both screen and LED, then starts the strobe with the torch on.
        tap(R.id.duo_light_red);
        tap(R.id.strobe_holder);
        assertTrue(TestDevice.torch());
        a.onBackPressed();
        // 900 ms is given for the strobe to end after back, after which the torch must be off.
        TestDevice.idle(900);
        assertFalse(TestDevice.torch());
    }

    @Test
    public void stopwatchCyclesCountsDownAndTurnsTheLightOffAtZero() {
        TestDevice.withFlash();
        MyActivity a = start();
        tap(R.id.on);
        // Eight taps run through the six timer lengths, back to "00s", and around again to "10s";
        // the light is off meanwhile.
        for (String shown : new String[] {"10s", "20s", "40s", "1m", "2m", "3m", "00s", "10s"}) {
            tap(R.id.stopWatchLayout);
            assertEquals(shown, text(a, R.id.tv_stopwatch));
        }
        // Turning the light on with a 10 s timer starts the countdown.
        tap(R.id.off);
        assertTrue(TestDevice.torch() && shown(a, R.id.iv_stopwatch_active));
        // Idles in 100 ms steps, for at most 5 s, until at least two seconds have been counted.
        for (int i = 0; i < 50 && MyActivity.timerSeconds > 8; i++) {
            TestDevice.idle(100);
        }
        assertTrue(MyActivity.timerSeconds > 0 && MyActivity.timerSeconds < 10);
        assertEquals(MyActivity.timerSeconds + "s", text(a, R.id.tv_stopwatch));
        // Ten more seconds take the count to zero, which turns the light off and resets the label
        // and icon.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(!TestDevice.torch() && shown(a, R.id.off));
        assertEquals("00s", text(a, R.id.tv_stopwatch));
        assertTrue(shown(a, R.id.iv_stopwatch_not_active));
    }

    @Test
    public void optionsSelectLedScreenOrBoth() {
        TestDevice.withFlash();
        MyActivity a = start();
        tap(R.id.rl_menuButtonLayout);
        assertTrue(shown(a, R.id.rl_options));
        // Opening the options stores KEY_MENU_STATE as true.
        assertTrue(prefs().getBoolean("KEY_MENU_STATE", false));
        // Picking the screen as the source turns the torch off and marks the other two choices
        // red.
        tap(R.id.screen_light_red);
        assertFalse(TestDevice.torch());
        assertTrue(shown(a, R.id.screen_light_green) && shown(a, R.id.led_light_red) && shown(a, R.id.duo_light_red));
        assertFalse(shown(a, R.id.led_light_green));
        // With the screen source, "on" shows the screen light layout while the torch stays off.
        tap(R.id.off);
        assertTrue(shown(a, R.id.screen_light_layout));
        assertFalse(TestDevice.torch());
        tap(R.id.on);
        assertFalse(shown(a, R.id.screen_light_layout));
        // Both sources light the screen layout and the torch together.
        tap(R.id.duo_light_red);
        assertTrue(shown(a, R.id.duo_light_green) && shown(a, R.id.screen_light_red) && shown(a, R.id.led_light_red));
        tap(R.id.off);
        assertTrue(shown(a, R.id.screen_light_layout) && TestDevice.torch());
        tap(R.id.on);
        // The LED source lights only the torch.
        tap(R.id.led_light_red);
        assertTrue(shown(a, R.id.led_light_green) && shown(a, R.id.screen_light_red) && shown(a, R.id.duo_light_red));
        tap(R.id.off);
        assertTrue(TestDevice.torch());
        assertFalse(shown(a, R.id.screen_light_layout));
        tap(R.id.rl_menuButtonLayout);
        assertFalse(shown(a, R.id.rl_options));
        // Closing the options stores false; the true default proves it was written.
        assertFalse(prefs().getBoolean("KEY_MENU_STATE", true));
    }

    /** The colour the user sees near the bottom left corner, where no control lies. */
    private static int corner(MyActivity a) {
        // Samples 2% across and 98% down; for a 1000 by 2000 picture that is pixel (20, 1960).
        Bitmap picture = TestDevice.picture(a);
        return picture.getPixel(picture.getWidth() / 50, picture.getHeight() * 49 / 50);
    }

    /** The colour the user sees a quarter down the middle button, above its word. */
    private static int middleButton(MyActivity a) {
        View button = a.findViewById(R.id.off_bg);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Window coordinates plus half the width and a quarter of the height give a point inside
        // the button.
        return TestDevice.picture(a).getPixel(at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 4);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenSourceBlinksTheWholeScreenInStrobeAndIsDarkWhenOff() {
        TestDevice.withFlash();
        MyActivity a = start();
        assertFalse(shown(a, R.id.morse_holder));
        // The middle button's colour with the LED as the source, compared below with its colour
        // once the screen is the source.
        int lit = middleButton(a);
        tap(R.id.rl_menuButtonLayout);
        tap(R.id.screen_light_red);
        assertNotEquals(lit, middleButton(a));
        tap(R.id.off);
        // Three taps of the strobe holder select strobe mode 3.
        for (int mode = 1; mode <= 3; mode++) {
            tap(R.id.strobe_holder);
        }
        Set<Integer> corner = new HashSet<>();
        // Samples every 50 ms, at most 60 times, until two different corner colours are seen.
        for (int i = 0; i < 60 && corner.size() < 2; i++) {
            TestDevice.idle(50);
            corner.add(corner(a));
        }
        // The whole screen has to alternate between opaque white and opaque black.
        assertTrue(corner.contains(0xffffffff) && corner.contains(0xff000000));
        tap(R.id.on);
        TestDevice.idle(300);
        // The low byte is the blue channel; under 0x80 means the corner has gone dark.
        assertTrue((corner(a) & 0xff) < 0x80);
    }

    @Test
    @Config(qualifiers = "de-rDE-w411dp-h891dp-xxhdpi")
    public void consentDialogInTheEeaStoresEachChoiceAndNotEeaIsStoredOutside() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are only collected in held and never run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TestDevice.withFlash();
        int[] buttons = {R.id.btAgreeNonPersonalised1, R.id.btnAgreenPersonalized};
        String[] stored = {"NON_PERSONAL_CONSENT_ONLY", "PERSONAL_CONSENT"};
        for (int i = 0; i < buttons.length; i++) {
            // Removing the stored consent makes the dialog appear again on this start.
            prefs().edit().remove("KEY_CONSENT_FOR_PERSONALIZED_ADS").commit();
            MyActivity a = start();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNotNull(dialog.findViewById(R.id.tvText2));
            // No banner is added before a consent choice is made.
            assertFalse(hasBanner(a));
            long before = System.currentTimeMillis();
            dialog.findViewById(buttons[i]).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(stored[i], prefs().getString("KEY_CONSENT_FOR_PERSONALIZED_ADS", null));
            // The consent time is stored as a millisecond timestamp no earlier than the click.
            assertTrue(prefs().getLong("DATE_OF_CONSENT", 0) >= before);
            assertTrue(hasBanner(a));
        }
        prefs().edit().remove("KEY_CONSENT_FOR_PERSONALIZED_ADS").commit();
        // The leading "+" changes only the locale and keeps the screen qualifiers, moving the
        // device outside the EEA.
        RuntimeEnvironment.setQualifiers("+en-rUS");
        MyActivity outside = start();
        // Still only the two earlier dialogs: outside the EEA no consent dialog is shown, NOT_EEA
        // is stored and the banner appears.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("NOT_EEA", prefs().getString("KEY_CONSENT_FOR_PERSONALIZED_ADS", null));
        assertTrue(hasBanner(outside));
    }

    @Test
    public void rateDialogFromTheThirdLaunchOnceWithTheChoiceStored() {
        TestDevice.withFlash();
        // With the counter preset to 1, the first start below shows no rate dialog, while the next
        // one, the third launch, does.
        prefs().edit().putInt("KEY_LAUNCH_COUNTER", 1).commit();
        start();
        tap(R.id.on);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MyActivity third = start();
        tap(R.id.on);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnRate).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("RATED_5_STARS", prefs().getString("KEY_RATE2_CHOICE", null));
        // Rating opens the app's Google Play page with an ACTION_VIEW intent.
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=valrarix.com.galaxy"), store.getData());
        tap(R.id.off);
        tap(R.id.on);
        start();
        tap(R.id.on);
        // One dialog shown in total: once a choice is stored, later launches do not ask again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tallScreenGetsABannerAndEachShownBannerIsCounted() {
        TestDevice.withFlash();
        MyActivity small = start();
        assertFalse(hasBanner(small));
        // The default screen gets no banner; this taller screen size does.
        RuntimeEnvironment.setQualifiers("+w411dp-h891dp-xxhdpi");
        for (int impressions = 1; impressions <= 2; impressions++) {
            MyActivity tall = start();
            assertTrue(hasBanner(tall));
            assertTrue(shown(tall, R.id.relativeLayoutForAds));
            // Each start that shows a banner adds one to the stored impression count, giving 1 and
            // then 2.
            assertEquals(impressions, prefs().getInt("KEY_ADS_IMPRESSION_COUNT1", 0));
        }
    }

    @Test
    public void withoutAFlashTheScreenLightIsUsedAndTheWarningShownOnce() {
        // No flash is set up here, so the options button is hidden and a warning appears.
        MyActivity first = start();
        assertEquals(View.GONE, first.findViewById(R.id.rl_menuButtonLayout).getVisibility());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(first.getString(R.string.no_led_msg), shadowOf(warning).getMessage().toString());
        // Confirming the warning switches to the screen light.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(first, R.id.screen_light_layout));
        MyActivity second = start();
        // The second start shows no new warning, yet still uses the screen light, which "on" then
        // hides.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shown(second, R.id.screen_light_layout));
        tap(R.id.on);
        assertFalse(shown(second, R.id.screen_light_layout));
    }
}
