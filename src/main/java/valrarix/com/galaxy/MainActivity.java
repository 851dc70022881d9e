/*
 * Runs a flashlight screen that finds a rear camera with a flash, switches its torch through
 * CameraManager, and hands strobe timing to a FlashController thread. The on/off button, the mode
 * button, the timer button and the lifecycle callbacks all read and write the same fields, chiefly
 * flashOff, torchOn, lightMode and timerSeconds. onCreate wires the views and lights the torch.
 * The first window focus then runs launch counting, premium lookup, remote config, billing and
 * consent on a background thread, and consent is what starts ads. When the activity stops, the
 * torch either keeps running under a timed wake lock or is released if the light is off.
 */
package valrarix.com.galaxy;

import static valrarix.com.galaxy.PrefsHelper.getPrefBoolean;
import static valrarix.com.galaxy.PrefsHelper.getPrefInt;
import static valrarix.com.galaxy.PrefsHelper.setPrefBoolean;
import static valrarix.com.galaxy.PrefsHelper.setPrefInt;
import static valrarix.com.galaxy.PrefsHelper.setPrefLong;
import static valrarix.com.galaxy.PrefsHelper.setPrefString;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.vungle.ads.VunglePrivacySettings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends ComponentActivity implements androidx.lifecycle.LifecycleOwner {

    /**
     * Name of the preference file that every PrefsHelper call in this class reads or writes.
     */
    private static final String PREFS_NAME = "GALAXY_FLASHLIGHT";

    /**
     * Countdown length in seconds. It is static, so the value outlives an instance. The timer
     * button steps it, CountdownTask decrements it once a second, and turnLightOff zeroes it while
     * a countdown runs.
     */
    public static int timerSeconds;

    AdView bannerAdView;
    /**
     * Set by initFlash when startCamera returned without throwing; onStart relights the torch only
     * while this is true.
     */
    boolean cameraInitialized;
    boolean dialogShown;
    /**
     * True from startTimer until CountdownTask sees zero or the light off. onStop uses it to pick
     * the wake lock length, and onAdLoaded uses it to drop a banner.
     */
    boolean countdownRunning;
    /**
     * Set in onStop when the activity leaves for something other than this app's Morse or
     * screen-light screens, and cleared on resume. While it is true, turnOffLed also closes the
     * capture session.
     */
    boolean stoppedInBackground;
    int viewCount;
    /**
     * Launch number stored by updateCounters. The off tap shows the rate dialog once this exceeds
     * 3.
     */
    int launchCount;
    InterstitialDialogManager interstitialAd;
    FlashController flashController;
    ImageView toggleButton, modeButton, strobeIcon, timerButton, timerIcon;
    TextView strobeLevelText, timerText;
    FirebaseRemoteConfig remoteConfig;
    Timer countdownTimer;
    CountdownTask countdownTask;
    Handler countdownHandler;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    boolean adLoading;
    volatile boolean flashOff;
    /**
     * Kept so that the next onResume, onStop or onDestroy can unregister the same listener object
     * it registered.
     */
    public CameraManager.TorchCallback torchCallback;
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Strobe step from 0 to 7: 0 is a steady light, and 1 to 7 pick increasingly short durations.
     */
    int modeIndex = 0;
    private boolean advancedMode = true;
    /**
     * Millisecond durations copied into the FlashController by startStrobe, the on/off button and
     * applyStrobeTiming; the defaults equal step 1.
     */
    int onDuration = 600;
    int offDuration = 150;
    private FlashMode lightMode = FlashMode.FLASHLIGHT;
    /**
     * Final and set to LED, so turnLightOn and turnLightOff take their LED branch.
     */
    private final FlashOutput lightSource = FlashOutput.LED;
    private boolean bannerLoaded;
    /**
     * Local belief about the torch state. Every setTorchMode call updates it, and torchCallback
     * corrects it when something else switches the chosen camera.
     */
    private boolean torchOn;
    int idleCounter = 0;
    /**
     * Set just before the Morse or screen-light screen starts. onStop then switches the light off,
     * and the next onStart skips relighting once and clears the flag.
     */
    private boolean launchingOther;
    /**
     * True when this launch is due a rate prompt. The off tap withholds the interstitial while it
     * is set, and showRateDialog clears it.
     */
    private boolean rateReminderPending;
    /**
     * Defaults to true, so a failing feature query still lets initFlash try the camera.
     */
    boolean hasFlash = true;
    public boolean premiumUser = false;

    /**
     * getAndSet makes initAds run once even when both consent paths in requestConsent report that
     * ads may be requested.
     */
    private final AtomicBoolean adRequested = new AtomicBoolean(false);
    /**
     * Set at the end of a successful MobileAds completion; onResume builds a banner only after
     * that.
     */
    private volatile boolean adsReady = false;
    /**
     * Static guard against a repeated MobileAds completion callback. onDestroy resets it so that a
     * later instance can finish its own ad setup.
     */
    public static boolean adsInitialized;
    private volatile boolean consentRequested;
    /**
     * Both flags are volatile because the focus executor thread reads and writes them alongside
     * the UI thread.
     */
    private volatile boolean setupDone = false;
    private volatile boolean focusHandled = false;

    private ConsentInformation consentInformation;

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private SurfaceTexture surfaceTexture;
    private CaptureRequest.Builder captureRequestBuilder;
    private String cameraId;

    private BillingClient billingClient;

    /**
     * Connects to Play Billing. Once setup reports OK, it queries in-app purchases, and any
     * purchase in PURCHASED state stores the premium flag, drops the interstitial and hides the
     * banner. It is reached through initialize on the focus executor thread, and a disconnect is
     * not retried.
     */
    private void setupBilling() {
        // The builder requires a purchases listener; results of new purchases are not acted on
        // here.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {

        };

        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases() // если покупки отложенные
                .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // The response listener receives a raw List, so hasCompletedPurchase checks
                    // the type of each element rather than casting the list.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            new PurchasesResponseListener() {

                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {

                                    // Any exception from the check or the UI work is swallowed,
                                    // leaving the stored premium flag as it was.
                                    try {

                                        if (hasCompletedPurchase(purchases)) {

                                            // Posted to the UI thread because the work below
                                            // touches views.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    setPrefBoolean(
                                                            MainActivity.this,
                                                            PREFS_NAME,
                                                            "KEY_IS_PREMIUM",
                                                            true
                                                    );

                                                    // With the reference null, onResume skips reloading
                                                    // an interstitial.
                                                    interstitialAd = null;

                                                    destroyBanner();

                                                    if (findViewById(R.id.adMobView) != null) {
                                                        findViewById(R.id.adMobView)
                                                                .setVisibility(View.GONE);
                                                    }

                                                }
                                            });

                                        }

                                    } catch (Exception ignored) {
                                    }

                                }

                            }
                    );

                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }

        });
    }

    /**
     * Returns true at the first element that is a Purchase in PURCHASED state, and skips pending
     * purchases and non-Purchase items. An empty list gives false. A null list throws from the
     * for-each, which the caller's catch absorbs.
     */
    private static boolean hasCompletedPurchase(List<?> purchases) {
        for (Object item : purchases) {
            if (item instanceof Purchase
                    && ((Purchase) item).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the UI, looks up the flash camera and turns the torch on, then wires the buttons.
     * Ads, billing and remote config wait for the first window focus so that they do not delay the
     * first frame.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d("MainActivityDebug", "onCreate()");

        // Lets content draw behind the system bars; the insets listener below then pushes three
        // views back into view.
        EdgeToEdge.enable(this);

        // Push the banner, morse button and menu clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content).getRootView(),
                (view, insets) -> {

                    // Margins are in pixels. For example, a 48 px navigation bar gives the banner
                    // a bottom margin of 78 px, and a 60 px status bar gives the Morse button and
                    // the menu a top margin of 90 px.
                    Insets systemBars =
                            insets.getInsets(WindowInsetsCompat.Type.systemBars());

                    View adLayout = findViewById(R.id.adMobView);

                    if (adLayout != null) {

                        // The casts match the parents these views have in the layout; moving a
                        // view to another parent type would throw ClassCastException here.
                        ConstraintLayout.LayoutParams params =
                                (ConstraintLayout.LayoutParams) adLayout.getLayoutParams();

                        params.setMargins(
                                0,
                                0,
                                0,
                                systemBars.bottom + 30
                        );

                        adLayout.setLayoutParams(params);

                    }

                    View lyMorse = findViewById(R.id.lyMorse);

                    if (lyMorse != null) {

                        FrameLayout.LayoutParams params =
                                (FrameLayout.LayoutParams) lyMorse.getLayoutParams();

                        params.setMargins(
                                0,
                                systemBars.top + 30,
                                0,
                                0
                        );

                        lyMorse.setLayoutParams(params);

                    }

                    View menu = findViewById(R.id.menu);

                    if (menu != null) {

                        ConstraintLayout.LayoutParams params =
                                (ConstraintLayout.LayoutParams) menu.getLayoutParams();

                        params.setMargins(
                                0,
                                systemBars.top + 30,
                                0,
                                0
                        );

                        menu.setLayoutParams(params);

                    }

                    // Consuming the insets stops them from reaching child views, so these margins
                    // are the only inset handling.
                    return WindowInsetsCompat.CONSUMED;

                }
        );

        ImageView menuBtn = findViewById(R.id.menu);
        toggleButton = findViewById(R.id.switch_button);
        modeButton = findViewById(R.id.mode_button);
        strobeIcon = findViewById(R.id.strobe_icon);
        strobeLevelText = findViewById(R.id.strobe_level_text);
        timerButton = findViewById(R.id.btnLeftCountdown);
        timerIcon = findViewById(R.id.imgTimer);
        timerText = findViewById(R.id.txtTimer);

        menuBtn.setOnClickListener(v -> {
            showPopup(v);
        });

        setupScreenButton();
        setupTimerButton();

        // If the feature query throws, hasFlash keeps its default of true.
        try {
            hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception ignored) {
        }

        // initFlash calls startCamera, which switches the torch on at launch.
        if (hasFlash) {
            initFlash();
        }

        setupButtons();
        // This is the same background that turnLightOn sets, matching the torch that was just
        // switched on.
        findViewById(R.id.colorFrame).setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_flash_off));

        rateReminderPending = false;

        // This launch is counted later, in initialize, so the stored count is one behind here.
        if (!getPrefBoolean(this, PREFS_NAME, "KEY_RATE2_IS_RATED", false)) {
            // For example, a stored count of 3 gives 4, which is greater than 3, so the fourth
            // launch is the first to set the reminder, unless the rating was already recorded.
            if (getPrefInt(this, PREFS_NAME, "KEY_LAUNCH_COUNTER", 0) + 1 > 3) {
                rateReminderPending = true;
            }
        }

    }

    /**
     * Tears down the banner, resets the ad flags and both countdown mechanisms, then switches the
     * torch off and drops the torch listener.
     */
    @Override
    protected void onDestroy() {
        Log.d("MainActivityDebug", "OnDestroy");
        super.onDestroy();
        idleCounter = 0;

        try {
            destroyBanner();
        } catch (Exception ignored) {
        }

        bannerLoaded = false;
        focusHandled = false;

        adRequested.set(false);
        adLoading = false;

        // Resetting the static guard lets the next instance's MobileAds completion callback run
        // its setup instead of returning early.
        adsInitialized = false;

        // A countdown of this instance must not tick on, or switch off, after it is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }

        try {

            if (cameraManager != null && cameraId != null && !cameraId.isEmpty()) {

                try {

                    if (torchOn) {
                        cameraManager.setTorchMode(cameraId, false);
                        torchOn = false;
                    }

                    cameraManager.unregisterTorchCallback(torchCallback);
                    cameraManager = null;

                } catch (Exception e) {
                    Log.e("MainActivityDebug", "Exception " + e.getMessage());
                }

            }

        } catch (Exception unused) {

            Log.d("MainActivityDebug", "Error at onDestroy()");

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivityDebug", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivityDebug", "OnResume");

        // The activity is visible again, so turnOffLed stops closing the capture session.
        stoppedInBackground = false;

        // Releases the wake lock that onStop took for a light left on, because the activity is in
        // the foreground again.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // onStop and onDestroy null cameraManager when they release the torch; findFlashCamera
        // fetches the service again.
        if (cameraManager == null) {
            findFlashCamera();
        }

        // A callback still registered from the last resume is replaced, not added to.
        if (torchCallback != null) {
            cameraManager.unregisterTorchCallback(torchCallback);
        }
        // A new listener is created on each resume. It only updates torchOn for the camera this
        // activity chose.
        torchCallback = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
                // Follows the torch when the strobe thread switches it, so torchOn stays true to it.
                if (cameraId.equals(MainActivity.this.cameraId)) {
                    torchOn = enabled;
                }
            }
        };
        // A null handler makes the callback run on the calling thread's looper, which is the main
        // thread here.
        cameraManager.registerTorchCallback(torchCallback, null);

        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        // Reloads the interstitial when its manager reports that it can make a request.
        if ((interstitialAd != null) && (interstitialAd.isAdRequestable())) {
            Log.d("MainActivityDebug", "MyApp :: Load ads from onResume()");
            interstitialAd.loadAd();
        }

        // Rebuilds the banner only when none exists, MobileAds setup has finished and no load is
        // in flight.
        if ((bannerAdView == null) && adsReady && !adLoading) {
            loadBanner();
        }

    }

    /**
     * When the camera initialized and the light is off, returning to the foreground switches the
     * light on. The exception is the first start after the Morse or screen-light screen opened,
     * which only clears launchingOther.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivityDebug", "OnStart");

        if (cameraInitialized) {
            if (flashOff) {
                if (!launchingOther) {
                    Log.d("MainActivityDebug", "Turn on LED onStart()");
                    turnLightOn();
                } else {
                    launchingOther = false;
                }
            }
        }
    }

    /**
     * Builds a banner, then creates and loads a new interstitial manager when none exists or the
     * current one reports that it can request.
     */
    private void showInterstitial() {

        // Small-screen devices skip both the banner and the interstitial.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return;
        }

        loadBanner();

        if ((interstitialAd == null) || interstitialAd.isAdRequestable()) {
            Log.d("MainActivityDebug", "Interstitial needs to be initialized and loaded");
            interstitialAd = new InterstitialDialogManager(this, () -> {
            });
            interstitialAd.loadAd();
        } else {
            Log.d("MainActivityDebug", "Interstitial is already initialized or loaded");
        }

    }

    /**
     * Starts the ad stack once consent allows it. It posts to the main looper, sets adapter
     * privacy flags, initializes MobileAds, and in the completion callback configures requests,
     * loads the interstitial and the app-open ad, then sets adsReady.
     */
    private void initAds() {

        // A system setting named firebase.test.lab with the value "true" marks the user as
        // premium, so no ads start on that device.
        if ("true".equals(Settings.System.getString(getContentResolver(), "firebase.test.lab"))) {
            premiumUser = true;
        }

        if (premiumUser) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {

            try {
                // Set before MobileAds.initialize so the adapter sees the flags. A Throwable,
                // including a missing class, is logged to Crashlytics and does not stop
                // initialization.
                VunglePrivacySettings.setCCPAStatus(true);
                VunglePrivacySettings.setGDPRStatus(true, "v1.0.0");
            } catch (Throwable e) {
                Log.e("MainActivityDebug", "VunglePrivacySettings error: " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    // Drops a second completion in the same process until onDestroy resets the
                    // static flag.
                    if (adsInitialized) {
                        return;
                    }

                    adsInitialized = true;

                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

                    for (String key : statusMap.keySet()) {

                        // A null status logs a null description and a latency of -1.
                        AdapterStatus status = statusMap.get(key);

                        Log.d("MyApp",
                                String.format(
                                        "Adapter name: %s, Description: %s, Latency: %d",
                                        key,
                                        status != null ? status.getDescription() : null,
                                        status != null ? status.getLatency() : -1
                                )
                        );

                    }

                    try {

                        RequestConfiguration requestConfiguration =
                                new RequestConfiguration.Builder()
                                        .setTestDeviceIds(
                                                Arrays.asList(
                                                        "AE14C6A936AF76946BF9A07D186851AA",
                                                        "F928F194A8CA092E79A39F9B7351F3C0",
                                                        "2D2ACAE7616660EAAC426B59DFFADDC9",
                                                        "3BE226A1975BC83F649BC1955EB9F53B"
                                                )
                                        )
                                        .build();

                        // setRequestConfiguration replaces the process-wide configuration, so the
                        // list that loadBanner sets on each banner load overrides this one.
                        MobileAds.setRequestConfiguration(requestConfiguration);
                        MobileAds.setAppMuted(true);

                        showInterstitial();
                        ((FlashlightApplication) getApplication()).loadAppOpenAd();

                        // Reached only when nothing above threw; otherwise adsReady stays false
                        // and onResume never builds a banner.
                        adsReady = true;

                    } catch (Exception e) {
                        Log.d("MainActivityDebug", "MobileAds :: Error");
                        Log.e("MainActivityDebug", "MobileAds :: Error: " + e.getMessage());
                    }

                }
            });

        });

    }

    /**
     * Marks the timer active, starts the once-a-second display countdown, and schedules a
     * switch-off after timerSeconds seconds. For example, 40 seconds schedules the switch-off at
     * 40000 ms. The display timer and this Handler run separately.
     */
    private void startCountdown() {

        if (!countdownRunning) {
            Log.d("MainActivityDebug", "Countdown started");
        }

        setTimerIcon(true);
        startTimer();

        // Removes any previously scheduled switch-off, so repeated timer taps leave a single
        // pending one.
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }

        Runnable countdownTask = new Runnable() {
            @Override
            public void run() {

                // turnLightOff sets flashOff, so applyFlash receives false and the strobe
                // controller is asked to stop.
                if (lightMode == FlashMode.FLASHLIGHT) {

                    turnLightOff();

                    if (flashController != null) {
                        flashController.applyFlash(!flashOff, torchOn);
                    }

                } else {

                    turnLightOff();
                    flashController.applyFlash(!flashOff, torchOn);

                }

            }
        };

        // new Handler() binds to the calling thread's looper; the callers are UI click handlers,
        // so the switch-off runs on the main thread.
        countdownHandler = new Handler();
        countdownHandler.postDelayed(countdownTask, timerSeconds * 1000L);

    }

    /**
     * Does nothing while the light is off. Otherwise it relights the LED, points the controller at
     * the current capture session and request builder, resets its stop flag and timing, and runs
     * it on a fresh thread. Each call starts another thread.
     */
    private void startStrobe() {

        if (!flashOff) {

            turnLightOn();

            if (flashController == null) {

                flashController = FlashController.create(true, lightSource, this);
                flashController.setRequestBuilder(captureRequestBuilder);
                flashController.setCaptureSession(captureSession);

            } else {

                flashController.setCaptureSession(captureSession);
                flashController.setRequestBuilder(captureRequestBuilder);

            }

            // Cleared before the thread starts, so the new run loop does not exit immediately.
            flashController.stopped = false;
            flashController.offDuration = onDuration;
            flashController.onDuration = offDuration;

            flashController.setTorchState(torchOn);

            new Thread(flashController).start();

        }

    }

    /**
     * Closes the session, the texture and the device in that order. A null member throws a
     * NullPointerException, which both callers catch.
     */
    private void releaseCamera() {

        captureSession.close();
        surfaceTexture.release();
        cameraDevice.close();

        cameraDevice = null;
        captureSession = null;

        Log.d("MainActivityDebug", "Flash turned off finished");

    }

    /**
     * Returns at once without both a device and a session. Otherwise it aborts queued captures,
     * sends one request with FLASH_MODE_OFF, then releases the camera on a single-thread executor.
     */
    private void closeCaptureSession() {

        if (cameraDevice == null || captureSession == null) {
            return;
        }

        try {

            try {
                captureSession.abortCaptures();
            } catch (Exception e) {
                Log.e("MainActivityDebug", "close(): Failed to abort captures");
            }

            // The off request goes out even if abortCaptures failed; a failure here is logged and
            // release still follows.
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            captureSession.capture(captureRequestBuilder.build(), null, null);

            Log.d("MainActivityDebug", "close(): turning flash off");

        } catch (Throwable ignored) {
            Log.d("MainActivityDebug", "close(): Failed to turn flash off");
        }

        // shutdown lets the submitted release finish and then ends the thread. If submission
        // itself throws, the release runs inline instead.
        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.execute(() -> {

                try {
                    releaseCamera();
                } catch (Throwable e) {
                    Log.e("MainActivityDebug", "Exception " + e.getMessage());
                }

            });
            executor.shutdown();

        } catch (Exception ignored) {

            try {
                releaseCamera();
            } catch (Throwable e) {
                Log.e("MainActivityDebug", "Exception " + e.getMessage());
            }

        }

    }

    /**
     * Opening another screen of this app turns the light off. Leaving the app keeps a lit torch
     * alive under a wake lock, and an unlit torch is released along with its listener.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivityDebug", "onStop()");

        // The light is switched off and the strobe is asked to stop before the Morse or
        // screen-light screen takes over.
        if (launchingOther) {

            if (!flashOff) {
                turnLightOff();
            }

            if (flashController != null) {
                flashController.applyFlash(!flashOff, torchOn);
            }

        } else {

            // Marks that the activity went to the background, which makes turnOffLed also close
            // the capture session.
            stoppedInBackground = true;
            dialogShown = false;
            idleCounter = 0;

            if (!flashOff) {

                // The wake lock is created once and then reused; onResume releases it.
                if (wakeLock == null) {

                    powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            "flashlight.app:wakelocktag"
                    );

                }

                // The timeout covers the countdown plus 20 s. For example, 60 s gives 80000 ms,
                // and with no countdown the limit is 600000 ms (10 minutes). The lock releases
                // itself at the timeout.
                if (countdownRunning) {
                    wakeLock.acquire(timerSeconds * 1000L + 20000L);
                } else {
                    wakeLock.acquire(10 * 60 * 1000L);
                }

            }

            // With the light off, the torch is forced off and the listener removed. cameraManager
            // is nulled so that onResume looks the camera up again.
            if (flashOff) {

                Log.d("MainActivityDebug", "Flash is off now in onStop()");

                if (cameraManager != null && cameraId != null && !cameraId.isEmpty()) {

                    try {

                        if (torchOn) {
                            cameraManager.setTorchMode(cameraId, false);
                            torchOn = false;
                        }

                        cameraManager.unregisterTorchCallback(torchCallback);
                        cameraManager = null;

                    } catch (Exception e) {
                        Log.e("MainActivityDebug", "Exception " + e.getMessage());
                    }

                }

            }

        }

    }


    /**
     * Shows the off state, clears the timer display and, when a countdown is running, zeroes
     * timerSeconds so the next timer tap starts from 10 again. It then switches off the selected
     * output, which sets flashOff.
     */
    private void turnLightOff() {

        toggleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_off));
        findViewById(R.id.colorFrame).setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_flash_on));

        updateTimerDisplay(0);
        setTimerIcon(false);

        if (countdownRunning) {
            updateTimerDisplay(0);
            timerSeconds = 0;
        }

        if (lightSource == FlashOutput.LED) {

            turnOffLed();

        } else if (lightSource == FlashOutput.SCREEN) {

            turnOffScreen();

        } else {

            turnOffLed();
            turnOffScreen();

        }

    }

    /**
     * Shows the on state and switches on the selected output. For the LED, the torch call is
     * posted to the main looper, so it runs after this method returns.
     */
    private void turnLightOn() {

        toggleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_on));
        findViewById(R.id.colorFrame).setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_flash_off));

        if (lightSource == FlashOutput.LED) {

            turnOnLed();

        } else if (lightSource == FlashOutput.SCREEN) {

            turnOnScreen();

        } else {

            turnOnLed();
            turnOnScreen();

        }

    }

    /**
     * Stops the strobe, shows the off state and sets flashOff before the default back handling.
     * The onStop that follows then takes the branch that releases the torch.
     */
    @Override
    public void onBackPressed() {
        Log.d("MainActivityDebug", "OnBackPressed");

        if (flashController != null) {
            flashController.applyFlash(false, torchOn);
        }

        toggleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_off));
        findViewById(R.id.colorFrame).setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_flash_on));
        flashOff = true;

        super.onBackPressed();
    }

    /**
     * The first focus runs deferred setup once on a new single-thread executor. focusHandled
     * filters repeat focus events of this instance, and setupDone guards the task itself.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && !focusHandled) {

            focusHandled = true;

            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    if (setupDone) return;
                    setupDone = true;

                    try {
                        // Waits half a second before setup starts. An interrupt is rethrown as a
                        // RuntimeException on the executor thread.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    initialize();
                    loadPremiumStatus();

                    // premiumUser has just been read from preferences. A premium user never
                    // requests consent, so ads are never initialized for them.
                    if (!premiumUser && !consentRequested) {
                        consentRequested = true;
                        requestConsent();
                    }

                }
            });

        }

    }

    /**
     * Wires the Morse link, the on/off toggle and the strobe mode button. The toggle and mode
     * handlers share lightMode, modeIndex, the durations and flashController.
     */
    private void setupButtons() {

        if (findViewById(R.id.lyMorse) != null) {
            findViewById(R.id.lyMorse).setOnClickListener(v -> {

                logEvent("open_morse", "simple", "simple");

                Intent intent = new Intent(this, MorseSignalActivity.class);

                // Set before startActivity so that the onStop it triggers sees it.
                launchingOther = true;

                startActivity(intent);

            });
        }

        // Turning on starts either a steady light or a new strobe thread, followed by any
        // countdown. Turning off cancels the scheduled switch-off, may show the rate dialog, stops
        // the light and may show an interstitial.
        toggleButton.setOnClickListener(v -> {

            Log.d("MainActivityDebug", "Off clicked");

            if (flashOff) {

                if (lightMode == FlashMode.FLASHLIGHT) {

                    turnLightOn();

                    // In steady mode the controller only gets its on flag set; no thread is
                    // started.
                    if (flashController != null) {
                        flashController.flashOn = true;
                    }

                } else {

                    turnLightOn();

                    if (flashController == null) {

                        flashController = FlashController.create(true, lightSource, this);
                        flashController.setRequestBuilder(captureRequestBuilder);
                        flashController.setCaptureSession(captureSession);

                    } else {

                        flashController.setRequestBuilder(captureRequestBuilder);
                        flashController.setCaptureSession(captureSession);
                        flashController.setOutput(lightSource);

                    }

                    flashController.stopped = false;
                    flashController.offDuration = onDuration;
                    flashController.onDuration = offDuration;

                    new Thread(flashController).start();

                }

                // A value chosen while the light was off starts counting when the light comes on.
                // For example, a value of 20 switches the light off after 20 s.
                if (timerSeconds > 0) {
                    startCountdown();
                }

            } else {

                // Cancels a pending timed switch-off, because the user turned the light off by
                // hand.
                if (countdownHandler != null) {
                    countdownHandler.removeCallbacksAndMessages(null);
                }

                // Read before showRateDialog clears it.
                boolean ratePending = rateReminderPending;

                if (!getPrefBoolean(this, PREFS_NAME,
                        "KEY_RATE2_IS_RATED", false)) {

                    // The rated flag is stored before the dialog shows, so the prompt appears once
                    // whichever button is pressed. With the counter, this first happens on the
                    // fourth launch.
                    if (launchCount > 3) {

                        setPrefBoolean(this, PREFS_NAME,
                                "KEY_RATE2_IS_RATED", true);

                        showRateDialog();

                    }

                }

                // The second argument is false here: the torch was just switched off by
                // turnLightOff.
                if (lightMode == FlashMode.FLASHLIGHT) {

                    turnLightOff();

                    if (flashController != null) {
                        flashController.applyFlash(!flashOff, false);
                    }

                    // The interstitial appears only in steady mode, when loaded, and not on a
                    // launch that set the rate reminder.
                    if (interstitialAd != null && interstitialAd.isAdReady() && !ratePending) {
                        interstitialAd.showWithDelay();
                    }

                } else {

                    turnLightOff();

                    if (flashController != null) {
                        flashController.applyFlash(!flashOff, torchOn);
                    }

                }

            }

        });

        // Each tap steps through the strobe speeds and then back to a steady light
        modeButton.setOnClickListener(v -> {

            // Step table as on/off ms: 1 is 600/150, 2 is 350/200, 3 is 160/160, 4 is 100/100, 5
            // is 70/70, 6 is 50/50 and 7 is 30/30, after which the light returns to steady. Only
            // step 1 starts a thread; the later steps change the running controller through
            // applyStrobeTiming.
            if (modeIndex == 0) {

                modeIndex = 1;
                lightMode = FlashMode.STROBE;

                onDuration = 600;
                offDuration = 150;

                modeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_timer_on));

                strobeIcon.setVisibility(View.GONE);
                strobeLevelText.setVisibility(View.VISIBLE);
                strobeLevelText.setText(String.valueOf(modeIndex));

                // startStrobe does nothing while the light is off, so tapping through the steps
                // with the light off only updates the controller's fields.
                startStrobe();

            } else if (modeIndex == 1) {

                modeIndex = 2;
                strobeLevelText.setText(String.valueOf(modeIndex));

                onDuration = 350;
                offDuration = 200;

                applyStrobeTiming();

            } else if (modeIndex == 2) {

                modeIndex = 3;
                strobeLevelText.setText(String.valueOf(modeIndex));

                onDuration = 160;
                offDuration = 160;

                applyStrobeTiming();

            } else if (modeIndex == 3) {

                modeIndex = 4;
                strobeLevelText.setText(String.valueOf(modeIndex));

                onDuration = 100;
                offDuration = 100;

                applyStrobeTiming();

            } else if (modeIndex == 4) {

                modeIndex = 5;
                strobeLevelText.setText(String.valueOf(modeIndex));

                onDuration = 70;
                offDuration = 70;

                applyStrobeTiming();

            } else if (modeIndex == 5) {

                modeIndex = 6;
                strobeLevelText.setText(String.valueOf(modeIndex));

                onDuration = 50;
                offDuration = 50;

                applyStrobeTiming();

            } else if (modeIndex == 6) {

                modeIndex = 7;
                strobeLevelText.setText(String.valueOf(modeIndex));

                onDuration = 30;
                offDuration = 30;

                applyStrobeTiming();

            } else if (modeIndex == 7) {

                // Back to steady: the controller applies the current on/off state, and the LED is
                // relit if the light is on.
                modeIndex = 0;

                strobeLevelText.setText("");

                strobeIcon.setVisibility(View.VISIBLE);
                strobeLevelText.setVisibility(View.GONE);

                modeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_timer_off));

                lightMode = FlashMode.FLASHLIGHT;

                if (flashController == null) {

                    flashController = FlashController.create(true, lightSource, this);
                    flashController.setRequestBuilder(captureRequestBuilder);
                    flashController.setCaptureSession(captureSession);

                }

                flashController.applyFlash(!flashOff, torchOn);

                if (!flashOff) {
                    turnLightOn();
                }

            }

            // Every mode tap destroys the banner.
            destroyBanner();

        });

    }

    /**
     * Copies the current durations into the running controller's fields; it does nothing before a
     * controller exists.
     */
    private void applyStrobeTiming() {

        if (flashController != null) {
            flashController.offDuration = onDuration;
            flashController.onDuration = offDuration;
        }

    }

    /**
     * The settings button opens the screen-light activity, with launchingOther set first so that
     * onStop switches the LED off.
     */
    private void setupScreenButton() {

        findViewById(R.id.btnSettings).setOnClickListener(v -> {

            logEvent("open_screen_light", "simple", "simple");

            Intent intent = new Intent(this, ScreenLightActivity.class);

            launchingOther = true;

            startActivity(intent);

        });

    }

    /**
     * Reads the saved advanced flag, which defaults to false and so replaces the field's initial
     * true, on the focus executor thread. It then shows or hides the advanced layouts on the UI
     * thread and logs which mode the launch used.
     */
    private void applyAdvancedMode() {

        advancedMode = getPrefBoolean(this, PREFS_NAME, "KEY_IS_ADVANCED", false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (advancedMode) {

                    logEvent("launch_advanced", "advanced", "advanced");

                    // lyExtra may be missing from the layout and is checked for null; lyAdvanced
                    // is expected to exist.
                    if (findViewById(R.id.lyExtra) != null) {
                        findViewById(R.id.lyExtra).setVisibility(View.VISIBLE);
                    }

                    findViewById(R.id.lyAdvanced).setVisibility(View.VISIBLE);

                } else {

                    logEvent("launch_simple", "simple", "simple");

                    if (findViewById(R.id.lyExtra) != null) {
                        findViewById(R.id.lyExtra).setVisibility(View.INVISIBLE);
                    }

                    findViewById(R.id.lyAdvanced).setVisibility(View.INVISIBLE);

                }

            }
        });
    }

    /**
     * With the light on, a tap rounds up to the next step and restarts the countdown. With the
     * light off, a tap only picks the next value in the cycle, and the toggle starts counting
     * later.
     */
    private void setupTimerButton() {

        timerButton.setOnClickListener(v -> {

            // Every timer tap destroys the banner.
            destroyBanner();

            // For example, 25 s left becomes 40, 5 becomes 10, and 200 becomes 260; past 179 each
            // tap adds a minute.
            if (!flashOff) {

                // Light is on: round up to the next step and start counting down
                if (timerSeconds == 0) timerSeconds = 10;
                else if (timerSeconds < 9) timerSeconds = 10;
                else if (timerSeconds < 19) timerSeconds = 20;
                else if (timerSeconds < 39) timerSeconds = 40;
                else if (timerSeconds < 59) timerSeconds = 60;
                else if (timerSeconds < 119) timerSeconds = 120;
                else if (timerSeconds < 179) timerSeconds = 180;
                else timerSeconds = timerSeconds + 60;

                startCountdown();

            } else {

                Log.d("MainActivityDebug", "Clicked timer value == " + timerSeconds);

                // Cycle: 0, 10, 20, 40, 60, 120, 180, then back to 0. A value outside the cycle is
                // left as it is.
                if (timerSeconds == 0) timerSeconds = 10;
                else if (timerSeconds == 10) timerSeconds = 20;
                else if (timerSeconds == 20) timerSeconds = 40;
                else if (timerSeconds == 40) timerSeconds = 60;
                else if (timerSeconds == 60) timerSeconds = 120;
                else if (timerSeconds == 120) timerSeconds = 180;
                else if (timerSeconds == 180) timerSeconds = 0;

            }

            updateTimerDisplay(timerSeconds);

        });

    }

    private void setTimerIcon(boolean isActive) {

        if (isActive) {

            timerButton.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.btn_timer_on)
            );

        } else {

            timerButton.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.btn_timer_off)
            );

        }

    }

    /**
     * A value of 0 shows the timer icon and hides the text. Under 60 it shows seconds, for example
     * "45 s". From 60 up it shows whole minutes by integer division, so 150 shows "2 m".
     */
    private void updateTimerDisplay(int totalSeconds) {

        if (totalSeconds == 0) {

            timerText.setText("00s");
            timerButton.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.btn_timer_off)
            );
            timerIcon.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.GONE);

        } else if (totalSeconds < 60) {

            timerText.setText(totalSeconds + " s");
            timerButton.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.btn_timer_on)
            );
            timerIcon.setVisibility(View.GONE);
            timerText.setVisibility(View.VISIBLE);

        } else {

            timerText.setText((totalSeconds / 60) + " m");
            timerButton.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.btn_timer_on)
            );
            timerIcon.setVisibility(View.GONE);
            timerText.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Records when the prompt was shown, then shows a dialog that only its two buttons can close.
     * Each button stores the user's choice under KEY_RATE2_CHOICE, and the rate button also opens
     * this app's store page.
     */
    private void showRateDialog() {

        setPrefLong(this, PREFS_NAME,
                "KEY_RATE2_DATE_SHOWN", System.currentTimeMillis());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.rate_dialog, null);

        alertDialog.setView(view);

        AlertDialog dialog = alertDialog.create();

        // The dialog is cancelled before the store page opens, so it is gone when the user
        // returns.
        view.findViewById(R.id.btnRate).setOnClickListener(clickedView -> {

            dialog.cancel();

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(
                    "https://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName()
            ));

            startActivity(intent);

            setPrefString(this, PREFS_NAME,
                    "KEY_RATE2_CHOICE", "RATED_5_STARS");

        });

        view.findViewById(R.id.btnNoTime).setOnClickListener(clickedView -> {

            dialog.cancel();

            setPrefString(this, PREFS_NAME,
                    "KEY_RATE2_CHOICE", "NO_TIME_FOR_THIS");

        });

        // Clearing rateReminderPending after showing stops later off taps in this instance from
        // holding back the interstitial.
        dialog.show();

        dialogShown = true;
        rateReminderPending = false;

    }

    /**
     * Tries startCamera and records whether it threw. The controller is created either way, so
     * later button handlers find one.
     */
    private void initFlash() {
        if (hasFlash) {
            try {
                startCamera();
                cameraInitialized = true;
            } catch (Throwable th) {
                cameraInitialized = false;
                Log.d("MainActivityDebug", "Exception " + th.getMessage());
            }
        }
        flashController = FlashController.create(true, lightSource, this);
        flashController.setRequestBuilder(captureRequestBuilder);
        flashController.setCaptureSession(captureSession);
        getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Looks up the flash camera, then switches the torch on unless torchOn already says it is on.
     * A failure, such as the camera being busy, is logged and torchOn stays false.
     */
    private void startCamera() {

        Log.d("MainActivityDebug", "Camera start()");

        findFlashCamera();

        try {

            if (!torchOn && (cameraManager != null) && (cameraId != null)) {

                cameraManager.setTorchMode(cameraId, true);
                torchOn = true;

            }

        } catch (Exception e) {
            Log.e("MainActivityDebug", "Exception " + e.getMessage());
        }

    }

    /**
     * Stores the first camera id whose flash is available and whose lens does not face the front,
     * then returns. For example, a rear camera with a flash is chosen, and a front camera with a
     * flash is skipped. With no match, cameraId keeps its previous value.
     */
    private void findFlashCamera() {

        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

        try {

            for (String id : cameraManager.getCameraIdList()) {

                CameraCharacteristics characteristics =
                        cameraManager.getCameraCharacteristics(id);

                // The null checks come first because unboxing a missing characteristic would
                // throw.
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null &&
                        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) &&
                        characteristics.get(CameraCharacteristics.LENS_FACING) != null &&
                        characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {

                    cameraId = id;
                    return;

                }

            }

        } catch (Throwable e) {
            Log.e("MainActivityDebug", "Exception " + e.getMessage());
        }

    }

    /**
     * Loads the stored premium flag; for a premium user, the banner container is hidden on the UI
     * thread.
     */
    private void loadPremiumStatus() {

        premiumUser = getPrefBoolean(this, PREFS_NAME,
                "KEY_IS_PREMIUM", false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (premiumUser) {

                    if (findViewById(R.id.adMobView) != null) {
                        findViewById(R.id.adMobView).setVisibility(View.GONE);
                    }

                }

            }
        });

    }

    /**
     * Destroys the current banner and hides it. The reference is kept, so onResume's null check
     * will not rebuild it; only a load failure clears it, and loadBanner replaces it.
     */
    private void destroyBanner() {

        if (bannerAdView != null) {
            bannerAdView.destroy();
        }

        try {

            if (bannerAdView != null) {

                bannerAdView.destroy();
                bannerAdView.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            Log.e("MainActivityDebug", "AdMob destroy exception");
        }

    }

    /**
     * Fetches the analytics instance lazily and logs one event with a single string parameter; any
     * failure is ignored.
     */
    private void logEvent(String eventName, String paramName, String paramValue) {

        try {

            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }

            Bundle bundle = new Bundle();
            bundle.putString(paramName, paramValue);

            mFirebaseAnalytics.logEvent(eventName, bundle);

        } catch (Exception ignored) {
        }

    }

    /**
     * Refreshes consent information. On success it shows the consent form if one is required, then
     * starts ads when allowed. It also checks right away, so consent stored from an earlier
     * session starts ads without waiting; initAdsOnce keeps the two paths from both running
     * initAds.
     */
    private void requestConsent() {

        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder().build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {

                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {

                        if (formError != null) {
                            Log.w("MainActivityDebug",
                                    String.format(
                                            "%s: %s",
                                            formError.getErrorCode(),
                                            formError.getMessage()
                                    )
                            );
                        }

                        if (consentInformation.canRequestAds()) {
                            initAdsOnce();
                        }

                    });

                },

                requestConsentError -> {

                    Log.w("MainActivityDebug",
                            String.format(
                                    "%s: %s",
                                    requestConsentError.getErrorCode(),
                                    requestConsentError.getMessage()
                            )
                    );

                }
        );

        if (consentInformation.canRequestAds()) {
            initAdsOnce();
        }

    }


    /**
     * Banner size and unit id, overwritten from remote config under the two keys below. Only the
     * emptiness of adSize is checked, in loadBanner.
     */
    private String adSize = "FULL_WIDTH";
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private String adSizeKey = "remote_adaptive_size";
    private String adUnitIdKey = "remote_adaptive_id";

    /**
     * Reads both banner values from remote config; when the config yields no unit id, both fall
     * back to the built-in values.
     */
    private void loadRemoteConfigValues() {

        if (remoteConfig != null) {

            adSize = remoteConfig.getString(adSizeKey);
            adUnitId = remoteConfig.getString(adUnitIdKey);

        }

        if (adUnitId.equals("")) {
            adUnitId = "ca-app-pub-0000000000000000/0000000000";
            adSize = "FULL_WIDTH";
        }

    }

    /**
     * Subtracts the given margin from the screen width in density-independent pixels and asks for
     * an anchored adaptive banner of that width. For example, 1080 px at density 2.75 gives 392
     * dp.
     */
    private AdSize getAdSize(int dp) {

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float widthPixels = outMetrics.widthPixels;

        int adWidth = (int) (widthPixels / density) - dp;

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    /**
     * Puts a new AdView into the adMobView container, replacing its children, sets the test device
     * configuration, attaches a listener and starts a load. bannerLoaded is set once the request
     * is sent, not when it loads.
     */
    private void loadBanner() {

        adLoading = true;

        try {

            if (findViewById(R.id.adMobView) != null) {

                bannerAdView = new AdView(this);

                bannerAdView.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                );

                bannerAdView.setAdSize(getAdSize(0));

                // Falls back to the built-in unit id when the unit id is null or the size string
                // is empty.
                if (adUnitId == null || adSize.isEmpty()) {
                    adUnitId = "ca-app-pub-0000000000000000/0000000000";
                }

                bannerAdView.setAdUnitId(adUnitId);

                ((LinearLayout) findViewById(R.id.adMobView)).removeAllViews();
                ((LinearLayout) findViewById(R.id.adMobView)).addView(bannerAdView);

                List<String> testDeviceIds = Arrays.asList(
                        "AE14C6A936AF76946BF9A07D186851AA",
                        "73AA3AFF5D4D33F7DC4176B4F021CEDD",
                        "DBBF4792E2C0FB37F27B7B5918860B21",
                        "C13CBA8E411297184655DA83B8C1773B",
                        "F928F194A8CA092E79A39F9B7351F3C0",
                        "345BC0939B6908EF2D4319B3D6FEAF26",
                        "345BC0939B6908EF2D4319B3D6FEAF26",
                        "CBB6222933B58E90F4B79553E97EFDA7",
                        "907B3420AC4ECA27A5710106DAD72DCE",
                        "F150E955C0F02C0A5A770F6470589926",
                        "B49A7E9160E3C4414873FB82F9BB50FA"
                );

                RequestConfiguration configuration = new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();

                MobileAds.setRequestConfiguration(configuration);

                AdRequest adRequest = new AdRequest.Builder().build();

                bannerAdView.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d("MainActivityDebug", "Ads Banner Failed To Load : " + loadAdError);
                        // Clearing the reference and adLoading lets the next onResume try another
                        // banner.
                        bannerLoaded = false;
                        adLoading = false;
                        bannerAdView = null;
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.d("ADS", "Smart loaded");

                        // A banner that loads while the light is strobing or a countdown is
                        // running is destroyed. adLoading stays true in that case, so onResume
                        // does not rebuild it.
                        if ((lightSource != FlashOutput.LED) || (lightMode != FlashMode.FLASHLIGHT) || countdownRunning) {
                            if (bannerAdView != null) {
                                bannerAdView.destroy();
                                return;
                            }
                        }

                        adLoading = false;

                    }

                });

                bannerAdView.loadAd(adRequest);

                bannerLoaded = true;

            }

        } catch (Exception unused) {
            Log.d("MainActivityDebug", "Exception");
        }

    }

    /**
     * Only the first caller gets false from getAndSet, so initAds runs at most once per instance.
     */
    private void initAdsOnce() {
        if (adRequested.getAndSet(true)) return;
        initAds();
    }

    /**
     * Applies the cached config values first, then fetches and activates fresh ones. The
     * completion listener is tied to this activity and runs on the main thread, which the view
     * changes inside it rely on.
     */
    private void fetchRemoteConfig() {
        try {

            remoteConfig = FirebaseRemoteConfig.getInstance();

            loadRemoteConfigValues();

            remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {

                    if (task.isSuccessful()) {

                        // The result is true only when newly fetched values were activated;
                        // otherwise the values already applied stay in place.
                        if ((Boolean) task.getResult()) {

                            loadRemoteConfigValues();

                            // The remote flag can turn advanced mode on and persist it, but never
                            // turns it off.
                            if (remoteConfig.getBoolean("advanced_by_default")) {

                                advancedMode = true;

                                setPrefBoolean(MainActivity.this,
                                        PREFS_NAME, "KEY_IS_ADVANCED", advancedMode);

                                if (findViewById(R.id.lyExtra) != null) {
                                    findViewById(R.id.lyExtra).setVisibility(View.VISIBLE);
                                }

                                findViewById(R.id.lyAdvanced).setVisibility(View.VISIBLE);

                            }

                        }

                    } else {

                        Log.d("MainActivityDebug", "Remote config fetch failed");

                    }

                }
            });

        } catch (Exception ignored) {
        }

    }

    /**
     * Increments and stores the view and launch counters. The view counter stops being written at
     * 10000, so a stored 9999 stays 9999. The launch counter is incremented on every call.
     */
    private void updateCounters() {

        viewCount = getPrefInt(getApplicationContext(), PREFS_NAME,
                "KEY_VIEW_COUNTER", 0) + 1;

        if (viewCount < 10000) {
            setPrefInt(getApplicationContext(), PREFS_NAME,
                    "KEY_VIEW_COUNTER", viewCount);
        }

        launchCount = getPrefInt(getApplicationContext(), PREFS_NAME,
                "KEY_LAUNCH_COUNTER", 0) + 1;

        setPrefInt(getApplicationContext(), PREFS_NAME,
                "KEY_LAUNCH_COUNTER", launchCount);

    }

    /**
     * Runs on the focus executor thread. The counters come first, so the values the later steps
     * read are already current for this launch.
     */
    private void initialize() {

        updateCounters();

        loadPremiumStatus();

        fetchRemoteConfig();

        applyAdvancedMode();

        setupBilling();

    }

    /**
     * Sets flashOff, then switches the torch off if torchOn says it is on, looking the camera up
     * again when none is known. While the activity is in the background, it also closes the
     * capture session. Exceptions are swallowed.
     */
    public void turnOffLed() {

        flashOff = true;

        try {

            if (cameraManager != null && cameraId != null && !cameraId.isEmpty()) {

                if (torchOn) {
                    cameraManager.setTorchMode(cameraId, false);
                    torchOn = false;
                }

            } else {

                // After a lookup, cameraId may still be null, in which case nothing is switched.
                findFlashCamera();

                try {

                    if (torchOn && cameraManager != null && cameraId != null) {

                        cameraManager.setTorchMode(cameraId, false);
                        torchOn = false;

                    }

                } catch (Exception e) {
                    Log.e("MainActivityDebug", "Exception " + e.getMessage());
                }

            }

            if (stoppedInBackground) {

                try {
                    closeCaptureSession();
                } catch (Exception e) {
                    Log.e("MainActivityDebug", "Exception " + e.getMessage());
                }

            }

        } catch (Exception unused) {
        }

    }

    /**
     * Shows the off state for the screen output and marks the light off.
     */
    public void turnOffScreen() {

        findViewById(R.id.colorFrame).setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_flash_on));
        toggleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_off));
        flashOff = true;

    }

    /**
     * Hands the work to a single-thread executor, which only posts it to the main looper, so the
     * torch call runs on the main thread after this method returns.
     */
    public void turnOnLed() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            handler.post(() -> {

                try {

                    // flashOff is cleared before the torch call, so it reads false even when
                    // switching on fails.
                    flashOff = false;

                    if (cameraManager != null && cameraId != null && !cameraId.isEmpty()) {

                        if (!torchOn) {
                            cameraManager.setTorchMode(cameraId, true);
                            torchOn = true;
                        }

                    } else {

                        findFlashCamera();

                        try {

                            if (!torchOn && cameraManager != null && cameraId != null) {

                                cameraManager.setTorchMode(cameraId, true);
                                torchOn = true;

                            }

                        } catch (Exception e) {
                            Log.e("MainActivityDebug", "Exception " + e.getMessage());
                        }

                    }

                } catch (Exception ignored) {

                } catch (Throwable th) {

                    Log.d("MainActivityDebug", "Exception " + th.getMessage());

                } finally {
                    handler.post(() -> {
                    });
                }

            });

            handler.post(() -> {
            });

        });
        executor.shutdown();

    }

    /**
     * Lights the screen output by painting the frame white and marks the light on.
     */
    public void turnOnScreen() {

        findViewById(R.id.colorFrame).setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        toggleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_on_screen));
        flashOff = false;
    }

    /**
     * Opens the link only when an activity can handle it, and otherwise shows a toast.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Can't find browser. Open policy from Market", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the overflow menu. The first item is the advanced-mode toggle and its check mark
     * mirrors advancedMode; the privacy item opens the policy page.
     */
    public void showPopup(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());
        MenuItem item = popupMenu.getMenu().getItem(0);

        item.setChecked(advancedMode);

        popupMenu.setOnMenuItemClickListener(menuItem -> {

            if (menuItem.getItemId() == R.id.advanced) {

                // Flipping the mode updates both layouts, logs the change and saves it, so
                // applyAdvancedMode restores it on the next launch.
                advancedMode = !advancedMode;

                if (advancedMode) {

                    logEvent("enable_advanced", "simple", "simple");

                    if (findViewById(R.id.lyExtra) != null) {
                        findViewById(R.id.lyExtra).setVisibility(View.VISIBLE);
                    }

                    findViewById(R.id.lyAdvanced).setVisibility(View.VISIBLE);

                } else {

                    logEvent("disable_advanced", "simple", "simple");

                    if (findViewById(R.id.lyExtra) != null) {
                        findViewById(R.id.lyExtra).setVisibility(View.INVISIBLE);
                    }

                    findViewById(R.id.lyAdvanced).setVisibility(View.INVISIBLE);

                }

                setPrefBoolean(this, PREFS_NAME, "KEY_IS_ADVANCED", advancedMode);

                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }

            } else if (menuItem.getItemId() == R.id.privacy) {

                openUrl("https://policy-host.example/privacy.html");

            }

            return true;

        });

        popupMenu.show();

    }

    /**
     * Replaces any earlier Timer, then schedules CountdownTask on its own thread to run first
     * after 1 s and then every second.
     */
    public void startTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        countdownTimer = new Timer();
        countdownTask = new CountdownTask();
        countdownTimer.schedule(countdownTask, 1000, 1000);

        countdownRunning = true;

    }

    /**
     * Each tick switches to the UI thread. It stops the Timer once the count is zero or the light
     * is off, and otherwise decrements the count and updates the display. For example, starting
     * from 3, the first three ticks show 2, 1 and 0, and the fourth cancels.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Ending on flashOff stops the display as soon as the user or the scheduled
                    // switch-off turns the light off.
                    if ((timerSeconds == 0) || flashOff) {
                        countdownTimer.cancel();
                        countdownRunning = false;
                    } else {
                        timerSeconds--;
                        updateTimerDisplay(timerSeconds);
                    }

                }
            });

        }

    }

}
