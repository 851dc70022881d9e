/*
 * Launches MainActivity through Robolectric and checks torch, strobe, timer, menu, rate dialog,
 * ads, purchases and background behaviour through its views, its preferences, the camera service
 * and wake locks. launch() builds the activity, gives it window focus and waits until the stored
 * launch counter rises, so a test only looks at the screen once startup has recorded itself.
 * start() does the same for tests that need no controller. The @Before method prepares the device
 * and resets the static timerSeconds and adsInitialized, and the @After method empties the test
 * purchases. Tests that call start() twice see what the earlier launch stored.
 */
package valrarix.com.galaxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Preferences file that the tests read and write through PrefsHelper.
     */
    private static final String PREFS = "GALAXY_FLASHLIGHT";

    @Before
    public void device() {
        TestDevice.startProcess();
        TestDevice.withFlash();
        // Both fields are static and are reset here, so a timer or ad setup from an earlier test
        // does not shape this one.
        MainActivity.timerSeconds = 0;
        MainActivity.adsInitialized = false;
    }

    @After
    public void unpaid() {
        // Clears the purchases set by the premium test.
        BillingClient.setPurchasesForTesting(Collections.emptyList());
    }

    private static ActivityController<MainActivity> launch() {
        // Counter value before this launch. The wait below ends once the new activity has stored a
        // larger one.
        int launches = PrefsHelper.getPrefInt(TestDevice.app(), PREFS, "KEY_LAUNCH_COUNTER", 0);
        // setup() runs create, start and resume, then windowFocusChanged(true) reports focus as a
        // shown window would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        TestDevice.idleUntil(() -> PrefsHelper.getPrefInt(TestDevice.app(), PREFS, "KEY_LAUNCH_COUNTER", 0) > launches);
        // An extra idle, so work posted after the counter update also runs.
        TestDevice.idle(500);
        return controller;
    }

    private static MainActivity start() {
        return launch().get();
    }

    private static int image(MainActivity activity, int id) {
        // Resource id the drawable was created from, as recorded by Robolectric.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(MainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The camera service's torch callbacks that the given class registered. */
    private static long torchCallbacksOf(Class<?> owner) throws Exception {
        ShadowCameraManager cameraService = shadowOf(TestDevice.cameras());
        // Reads the shadow's private torchCallbacks set by reflection, then counts the callbacks
        // whose class is declared inside owner, such as anonymous classes written in it.
        Set<?> registered = (Set<?>) TestDevice.field(cameraService, "torchCallbacks").get(cameraService);
        return registered.stream().filter(c -> c.getClass().getEnclosingClass() == owner).count();
    }

    private static void tap(MainActivity activity, int id) {
        // Idling 100 ms after the click lets its follow-up work run before the assertions.
        activity.findViewById(id).performClick();
        TestDevice.idle(100);
    }

    @Test
    public void launcherStartsLitThroughTheApplication() {
        MainActivity activity = start();
        // The launch goes through FlashlightApplication.
        assertTrue(activity.getApplication() instanceof FlashlightApplication);
        for (int id : new int[] {R.id.switch_button, R.id.mode_button, R.id.btnLeftCountdown, R.id.menu}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(TestDevice.torch());
        // Lit at start, the frame shows gradient_flash_off; switching off swaps in
        // gradient_flash_on.
        assertEquals(R.drawable.btn_on, image(activity, R.id.switch_button));
        assertEquals(R.drawable.gradient_flash_off, background(activity, R.id.colorFrame));
    }

    @Test
    public void switchTurnsTheTorchOffAndOn() {
        MainActivity activity = start();
        tap(activity, R.id.switch_button);
        assertFalse(TestDevice.torch());
        assertEquals(R.drawable.btn_off, image(activity, R.id.switch_button));
        assertEquals(R.drawable.gradient_flash_on, background(activity, R.id.colorFrame));
        tap(activity, R.id.switch_button);
        assertTrue(TestDevice.torch());
        assertEquals(R.drawable.btn_on, image(activity, R.id.switch_button));
    }

    @Test
    public void strobeStepsSevenLevelsAndBlinksThenReturnsToSteadyLight() {
        MainActivity activity = start();
        // Counts every torch mode change the camera service reports, to see blinking without
        // timing each half.
        AtomicInteger changes = new AtomicInteger();
        TestDevice.cameras().registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                changes.incrementAndGet();
            }
        }, null);
        // Expected onDuration and offDuration in ms for levels 1 to 7; level 1, for example, is
        // 600 and 150.
        int[][] timings = {{600, 150}, {350, 200}, {160, 160}, {100, 100}, {70, 70}, {50, 50}, {30, 30}};
        for (int level = 1; level <= 7; level++) {
            tap(activity, R.id.mode_button);
            assertEquals(String.valueOf(level), text(activity, R.id.strobe_level_text));
            assertEquals(View.GONE, activity.findViewById(R.id.strobe_icon).getVisibility());
            assertEquals(timings[level - 1][0], activity.onDuration);
            assertEquals(timings[level - 1][1], activity.offDuration);
            // The flash controller receives them crossed: its offDuration equals the activity's
            // onDuration, and its onDuration the activity's offDuration.
            assertEquals(activity.onDuration, activity.flashController.offDuration);
            assertEquals(activity.offDuration, activity.flashController.onDuration);
        }
        changes.set(0);
        // At level 7 each half lasts 30 ms, so 400 ms leaves room for many changes; four or more
        // shows the torch is blinking.
        TestDevice.idle(400);
        assertTrue("torch blinks", changes.get() >= 4);
        // An eighth tap goes back to steady light: the icon returns, the level text hides and the
        // controller is stopped.
        tap(activity, R.id.mode_button);
        TestDevice.idle(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.strobe_icon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.strobe_level_text).getVisibility());
        assertTrue(activity.flashController.stopped);
        changes.set(0);
        // No change in the next 200 ms, and the torch stays on.
        TestDevice.idle(200);
        assertEquals(0, changes.get());
        assertTrue(TestDevice.torch());
    }

    @Test
    public void timerCyclesWhileOffAndCountsDownToSwitchOffWhileOn() {
        MainActivity activity = start();
        // With the light off, timer taps cycle through the six steps and keep the timer icon
        // hidden.
        tap(activity, R.id.switch_button);
        String[] shown = {"10 s", "20 s", "40 s", "1 m", "2 m", "3 m"};
        for (String text : shown) {
            tap(activity, R.id.btnLeftCountdown);
            assertEquals(text, text(activity, R.id.txtTimer));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.txtTimer).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.imgTimer).getVisibility());
        }
        // A seventh tap while off resets the timer to 0 and brings the icon back.
        tap(activity, R.id.btnLeftCountdown);
        assertEquals(0, MainActivity.timerSeconds);
        assertEquals(View.GONE, activity.findViewById(R.id.txtTimer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgTimer).getVisibility());

        tap(activity, R.id.switch_button);
        // Once lit, one tap from 0 sets 10 s and starts counting.
        tap(activity, R.id.btnLeftCountdown);
        assertEquals(10, MainActivity.timerSeconds);
        // After 1300 ms the first tick shows 9 s.
        TestDevice.idle(1300);
        assertEquals("9 s", text(activity, R.id.txtTimer));
        assertTrue(TestDevice.torch());
        // Ten more seconds on the main clock end the countdown: the torch goes off and the off
        // image shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestDevice.idle(100);
        assertFalse(TestDevice.torch());
        assertEquals(R.drawable.btn_off, image(activity, R.id.switch_button));
    }

    @Test
    public void switchingOffByHandCancelsTheAutoOff() {
        MainActivity activity = start();
        // Sets a timer while lit, then switches off and on by hand. Eleven seconds later the light
        // is still on, because the manual off dropped the pending switch-off.
        tap(activity, R.id.btnLeftCountdown);
        tap(activity, R.id.switch_button);
        tap(activity, R.id.switch_button);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestDevice.idle(100);
        assertTrue(TestDevice.torch());
    }

    @Test
    public void timerRoundsUpToTheNextStepWhileLit() {
        MainActivity activity = start();
        // Pairs of set value and expected value after one tap while lit. Each value rounds up to
        // the next step, so 5 becomes 10 and 30 becomes 40. Past the 180 s step a tap adds 60, so
        // 200 becomes 260.
        int[][] steps = {{5, 10}, {15, 20}, {30, 40}, {50, 60}, {100, 120}, {150, 180}, {200, 260}};
        for (int[] step : steps) {
            MainActivity.timerSeconds = step[0];
            tap(activity, R.id.btnLeftCountdown);
            assertEquals(step[1], MainActivity.timerSeconds);
        }
        // 260 s is shown in whole minutes as 4 m.
        assertEquals("4 m", text(activity, R.id.txtTimer));
        // Switching off by hand drops the pending switch-off before the test ends.
        tap(activity, R.id.switch_button);
    }

    @Test
    public void menuTogglesAdvancedModeStoredForTheNextStartAndOpensThePolicy() {
        MainActivity activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lyAdvanced).getVisibility());
        tap(activity, R.id.menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The first menu item carries the Advanced check mark, which is unchecked while the mode
        // is off.
        assertFalse(popup.getMenu().getItem(0).isChecked());
        // Choosing Advanced shows both rows at once and stores true.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.advanced));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyAdvanced).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyExtra).getVisibility());
        assertTrue(PrefsHelper.getPrefBoolean(activity, PREFS, "KEY_IS_ADVANCED", false));

        // No browser resolves the policy, so a toast is shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.privacy));
        assertEquals("Can't find browser. Open policy from Market", ShadowToast.getTextOfLatestToast());

        // The next launch reads the stored flag.
        MainActivity next = start();
        assertEquals(View.VISIBLE, next.findViewById(R.id.lyAdvanced).getVisibility());
        tap(next, R.id.menu);
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isChecked());
    }

    @Test
    public void morseAndScreenLightOpenWithTheLightOff() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Opening Morse and leaving the screen turns the torch off, and it stays off on return.
        tap(activity, R.id.lyMorse);
        assertEquals(MorseSignalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        TestDevice.idle(100);
        assertFalse(TestDevice.torch());
        controller.restart().resume();
        TestDevice.idle(100);
        assertFalse(TestDevice.torch());

        // The btnSettings view opens ScreenLightActivity.
        tap(activity, R.id.btnSettings);
        assertEquals(ScreenLightActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateDialogAfterThreeLaunchesOnceAndTheChoiceStored() {
        // The counter is preset to 3, so this launch makes it 4 and the first switch-off shows the
        // rate dialog.
        PrefsHelper.setPrefInt(TestDevice.app(), PREFS, "KEY_LAUNCH_COUNTER", 3);
        MainActivity activity = start();
        tap(activity, R.id.switch_button);
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Rate starts a VIEW intent for the app's store page and stores RATED_5_STARS.
        dialog.findViewById(R.id.btnRate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=valrarix.com.galaxy", store.getDataString());
        assertEquals("RATED_5_STARS", PrefsHelper.getPrefString(activity, PREFS, "KEY_RATE2_CHOICE", null));

        // Another off after rating opens no dialog: the latest one is still the old one.
        tap(activity, R.id.switch_button);
        tap(activity, R.id.switch_button);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Clearing the rated flag brings the dialog back on the next switch-off, and No time then
        // stores NO_TIME_FOR_THIS.
        PrefsHelper.setPrefBoolean(activity, PREFS, "KEY_RATE2_IS_RATED", false);
        tap(activity, R.id.switch_button);
        tap(activity, R.id.switch_button);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnNoTime).performClick();
        assertEquals("NO_TIME_FOR_THIS", PrefsHelper.getPrefString(activity, PREFS, "KEY_RATE2_CHOICE", null));
    }

    @Test
    public void startupCountsStartsAdsAndShowsTheInterstitialAfterASteadyLightGoesOff() {
        MainActivity activity = start();
        // A first launch stores 1 for both the view counter and the launch counter.
        assertEquals(1, PrefsHelper.getPrefInt(activity, PREFS, "KEY_VIEW_COUNTER", 0));
        assertEquals(1, PrefsHelper.getPrefInt(activity, PREFS, "KEY_LAUNCH_COUNTER", 0));
        assertFalse(PrefsHelper.getPrefBoolean(activity, PREFS, "KEY_IS_PREMIUM", false));
        LinearLayout adMobView = activity.findViewById(R.id.adMobView);
        assertEquals(View.VISIBLE, adMobView.getVisibility());
        // For a user who is not premium, an AdView fills the holder and an interstitial is ready.
        assertTrue(adMobView.getChildAt(0) instanceof AdView);
        assertTrue(activity.interstitialAd.isAdReady());

        // Switching a steady light off first opens a wait dialog, with the ad still unused.
        tap(activity, R.id.switch_button);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertTrue(activity.interstitialAd.isAdReady());
        // 1200 ms later the dialog is gone and the interstitial has been used.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(wait.isShowing());
        assertFalse(activity.interstitialAd.isAdReady());
        // A second launch raises the launch counter to 2.
        assertEquals(2, PrefsHelper.getPrefInt(start(), PREFS, "KEY_LAUNCH_COUNTER", 0));
    }

    @Test
    public void onlyACompletedPurchaseMakesThePremiumUserWhoGetsNoAds() {
        // A purchase that is not PURCHASED stores no premium flag.
        BillingClient.setPurchasesForTesting(Collections.singletonList(new Purchase(2)));
        MainActivity pending = start();
        assertFalse(PrefsHelper.getPrefBoolean(pending, PREFS, "KEY_IS_PREMIUM", false));

        // One PURCHASED entry among others is enough.
        BillingClient.setPurchasesForTesting(Arrays.asList(new Purchase(2), new Purchase(Purchase.PurchaseState.PURCHASED)));
        MainActivity paid = start();
        assertTrue(PrefsHelper.getPrefBoolean(paid, PREFS, "KEY_IS_PREMIUM", false));
        assertEquals(View.GONE, paid.findViewById(R.id.adMobView).getVisibility());

        // With purchases emptied, the next launch still counts as premium from the stored flag, so
        // it adds no ad view and makes no interstitial.
        BillingClient.setPurchasesForTesting(Collections.emptyList());
        MainActivity next = start();
        assertTrue(next.premiumUser);
        assertEquals(View.GONE, next.findViewById(R.id.adMobView).getVisibility());
        assertEquals(0, ((LinearLayout) next.findViewById(R.id.adMobView)).getChildCount());
        assertNull(next.interstitialAd);
    }

    @Test
    public void backgroundKeepsTheLightWithAWakeLockAndReturnRelightsIt() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Stopping while lit with no timer takes a wake lock and keeps the torch on; the lock is
        // still held after nine minutes.
        controller.pause().stop();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(TestDevice.torch());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(lock.isHeld());
        // Returning to the screen releases the lock.
        controller.restart().resume();
        assertFalse(lock.isHeld());

        // A timer set while lit limits the time in the background: within 31 s the lock is
        // released and the torch is off.
        tap(activity, R.id.btnLeftCountdown);
        controller.pause().stop();
        assertTrue(lock.isHeld());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(lock.isHeld());
        assertFalse(TestDevice.torch());

        // Returning relights the torch.
        controller.restart().resume();
        TestDevice.idle(100);
        assertTrue(TestDevice.torch());

        // With the light off, stopping takes no lock, yet the next return relights the torch.
        tap(activity, R.id.switch_button);
        controller.pause().stop();
        assertFalse(lock.isHeld());
        controller.restart().resume();
        TestDevice.idle(100);
        assertTrue(TestDevice.torch());
        assertEquals(1, torchCallbacksOf(MainActivity.class)); // each return replaced the last one

        // Back turns the torch off and finishes the activity.
        activity.onBackPressed();
        assertFalse(TestDevice.torch());
        assertTrue(activity.isFinishing());
    }
}
