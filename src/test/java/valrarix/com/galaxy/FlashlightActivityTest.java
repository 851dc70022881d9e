/*
 * Drives FlashlightActivity through Robolectric and checks what it does to the view tree, the
 * torch state reported by TestDevice, the stored preferences, the intents it starts and the
 * dialogs it opens. Each test builds the screen with start(), which first tears down any earlier
 * controller, so a test can relaunch and see what the last launch stored. The @Before method
 * prepares the device and zeroes the static countdownSeconds. The @After method cancels the
 * countdown, stops the torch controller and resets the billing and AsyncTask overrides, so none of
 * them reach into the next test. Small helpers read drawables, texts, visibilities and the popup's
 * listener, which keeps the assertions short.
 */
package valrarix.com.galaxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.SurfaceView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/**
 * Issue 9: the legacy main screen FlashlightActivity, started by an explicit intent on a device
 * with a flash, in a non-EEA locale unless a test holds the EEA check's AsyncTask.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {
    /**
     * Preference key under which the consent choice is stored by its ConsentStatus name. The tests
     * compare it with PERSONAL_CONSENT, NON_PERSONAL_CONSENT_ONLY and NOT_EEA.
     */
    private static final String CONSENT = "KEY_CONSENT_FOR_PERSONALIZED_ADS";
    /**
     * Kept across start() calls within one test, so the previous activity can be taken down before
     * the next one is built.
     */
    private ActivityController<FlashlightActivity> controller;
    /**
     * Activity of the latest start(). stopWhatRuns reads it, so every test must call start() at
     * least once.
     */
    private FlashlightActivity activity;

    @Before
    public void device() {
        TestDevice.startProcess();
        TestDevice.withFlash();
        // The field is static, so it is reset here and each test begins with no timer chosen.
        FlashlightActivity.countdownSeconds = 0;
    }

    @After
    public void stopWhatRuns() {
        // countdownTimer is null when no timer ran. Cancelling it and marking the torch controller
        // stopped keeps their callbacks from switching the torch after the test ends.
        if (activity.countdownTimer != null) {
            activity.countdownTimer.cancel();
        }
        activity.torchController.stopped = true;
        // Empties the purchases set by the premium test, so the next test starts unpaid.
        BillingClient.setPurchasesForTesting(Collections.emptyList());
        // Clears the executor override set by the EEA test.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private void start() {
        if (controller != null) {
            // A relaunch first takes the old activity through pause, stop and destroy, so only one
            // live screen exists at a time.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(FlashlightActivity.class,
                new Intent(TestDevice.app(), FlashlightActivity.class)).setup();
        activity = controller.get();
        // Lets the launch's posted and background work settle before the test looks at the screen.
        TestDevice.idle(500);
        idleFor(100); // the ads init posts the ad setup 50 ms later
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * time.
     */
    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int image(int id) {
        // Returns the resource id the drawable was created from, as recorded by Robolectric, so it
        // can be compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static boolean torchBecomes(boolean on) {
        // Gives the torch up to 300 rounds of TestDevice.idle(10) to reach the wanted state, then
        // returns whether it got there. A false result means the light never changed within those
        // rounds.
        for (int i = 0; i < 300 && TestDevice.torch() != on; i++) {
            TestDevice.idle(10);
        }
        return TestDevice.torch() == on;
    }

    private void menuClick(PopupMenu popup, int itemId) {
        // Calls the popup's item listener directly with the item found by id, as a tap on that
        // item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private SharedPreferences prefs() {
        // The app's preferences file, opened with mode 0 (private).
        return activity.getSharedPreferences("GALAXY_FLASHLIGHT", 0);
    }

    private LinearLayout adHolder() {
        return activity.findViewById(R.id.ad_holder);
    }

    private Intent started() {
        // Each call removes and returns the next intent the activity started, so two calls in a
        // row see two different starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithLayoutMainAndTheLightOn() {
        start();
        // types[t] pairs with row ids[t]: every id in a row must resolve to a view of that row's
        // class, so a layout that changes a widget's type fails here.
        Class<?>[] types = {ImageView.class, TextView.class, LinearLayout.class, SurfaceView.class, View.class};
        int[][] ids = {{R.id.menu_button, R.id.on_off_holder2, R.id.strobe_switch, R.id.strobe_icon,
                R.id.timer_background, R.id.icon_timer, R.id.screen_light_button}, {R.id.tv_strobe_mode, R.id.tv_timer},
                {R.id.ad_holder}, {R.id.surfaceView}, {R.id.morse_holder, R.id.linearLayout, R.id.morse_icon, R.id.bg}};
        for (int t = 0; t < types.length; t++) {
            for (int id : ids[t]) {
                assertTrue(types[t].isInstance(activity.findViewById(id)));
            }
        }
        // The screen opens lit, with the on image and the green background.
        assertTrue(TestDevice.torch());
        assertEquals(R.drawable.flashlight_button_on, image(R.id.on_off_holder2));
        assertEquals(R.drawable.background_green, background(R.id.bg));
    }

    @Test
    public void switchStrobeAndTimerDriveTheLight() {
        start();
        // One tap switches the light off, which brings the off image and the red background.
        click(R.id.on_off_holder2);
        assertFalse(TestDevice.torch());
        assertEquals(R.drawable.flashlight_button_off, image(R.id.on_off_holder2));
        assertEquals(R.drawable.background_red, background(R.id.bg));
        click(R.id.on_off_holder2);
        assertTrue(TestDevice.torch());

        // The first strobe tap shows level 1 in place of the strobe icon and starts blinking,
        // which is seen as one off followed by one on.
        click(R.id.strobe_switch);
        assertEquals("1", text(R.id.tv_strobe_mode));
        assertEquals(View.GONE, visibility(R.id.strobe_icon));
        assertEquals(R.drawable.enabled_option_background, image(R.id.strobe_switch));
        assertTrue(torchBecomes(false));
        assertTrue(torchBecomes(true));
        click(R.id.strobe_switch);
        assertEquals("2", text(R.id.tv_strobe_mode));
        // The third tap reaches level 3, whose lit half lasts 160 ms.
        click(R.id.strobe_switch);
        assertEquals(160, activity.torchController.onDuration);
        assertTrue(torchBecomes(false));
        click(R.id.strobe_switch); // back to steady during a dark half: the light comes on again
        assertEquals(View.GONE, visibility(R.id.tv_strobe_mode));
        assertEquals(R.drawable.disabled_option_background, image(R.id.strobe_switch));
        // Allows 400 ms for any strobe step still pending to finish before checking that the
        // steady light is back.
        TestDevice.idle(400);
        assertTrue(TestDevice.torch());

        // With the light off, timer taps cycle 10 s up to 3 m, then 00s for no timer, then begin
        // again at 10 s.
        click(R.id.on_off_holder2);
        for (String label : new String[] {"10 s", "20 s", "40 s", "1 m", "2 m", "3 m", "00s", "10 s"}) {
            click(R.id.timer_background);
            assertEquals(label, text(R.id.tv_timer));
        }
        // Once a timer is chosen, its text takes the place of the timer icon.
        assertEquals(View.GONE, visibility(R.id.icon_timer));
        click(R.id.on_off_holder2); // the timer chosen while off starts counting now
        // Gives the first one-second tick from 10 s up to 300 idle rounds.
        for (int i = 0; i < 300 && text(R.id.tv_timer).equals("10 s"); i++) {
            TestDevice.idle(10);
        }
        assertEquals("9 s", text(R.id.tv_timer));
        // Ten more seconds on the main clock run the countdown out: the torch goes off and the
        // timer icon comes back.
        idleFor(10_000);
        assertFalse(TestDevice.torch());
        assertEquals(View.VISIBLE, visibility(R.id.icon_timer));
        // countdownActive is polled rather than read once, so the end of the countdown gets up to
        // 300 idle rounds.
        for (int i = 0; i < 300 && activity.countdownActive; i++) {
            TestDevice.idle(10);
        }
        assertFalse(activity.countdownActive);
    }

    @Test
    public void timerTapsWhileLitAddMinutesAndReplaceThePendingSwitchOff() {
        start();
        // Seven taps while lit give 10 s, 20 s, 40 s, 1 m, 2 m, 3 m, and then the seventh adds a
        // minute.
        for (int i = 0; i < 7; i++) {
            click(R.id.timer_background);
        }
        assertEquals("4 m", text(R.id.tv_timer)); // lit, 3 m goes on to 4 m instead of back to 0
        // 4 m is 240 s. At 235 s the light is still on, and 10 s more takes the clock past the
        // end.
        idleFor(235_000);
        assertTrue(TestDevice.torch());
        idleFor(10_000);
        assertFalse(TestDevice.torch());
    }

    @Test
    public void popupTogglesStoredAdvancedModeAndOpensThePolicy() {
        start();
        // Advanced mode starts off, so its row is hidden.
        assertEquals(View.INVISIBLE, visibility(R.id.linearLayout));
        click(R.id.menu_button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Outside the EEA the menu has no GDPR item.
        assertNull(popup.getMenu().findItem(R.id.gdpr));
        menuClick(popup, R.id.advanced);
        // Choosing Advanced stores true at once.
        assertTrue(prefs().getBoolean("KEY_IS_ADVANCED", false));

        // The relaunch reads the stored flag: both rows show and the Advanced item is checked.
        start();
        assertEquals(View.VISIBLE, visibility(R.id.linearLayout));
        assertEquals(View.VISIBLE, visibility(R.id.morse_holder));
        click(R.id.menu_button);
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.advanced).isChecked());
        // Toggling again hides both rows and stores false.
        menuClick(popup, R.id.advanced);
        assertEquals(View.INVISIBLE, visibility(R.id.linearLayout));
        assertEquals(View.INVISIBLE, visibility(R.id.morse_holder));
        assertFalse(prefs().getBoolean("KEY_IS_ADVANCED", true));

        // While no activity resolves the policy address, a toast is shown in place of an intent.
        menuClick(popup, R.id.privacy_policy);
        assertEquals("Can't find browser. Open policy from Market", ShadowToast.getTextOfLatestToast());
        Uri policy = Uri.parse("http://privacy-policy.example/policy.html");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for VIEW on the policy address, so the second try resolves and
        // starts that intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, policy), browser);
        menuClick(popup, R.id.privacy_policy);
        assertEquals(policy, started().getData());
    }

    @Test
    public void morseAndScreenLightOpenTheirScreens() {
        start();
        click(R.id.morse_icon);
        assertEquals(MorseSignalActivity.class.getName(), started().getComponent().getClassName());
        controller.pause().stop().restart().resume();
        // Coming back from the Morse screen leaves the torch off.
        assertFalse(TestDevice.torch());
        click(R.id.screen_light_button);
        assertEquals(ScreenLightActivity.class.getName(), started().getComponent().getClassName());
        controller.pause().stop().restart().resume();
        controller.pause().stop().restart().resume(); // back from the background: the light comes on
        assertTrue(TestDevice.torch());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void eeaLocaleAsksForConsentAndTheMenuUpdatesIt() {
        // Run in a German locale.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // holds the EEA request: it never runs
        start();
        Dialog consent = ShadowDialog.getLatestDialog();
        // The consent dialog shows at launch.
        assertTrue(consent.isShowing());
        assertTrue(((TextView) consent.findViewById(R.id.tvText2)).getText().toString().contains("identifiers on your device"));
        // Ads wait for a choice, so no interstitial manager exists before one is made.
        assertNull(activity.interstitialManager);
        // Agreeing to personalised ads stores PERSONAL_CONSENT with a positive consent time, puts
        // an AdView in the holder and creates the interstitial manager.
        consent.findViewById(R.id.btnAgreenPersonalized).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("PERSONAL_CONSENT", prefs().getString(CONSENT, null));
        assertTrue(prefs().getLong("DATE_OF_CONSENT", 0) > 0);
        assertTrue(adHolder().getChildAt(0) instanceof AdView);
        assertNotNull(activity.interstitialManager);

        click(R.id.menu_button);
        // In the EEA the menu offers GDPR. Choosing it first asks for confirmation, and the
        // positive button opens a fresh consent dialog.
        menuClick(ShadowPopupMenu.getLatestPopupMenu(), R.id.gdpr);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update GDPR Consent?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(consent, again);
        // The non-personalised choice overwrites the stored status.
        again.findViewById(R.id.btAgreeNonPersonalised1).performClick();
        assertEquals("NON_PERSONAL_CONSENT_ONLY", prefs().getString(CONSENT, null));
    }

    @Test
    public void adsShowUntilAPurchaseMakesTheUserPremium() {
        // This purchase does not make the user premium, so ads still load, and the status outside
        // the EEA is stored as NOT_EEA.
        BillingClient.setPurchasesForTesting(Collections.singletonList(new Purchase(2)));
        start();
        assertEquals("NOT_EEA", prefs().getString(CONSENT, null));
        assertEquals(View.VISIBLE, visibility(R.id.ad_holder));
        assertTrue(adHolder().getChildAt(0) instanceof AdView);
        assertTrue(activity.interstitialManager.isAdReady());
        // Switching the light off and then letting 1300 ms pass uses up the ready interstitial.
        click(R.id.on_off_holder2);
        idleFor(1300);
        assertFalse(activity.interstitialManager.isAdReady());
        assertFalse(prefs().getBoolean("KEY_IS_PREMIUM", false));

        // A PURCHASED purchase stores KEY_IS_PREMIUM and hides the ad holder on that same launch.
        BillingClient.setPurchasesForTesting(Collections.singletonList(new Purchase(Purchase.PurchaseState.PURCHASED)));
        start();
        assertTrue(prefs().getBoolean("KEY_IS_PREMIUM", false));
        assertEquals(View.GONE, visibility(R.id.ad_holder));

        // On a later launch premiumUser is set, no ad view is added and no interstitial manager is
        // made.
        start();
        assertTrue(activity.premiumUser);
        assertEquals(View.GONE, visibility(R.id.ad_holder));
        assertEquals(0, adHolder().getChildCount());
        assertNull(activity.interstitialManager);
    }

    @Test
    public void rateDialogOnTheFourthLaunchOnceWithoutAnInterstitial() {
        // On launches one to three, switching the light off opens no rate dialog.
        for (int launch = 1; launch <= 3; launch++) {
            start();
            click(R.id.on_off_holder2);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // On the fourth launch, switching off opens it.
        start();
        click(R.id.on_off_holder2);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // While the rate dialog shows, the interstitial is held back and stays ready.
        idleFor(1300);
        assertTrue(activity.interstitialManager.isAdReady());
        // Rate closes the dialog and stores RATED_5_STARS.
        rate.findViewById(R.id.btnRate).performClick();
        assertFalse(rate.isShowing());
        assertEquals("RATED_5_STARS", prefs().getString("KEY_RATE2_CHOICE", null));

        // After rating, an on and then an off open no new dialog, the interstitial is used and the
        // rated flag is stored.
        click(R.id.on_off_holder2);
        click(R.id.on_off_holder2);
        idleFor(1300);
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.interstitialManager.isAdReady());
        assertTrue(prefs().getBoolean("KEY_RATE2_IS_RATED", false));
    }
}
