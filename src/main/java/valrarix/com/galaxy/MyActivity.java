package valrarix.com.galaxy;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     * The switch there can use it as a case label because a final int field with a constant
     * initializer is a compile-time constant.
     */
    private final int permissionRequestCode = 1234567;
    /**
     * Countdown length in seconds, static so every instance of this activity shares it. The timer
     * button sets it, CountdownTask lowers it once a second, and turnLightOff zeroes it while a
     * countdown runs. Zero means no countdown.
     */
    public static int timerSeconds;
    /**
     * Set on the first window focus after each start and cleared in onStop, so the ad decision in
     * onWindowFocusChanged runs once per visible session and not on every focus change.
     */
    private boolean focusHandled;

    /* UI Elements */
    private ImageView ledGreenIcon;
    private ImageView ledRedIcon;
    private ImageView screenLightRedIcon;
    private ImageView screenLightGreenIcon;
    private ImageView screenColorIcon;
    private ImageView screenLightLayout;
    private ImageView screenLightBlack;
    private ImageView duoLightRedIcon;
    private ImageView duoLightGreenIcon;
    private RelativeLayout optionsLayout;
    private RelativeLayout menuButtonLayout;
    private ImageView menuGreenIcon;
    private ImageView menuIcon;

    /**
     * offButton is visible while the light is off, and its click switches the light on. onButton
     * is visible while the light is on, and its click switches it off. The two backgrounds swap
     * along with them.
     */
    ImageView offButton;
    ImageView onButton;
    ImageView onBackground;
    ImageView offBackground;
    RelativeLayout strobeHolder;
    ImageView strobeActiveIcon;
    ImageView strobeDisabledIcon;
    TextView strobeModeText;

    private TextView stopwatchText;
    private ImageView stopwatchActiveIcon;
    private RelativeLayout stopwatchLayout;
    private ImageView stopwatchInactiveIcon;
    /* UI Elements end */

    Timer countdownTimer;
    /**
     * countdownTimer and countdownTask drive the one-second tick of the stopwatch text, while
     * countdownHandler holds the actual switch-off. A new task is made for each timer because a
     * TimerTask cannot be scheduled twice.
     */
    CountdownTask countdownTask;
    /**
     * True from startTimer until CountdownTask finds timerSeconds at zero or the light off. onStop
     * uses it to size the wake lock, and turnLightOff uses it to decide whether to zero
     * timerSeconds.
     */
    boolean timerRunning;
    /**
     * Holds the delayed switch-off posted by startCountdown. Its callbacks are removed on a manual
     * switch-off, when a new countdown starts, and in onDestroy.
     */
    Handler countdownHandler;
    /**
     * Holds the 400 ms delay before an interstitial is shown after a switch-off. onBackPressed
     * clears it so the ad does not appear after leaving, and the ad's close handler sets it back
     * to null.
     */
    Handler delayHandler;

    PowerManager powerManager;
    /**
     * Partial wake lock that keeps the CPU running while the light stays on after onStop. It is
     * made in initFlash on the old camera path or lazily in onStop, and released again in
     * onResume.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Strobe step: 0 means steady light, and 1 to 3 are strobe speeds chosen by repeated taps on
     * strobeHolder.
     */
    int strobeMode = 0;
    /**
     * On and off durations in milliseconds handed to the FlashController for strobing. These
     * defaults match step 1, and each step writes its own pair.
     */
    int strobeOnTime = 600;
    int strobeOffTime = 150;

    /* Camera */
    private CameraManager cameraManager;
    /**
     * Preview surface for the old Camera path. It is set in initFlash and surfaceCreated, and
     * cleared in surfaceDestroyed only while the light is off.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Static; set to null whenever it is released.
     */
    public static Camera camera = null;
    /**
     * Flash modes reported by the old Camera parameters. It is null on the camera2 and torch
     * paths, and is checked before TORCH, ON or OFF is chosen.
     */
    private List<String> supportedFlashModes;
    /**
     * Id of the first camera with a flash that does not face front. findTorchCamera finds it and
     * every setTorchMode call uses it; it stays null if no camera qualifies.
     */
    private String flashCameraId;
    /**
     * captureSession, cameraDevice and captureRequestBuilder are used only on the API 21 and 22
     * path and are filled in by the asynchronous camera callbacks. releaseCamera2 and the
     * disconnect and error handlers set the device back to null, so null means the camera must be
     * opened again.
     */
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder captureRequestBuilder;
    private SurfaceTexture surfaceTexture;

    private CameraCharacteristics cameraCharacteristics;
    /**
     * Torch state on API 23 and up. It is set after each setTorchMode call and also updated by the
     * TorchCallback registered in onResume, so a change made outside this activity is reflected
     * too. Each switch checks it first to skip a redundant call.
     */
    private boolean torchOn;
    public CameraManager.TorchCallback torchCallback;
    Camera.Parameters cameraParameters;
    boolean screenOn;
    /**
     * True while no light is shining; both the LED and the screen paths write it. It is volatile
     * so a write made on one thread is seen by any other thread that reads it. Most switch-off and
     * release decisions depend on it.
     */
    volatile boolean flashOff;
    FlashController flashController;
    /**
     * True between onStop and the next onResume. turnOffTorch checks it, so a switch-off that
     * happens while stopped also releases the camera.
     */
    boolean activityStopped;
    /*Camera end*/

    /* Lights options */
    private long remoteLaunchThreshold = -1L;
    /**
     * flashMode says whether the light is steady or strobing, and lightSource says which output is
     * used. Together they decide what the on, off and countdown handlers do.
     */
    private FlashMode flashMode = FlashMode.FLASHLIGHT;
    private FlashOutput lightSource = FlashOutput.LED;
    /**
     * Both come from Remote Config. interstitialEnabled allows an interstitial once launchCount
     * passes remoteLaunchThreshold. interstitialForAll allows one on every launch and also gates
     * showing it when the light is switched off.
     */
    private boolean interstitialEnabled;
    private boolean interstitialForAll;
    /* Lights options end */

    /* Ads */
    RelativeLayout adContainer;
    public boolean adsEnabled = false;
    com.facebook.ads.AdView facebookAd;
    com.google.android.gms.ads.AdView adView;
    InterstitialAdManager interstitialAd;
    /**
     * True while a banner request is in flight or a Facebook banner is shown. onWindowFocusChanged
     * skips initAds while it is set, so a second load is not started on top of the first.
     */
    private boolean adLoading;
    /**
     * Counts loadBannerAd calls since the last onStop or onDestroy. Call 1 uses the primary or a
     * remote unit id, call 2 uses the second id, and any later call falls back to the Facebook
     * banner.
     */
    int adAttempts = 0;
    /**
     * Unit id for the first banner attempt when no Remote Config id overrides it;
     * secondAttemptUnitId is used for attempt 2.
     */
    String bannerUnitId = "YOUR_BANNER_AD_UNIT_ID";
    String secondAttemptUnitId = "YOUR_SECOND_BANNER_AD_UNIT_ID";
    String testUnitId = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Wall-clock times in milliseconds of the banner's last click, impression, close and leave-app
     * events. Each is zero until its event happens, so a difference taken before then is very
     * large and lands in the last bucket of the logging methods.
     */
    private long adClickTime;
    private long adImpressionTime;
    private long adClosedTime;
    private long adLeftAppTime;
    /**
     * Lifetime banner click and impression counts. They are loaded from preferences in onCreate
     * and saved on each change, and their ratio both picks the low-CTR unit id and feeds the
     * analytics event.
     */
    private int adClickCount;
    private int adImpressionCount;
    private long activityResumeTime;
    private boolean newUser;
    /**
     * Unit ids read from Remote Config. An empty value means no override, so loadBannerAd tests
     * each one for emptiness before using it.
     */
    private String remoteUnitIdAll = "";
    private String remoteUnitId10Launches = "";
    private String remoteUnitId100Impressions = "";
    private String remoteUnitIdFirstLaunch = "";
    private String remoteUnitId3Launches = "";
    /**
     * Set once the rating dialog has been shown during this start. A banner that loads afterwards
     * is hidden and destroyed at once. onStop clears it.
     */
    boolean rateDialogShown;

    /**
     * API 23 and up: the path that switches the torch through CameraManager.setTorchMode.
     */
    private boolean isApi23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * API 21 and up: the camera2 path. From API 23 the torch path is taken before it wherever both
     * are checked.
     */
    private boolean isApi21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Current ad consent, loaded and updated by checkGdprConsent and the consent dialog.
     * NON_PERSONAL_CONSENT_ONLY adds the non-personalized flag to banner requests, and the value
     * is passed to the interstitial manager.
     */
    ConsentStatus consentStatus;
    /* Ads end */

    /* Remote config */
    com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    /**
     * Remote Config keys that readRemoteConfig reads into the matching fields.
     */
    private String interstitialKey = "isInterstitial";
    private String launchCountKey = "launchCount";
    private String unitIdAllKey = "remoteUnitIdAll";
    private String unitId10LaunchesKey = "remoteUnitId10Launches";
    private String firstLaunchKey = "remoteFirstLaunch";
    private String unitId3LaunchesKey = "remoteUnitId3Launches";
    private String interstitialAllKey = "isInterstitialAll";
    private String unitId100ImpressionsKey = "remoteUnitId100Impressions";
    /* Remote config end*/

    private boolean remoteConfigFetched;
    /**
     * Whether the options panel is open. It is saved to preferences on each toggle and read back
     * by restoreMenuState.
     */
    private boolean menuOpen = false;
    private FirebaseAnalytics analytics;
    /**
     * updateCounters reads viewCount and launchCount from preferences and increments them once per
     * onCreate. A viewCount of 1 marks the first start ever, which enables ads and flags a new
     * user.
     */
    int viewCount;
    int launchCount;

    /**
     * Hides and destroys the banners. A container that is already GONE stays GONE: GONE is used
     * when the rating dialog or the strobe removed the ads, and INVISIBLE when they are only
     * hidden for the light.
     */
    private void hideAdViews() {
        if (adContainer != null) {
            if (adContainer.getVisibility() != View.GONE) {
                adContainer.setVisibility(View.INVISIBLE);
            }
        }
        // Destroying is wrapped separately, so a failure inside an ad library does not escape from
        // the lifecycle method that called here.
        try {
            destroyAdViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides once whether ads are shown and stores the answer. The first call marks the check as
     * done and enables ads only if this is the first view ever (viewCount == 1). Every later call
     * returns the stored answer, so if the first check happens on a later view, ads stay off for
     * good.
     */
    private boolean checkAdsEnabled() {
        boolean adsEnabled = false;

        if (PrefsHelper.getPrefBoolean(this, "GALAXY_FLASHLIGHT", "KEY_ADS_CHECKED", false)) {
            adsEnabled = PrefsHelper.getPrefBoolean(this, "GALAXY_FLASHLIGHT", "KEY_IS_ADS_ENABLED", false);
        } else {
            PrefsHelper.setPrefBoolean(this, "GALAXY_FLASHLIGHT", "KEY_ADS_CHECKED", true);
            if (viewCount == 1) {
                adsEnabled = true;
                PrefsHelper.setPrefBoolean(this, "GALAXY_FLASHLIGHT", "KEY_IS_ADS_ENABLED", true);
            } else {
                adsEnabled = false;
                PrefsHelper.setPrefBoolean(this, "GALAXY_FLASHLIGHT", "KEY_IS_ADS_ENABLED", false);
            }
        }
        return adsEnabled;
    }

    /**
     * Starts opening the first back-facing flash camera with camera2. True only means the open
     * request was issued; the device arrives later in CameraDeviceCallback.onOpened, which builds
     * the capture session. Returns false below API 21, when no flash camera is found, or when
     * openCamera throws, for example without camera permission.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean openCamera2() {
        boolean success = false;
        if (isApi21()) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String cameraId = findFlashCameraId();
            // findFlashCameraId returns an empty string when nothing matches, so both null and
            // empty mean there is no camera.
            if (cameraId != null && !cameraId.isEmpty()) {
                Log.d("MainActivityDebug", "Found one camera with flash! Id = " + cameraId);
                try {
                    // A null handler makes the device callbacks run on the calling thread's
                    // looper, which here is the main thread.
                    cameraManager.openCamera(cameraId, new CameraDeviceCallback(), null);
                    success = true;
                } catch (Throwable t) {
                    Log.d("MainActivityDebug", "CameraAccessException: Failed to open the camera");
                    success = false;
                }
            } else {
                Log.d("MainActivityDebug", "No camera found!");
                success = false;
            }
        }

        return success;
    }

    /**
     * Returns the id of the first camera that does not face front and reports a flash unit, so
     * back and external cameras both qualify. Returns an empty string when none does or when the
     * query fails.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String findFlashCameraId() {

        try {
            String[] cameraIdList = cameraManager.getCameraIdList();

            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT &&
                        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    return cameraId;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Turns the camera2 torch off, then releases the device. Pending captures, such as strobe or
     * torch requests, are aborted before the single FLASH_MODE_OFF capture is queued. Does nothing
     * when the device or the session is already gone.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void turnOffFlashCamera2() {
        if (cameraDevice == null || captureSession == null) {
            return;
        }

        try {
            // A failed abort is printed and ignored, so the off request is still sent.
            try {
                captureSession.abortCaptures();
            } catch (Exception e) {
                e.printStackTrace();
            }
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            captureSession.capture(captureRequestBuilder.build(), null, null);
            Log.d("MainActivityDebug", "close(): turning flash off");
        } catch (Throwable e) {
            Log.d("MainActivityDebug", "close(): Failed to turn flash off");
        }
        try {
            // Release runs on an AsyncTask worker thread. If the task cannot be started, the catch
            // below releases on the current thread instead.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        releaseCamera2();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    return null;
                }
            }.execute();

        } catch (Exception e) {
            try {
                releaseCamera2();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    /**
     * Closes the session, frees the surface texture and closes the device, then nulls the device
     * and the session. Later switch-on code sees cameraDevice == null and opens the camera again.
     * All three must be set when this is called.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseCamera2() {
        captureSession.close();
        surfaceTexture.release();
        cameraDevice.close();
        cameraDevice = null;
        captureSession = null;
        Log.d("MainActivityDebug", "Flash turned off finished");
    }

    /**
     * Loads, increments and stores the view and launch counters. It runs once per onCreate, before
     * any code that reads them.
     */
    private void updateCounters() {
        viewCount = PrefsHelper.getPrefInt(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_VIEW_COUNTER", 0);
        viewCount += 1;
        // The view counter stops being saved once it reaches 10000. A stored 9999 is read, becomes
        // 10000 in memory and is not written, so every later start also sees 10000. Checks such as
        // viewCount >= 2000 keep working.
        if (viewCount < 10000) {
            PrefsHelper.setPrefInt(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_VIEW_COUNTER", viewCount);
        }
        // The launch counter has no cap and is saved every time.
        launchCount = PrefsHelper.getPrefInt(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_LAUNCH_COUNTER", 0);
        launchCount += 1;
        PrefsHelper.setPrefInt(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_LAUNCH_COUNTER", launchCount);
    }

    /**
     * Shows the rating dialog, which cannot be cancelled, and records when it was shown. Each
     * button dismisses the dialog and records the choice; the rating button also opens the store
     * page for this package.
     */
    private void showRateDialog() {
        PrefsHelper.setPrefLong(this, "GALAXY_FLASHLIGHT", "KEY_RATE2_DATE_SHOWN", System.currentTimeMillis());
        final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        final View rateDialogView = getLayoutInflater().inflate(R.layout.rate_dialog, null);
        dialogBuilder.setView(rateDialogView);
        final android.app.AlertDialog dialog = dialogBuilder.create();
        Button giveStars = rateDialogView.findViewById(R.id.btnRate);
        giveStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
                startActivity(intent);
                PrefsHelper.setPrefString(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_CHOICE", "RATED_5_STARS");
            }
        });
        TextView noTimeForThis = rateDialogView.findViewById(R.id.btnNoTime);
        noTimeForThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                PrefsHelper.setPrefString(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_CHOICE", "NO_TIME_FOR_THIS");
            }
        });
        dialog.show();
        // Set after showing, so any banner that loads while the dialog is up is hidden and
        // destroyed by its onAdLoaded handler.
        rateDialogShown = true;
    }

    /**
     * Returns true when ads may be requested now. A stored decision (personal, non-personal or
     * outside the EEA) is used as it is. Otherwise the country of the device locale is looked up
     * in EeaCountries. Outside the EEA, NOT_EEA is stored and true returned. Inside it, a network
     * check starts, the consent dialog opens and false is returned, so initAds stops until a
     * dialog button calls it again.
     */
    private boolean checkGdprConsent() {
        boolean result = true;

        consentStatus = ConsentStatus.valueOf(PrefsHelper.getPrefString(this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", ConsentStatus.UNKNOWN.toString()));
        if (!(consentStatus == ConsentStatus.PERSONAL_CONSENT
                || consentStatus == ConsentStatus.NOT_EEA
                || consentStatus == ConsentStatus.NON_PERSONAL_CONSENT_ONLY)) {
            try {
                String country;
                // From API 24 the configuration holds a locale list whose first entry is the
                // primary locale; older versions expose a single locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    country = getResources().getConfiguration().getLocales().get(0).getCountry();
                } else {
                    country = getResources().getConfiguration().locale.getCountry();
                }
                boolean isEEA = false;
                // A locale country found in the list marks the device as being in the EEA.
                for (int i = 0; i < EeaCountries.countries.length; i++) {
                    if (EeaCountries.countries[i].equals(country)) {
                        isEEA = true;
                        break;
                    }
                }

                if (!isEEA) {
                    consentStatus = ConsentStatus.NOT_EEA;
                    PrefsHelper.setPrefString(this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", ConsentStatus.NOT_EEA.toString());
                } else {
                    // The network check runs alongside the dialog. A non-EEA answer is stored for
                    // later starts but does not close the dialog.
                    checkLocationAsync();
                    showGdprDialog();
                    result = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // On any failure ads go ahead as personalized. This status is kept only in memory,
                // so the check runs again on the next start.
                consentStatus = ConsentStatus.PERSONAL_CONSENT;
            }
        } else {
            Log.d("GDPR_CONSENT", consentStatus.toString());
        }
        return result;
    }

    /**
     * Asks the ad service on a worker thread whether the request comes from the EEA. Only a
     * definite non-EEA answer changes anything, and it is applied on the main thread through
     * setNotEea. An EEA answer, a null response, or a network or parse error leaves the choice to
     * the consent dialog.
     */
    private void checkLocationAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Log.d("GDPR_CONSENT", "Get location");
                    // Network calls must stay off the main thread, so checkEea runs inside
                    // doInBackground.
                    final Boolean eea = checkEea(MyActivity.this);
                    if (eea != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("GDPR_CONSENT", "Location received");
                                setNotEea(eea);
                            }
                        });
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Shows the consent dialog, which back and outside touches cannot dismiss. Either button
     * stores the choice and its time, sets consentStatus and calls initAds; the consent check
     * there now passes, and the ads load.
     */
    private void showGdprDialog() {
        final Dialog dialog = new Dialog(this);
        try {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.gdpr_dialog, null);
        dialog.setContentView(dialogView);
        TextView tvText2 = dialog.findViewById(R.id.tvText2);
        // LinkMovementMethod makes the link inside the HTML text clickable. It is set both before
        // and after setText.
        tvText2.setMovementMethod(LinkMovementMethod.getInstance());
        tvText2.setText(Html.fromHtml("This service (including it's partners) collects unique identifiers on your device to show you ads. You can change your choice at anytime by email to us. <a href=\"http://privacy.example/policy.html\">Learn more</a>."));
        tvText2.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnAgreenPersonalized = dialog.findViewById(R.id.btnAgreenPersonalized);
        btnAgreenPersonalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Log.d("GDPR_CONSENT", "AGREE FOR PERSONALIZED");
                PrefsHelper.setPrefString(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", ConsentStatus.PERSONAL_CONSENT.toString());
                PrefsHelper.setPrefLong(MyActivity.this, "GALAXY_FLASHLIGHT", "DATE_OF_CONSENT", System.currentTimeMillis());
                consentStatus = ConsentStatus.PERSONAL_CONSENT;
                initAds();
            }
        });
        Button btnAgreeNonPersonalized = dialog.findViewById(R.id.btAgreeNonPersonalised1);

        btnAgreeNonPersonalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                consentStatus = ConsentStatus.NON_PERSONAL_CONSENT_ONLY;
                PrefsHelper.setPrefString(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", ConsentStatus.NON_PERSONAL_CONSENT_ONLY.toString());
                PrefsHelper.setPrefLong(MyActivity.this, "GALAXY_FLASHLIGHT", "DATE_OF_CONSENT", System.currentTimeMillis());
                Log.d("GDPR_CONSENT", "Agree for NPA");
                initAds();
            }
        });
        dialog.show();
    }

    /**
     * Sends one analytics event with the lifetime click and impression counts and the
     * click-through rate as formatted strings. For example, 3 clicks over 200 impressions gives
     * "1.50%". Any failure is only printed.
     */
    private void logAdStats() {
        try {
            Bundle data = new Bundle();
            data.putString("clicks", adClickCount + " clicks");
            data.putString("impressions", adImpressionCount + " impressions");
            data.putString("CTR", formatCtr() + "%");
            Log.d("MainActivityDebug", "CTR " + formatCtr());
            analytics.logEvent("ads_data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clicks per impression as a fraction; for example, 2 over 150 gives about 0.0133. With zero
     * impressions the double division gives NaN or infinity instead of throwing. loadBannerAd
     * calls it only after checking for more than 100 impressions.
     */
    private double getClickRatio() {
        return (double) adClickCount / (double) adImpressionCount;
    }

    /**
     * Click-through rate as a percentage with two decimals and locale grouping; for example, 7 of
     * 400 gives "1.75". Returns "0" for zero impressions instead of dividing.
     */
    private String formatCtr() {
        if (adImpressionCount == 0) {
            return "0";
        }
        return String.format("%,.2f", ((double) adClickCount / (double) adImpressionCount) * 100);
    }

    // Picks the smallest output size the camera offers for a SurfaceTexture
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Size chooseOutputSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap streamMap = cameraCharacteristics.
                get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = streamMap.getOutputSizes(SurfaceTexture.class);
        if (outputSizes == null || outputSizes.length == 0) {
            // Without any output size no surface can be made. The exception is caught by the
            // Throwable handler in onOpened.
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }
        // A size replaces the current choice only when it is no larger in both width and height.
        // For 1920x1080, 640x480, 1280x720 the choice moves from 1920x1080 to 640x480, and
        // 1280x720 is skipped because it is larger. Sizes that are larger in one dimension and
        // smaller in the other are also skipped, so the result depends on list order.
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            if (chosen.getWidth() < s.getWidth() || chosen.getHeight() < s.getHeight()) {
                continue;
            }
            chosen = s;
        }
        return chosen;
    }

    /**
     * Returns the service's is_request_in_eea_or_unknown flag, or null when no response object was
     * obtained. Network and JSON errors propagate; JSONObject.getBoolean throws if the key is
     * missing.
     */
    public static Boolean checkEea(Context context) throws IOException, JSONException {
        JSONObject jsonObject = fetchEeaResponse(context);
        if (jsonObject != null) {
            return jsonObject.getBoolean("is_request_in_eea_or_unknown");
        } else {
            return null;
        }
    }

    /**
     * Formats seconds for the stopwatch: zero as "00s", under a minute as whole seconds, and a
     * minute or more as whole minutes.
     */
    private void updateStopwatch(int counter) {
        if (counter == 0) {
            stopwatchText.setText("00s");
        } else if (counter < 60) {
            stopwatchText.setText(counter + "s");
        } else {
            // Integer division rounds down, so 150 and 179 seconds both show "2m".
            int minutes = counter / 60;
            stopwatchText.setText(minutes + "m");
        }
    }

    /**
     * Marks the chosen light source: its green icon is shown and the other two show red. Only the
     * red icons get click listeners in setupMenuListeners, so taps reach only the unselected
     * sources.
     */
    private void applyLightSource(FlashOutput source) {
        switch (source) {
            case LED:
                ledGreenIcon.setVisibility(View.VISIBLE);
                ledRedIcon.setVisibility(View.INVISIBLE);
                screenLightGreenIcon.setVisibility(View.INVISIBLE);
                screenLightRedIcon.setVisibility(View.VISIBLE);
                duoLightRedIcon.setVisibility(View.VISIBLE);
                duoLightGreenIcon.setVisibility(View.INVISIBLE);
                break;
            case SCREEN:
                ledGreenIcon.setVisibility(View.INVISIBLE);
                ledRedIcon.setVisibility(View.VISIBLE);
                screenLightGreenIcon.setVisibility(View.VISIBLE);
                screenLightRedIcon.setVisibility(View.INVISIBLE);
                duoLightRedIcon.setVisibility(View.VISIBLE);
                duoLightGreenIcon.setVisibility(View.INVISIBLE);
                break;
            case SCREEN_AND_LED:
                ledGreenIcon.setVisibility(View.INVISIBLE);
                ledRedIcon.setVisibility(View.VISIBLE);
                screenLightGreenIcon.setVisibility(View.INVISIBLE);
                screenLightRedIcon.setVisibility(View.VISIBLE);
                duoLightRedIcon.setVisibility(View.INVISIBLE);
                duoLightGreenIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Swaps the stopwatch icon between its active and inactive images.
     */
    private void setStopwatchActive(boolean isActive) {
        if (isActive) {
            stopwatchActiveIcon.setVisibility(View.VISIBLE);
            stopwatchInactiveIcon.setVisibility(View.INVISIBLE);
        } else {
            stopwatchActiveIcon.setVisibility(View.INVISIBLE);
            stopwatchInactiveIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sends a GET to the ad service's config endpoint and parses the whole body as one JSON
     * object. The connect step times out after 15 seconds and each read after 10, throwing
     * IOException. The reader and the connection are closed in the finally block even if reading
     * fails. Must run off the main thread.
     */
    public static JSONObject fetchEeaResponse(Context context) throws IOException, JSONException {
        String endpoint = "http://adservice.google.com/getconfig/pubvendors";

        URL url = new URL(endpoint);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setConnectTimeout(15000);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.connect();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // Lines are joined again with newlines, because readLine strips line endings; JSON
            // accepts the extra whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            bufferedReader.close();
            httpURLConnection.disconnect();
        }
        return new JSONObject(sb.toString());
    }

    /**
     * Logs an analytics event with no parameters. Failures are only logged, so callers need no
     * handling of their own.
     */
    private void logEvent(String eventName) {
        try {
            Bundle data = new Bundle();
            analytics.logEvent(eventName, data);
        } catch (Exception e) {
            Log.d("MainActivityDebug", "Log event failed");
            e.printStackTrace();
        }

    }

    /**
     * Applies the result of the location check. Only false (outside the EEA) is stored, which
     * turns the status into NOT_EEA for later starts; true leaves the status as it is.
     */
    private void setNotEea(boolean eea) {
        if (!eea) {
            Log.d("GDPR_CONSENT", "Not EEA saved");
            consentStatus = ConsentStatus.NOT_EEA;
            PrefsHelper.setPrefString(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", ConsentStatus.NOT_EEA.toString());
        }
    }

    /**
     * Loads one banner into the ad container, moving one step further on each call. Attempt 1 uses
     * the primary or a Remote Config unit id, attempt 2 uses the second unit id, and later
     * attempts hand over to loadFacebookAd. Each failure calls back here, so two AdMob failures
     * end on the Facebook banner. The container is looked up again each time, and nothing happens
     * if the layout lacks it.
     */
    private void loadBannerAd() {

        adContainer = findViewById(R.id.relativeLayoutForAds);

        if (adContainer != null) {
            // The counter also rises when onAdClosed reloads a closed banner. A reload after a
            // close therefore uses the second unit id, and a further one goes to Facebook.
            adAttempts = adAttempts + 1;
            if (adAttempts > 2) {
                Log.d("MainActivityDebug", "Attempts for Admob have ended");
                loadFacebookAd();
            } else {
                // A banner reloaded after a close replaces the old view, which is destroyed.
                if (adView != null) {
                    adView.destroy();
                }
                adView = new com.google.android.gms.ads.AdView(this);
                String unitId;
                if (adAttempts == 2) {
                    Log.d("MainActivityDebug", "SECOND_ATTEMPT");
                    unitId = secondAttemptUnitId;
                    adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                    adView.setAdUnitId(unitId);
                } else {
                    // Later overrides win: the remote id for all users replaces the default, a
                    // launch-specific id replaces that, and the low-CTR id replaces any of them.
                    // Example: launchCount 12 with a 10-launch id set, plus 150 impressions and 1
                    // click (ratio about 0.0067, under 0.015), uses the 100-impression id if one
                    // is set.
                    unitId = bannerUnitId;
                    if (!remoteUnitIdAll.equals("")) {
                        unitId = remoteUnitIdAll;
                    }
                    // The launch rules exclude each other: launch 1, exactly launch 3, or launch
                    // 10 and later. Launches 2 and 4 to 9 keep the all-users or the default id.
                    if (launchCount == 1 && !remoteUnitIdFirstLaunch.equals("")) {
                        unitId = remoteUnitIdFirstLaunch;
                    } else if (launchCount == 3 && !remoteUnitId3Launches.equals("")) {
                        unitId = remoteUnitId3Launches;
                    } else if (launchCount >= 10 && !remoteUnitId10Launches.equals("")) {
                        unitId = remoteUnitId10Launches;
                    }
                    if (adImpressionCount > 100 && getClickRatio() < 0.015) {
                        if (!remoteUnitId100Impressions.equals("")) {
                            unitId = remoteUnitId100Impressions;
                        }
                    }

                    adView.setAdUnitId(unitId);
                    adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                }

                // Any earlier view, including a Facebook banner, is removed, so the container
                // holds only this banner.
                adContainer.removeAllViews();
                adContainer.addView(adView);
                AdRequest.Builder builder = new AdRequest.Builder()
                        .addTestDevice("9608703627C3E797CB5552922418A707")
                        .addTestDevice("73A49FF9775C3F95CB727E5FE0A760D5")
                        .addTestDevice("DB0C4E95051B581274ECEBCC2EA52A9F")
                        .addTestDevice("C13CD5C76AA13CB20BDD7994B39688A7")
                        .addTestDevice("E29C35687C163C5F79431BDD60BF80DA")
                        .addTestDevice("AC66E283482CE7005211E19CBFDA54EE")
                        .addTestDevice("A52C13C379FC5FBD9D2F736010E1B5B2")
                        .addTestDevice("CB56CC0EDF6246B43232B858A81651BC")
                        .addTestDevice("9055BDD8CDA4AB45F2B5D4C75D980D79");
                // With non-personalized consent the request carries npa=1 in the AdMob adapter
                // extras, which asks for non-personalized ads.
                if (consentStatus == ConsentStatus.NON_PERSONAL_CONSENT_ONLY) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras);
                }
                AdRequest request = builder.build();
                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Log.d("MainActivityDebug", "onAdClosed");
                        // The close time feeds logOpenClose, and a fresh banner is requested.
                        adClosedTime = System.currentTimeMillis();
                        loadBannerAd();
                        logOpenClose();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d("MainActivityDebug", "Error Admob = " + errorCode);
                        super.onAdFailedToLoad(errorCode);
                        // The failed view is destroyed and cleared before the retry, so the retry
                        // builds a new AdView with the next attempt's unit id.
                        adView.destroy();
                        adView = null;
                        adLoading = false;
                        Log.d("MainActivityDebug", "Failed. Next attempt");
                        loadBannerAd();
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        Log.d("MainActivityDebug", "onAdLeftApplication");
                        adLeftAppTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.d("ADS", "Smart loaded");
                        // If the rating dialog appeared during the load, the banner is dropped
                        // instead of shown. Otherwise the container is shown.
                        if (rateDialogShown) {
                            if (adContainer != null) {
                                adContainer.setVisibility(View.GONE);
                            }
                            adView.destroy();
                            adLoading = false;
                        } else {
                            if (adContainer != null) {
                                adContainer.setVisibility(View.VISIBLE);
                                // Impressions are counted and saved only when the banner is
                                // actually shown.
                                adImpressionCount += 1;
                                adImpressionTime = System.currentTimeMillis();
                                PrefsHelper.setPrefInt(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_ADS_IMPRESSION_COUNT1", adImpressionCount);
                            }
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Opening the ad counts as a click. The count is saved, the delays since
                        // the last impression and since resume are logged in buckets, and a
                        // per-count event such as click_count_3 is sent.
                        adClickTime = System.currentTimeMillis();
                        adClickCount += 1;
                        PrefsHelper.setPrefInt(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_ADS_CLICK_COUNT1", adClickCount);
                        logClickAfterImpression();
                        logClickAfterStart();
                        String clickEventName = "click_count_" + adClickCount;
                        logEvent(clickEventName);
                    }
                });
                adView.loadAd(request);
                adLoading = true;
            }
        }
    }

    /**
     * Sorts the time from the last banner impression to the click into one of four buckets: under
     * 1 s, 1 to 2 s, 2 to 4 s, or longer. For example, 2500 ms logs impress_click_2-4s. A negative
     * difference, from the clock stepping back, falls into the first bucket.
     */
    private void logClickAfterImpression() {
        long impressToClick = adClickTime - adImpressionTime;
        if (impressToClick < 1000) {
            logEvent("impress_click_1s");
        } else if (impressToClick >= 1000 && impressToClick < 2000) {
            logEvent("impress_click_1-2s");
        } else if (impressToClick >= 2000 && impressToClick < 4000) {
            logEvent("impress_click_2-4s");
        } else {
            logEvent("impress_click_4-n");
        }
        Log.d("ADS_CONTROL", "Ad clicked after load in " + impressToClick);
    }

    /**
     * Same buckets, for the time from the last onResume to the click.
     */
    private void logClickAfterStart() {
        long startToClick = adClickTime - activityResumeTime;
        if (startToClick < 1000) {
            logEvent("started_click_1s");
        } else if (startToClick >= 1000 && startToClick < 2000) {
            logEvent("started_click_1-2s");
        } else if (startToClick >= 2000 && startToClick < 4000) {
            logEvent("started_click_2-4s");
        } else {
            logEvent("started_click_4-n");
        }
        Log.d("ADS_CONTROL", "Ad clicked after start in " + startToClick);
    }

    /**
     * Same buckets, for the time between leaving the app through the ad and the ad's close. If the
     * app was never left, adLeftAppTime is zero and the difference lands in the last bucket.
     */
    private void logOpenClose() {
        long openClose = adClosedTime - adLeftAppTime;
        if (openClose < 1000) {
            logEvent("open_close_1s");
        } else if (openClose >= 1000 && openClose < 2000) {
            logEvent("open_close_1-2s");
        } else if (openClose >= 2000 && openClose < 4000) {
            logEvent("open_close_2-4s");
        } else {
            logEvent("open_close_4-n");
        }
        Log.d("ADS_CONTROL", "Open and close time " + openClose);
    }

    /**
     * Starts ads when the device qualifies, then loads the banner. At most once per activity it
     * also creates and loads an interstitial: either interstitials are enabled and launchCount
     * exceeds the remote threshold, or they are enabled for all.
     */
    private void initAds() {
        // The screen size class in the configuration must be above SMALL; devices with a small
        // layout get no ads.
        if (!((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
            if (adContainer == null) {
                logEvent("No ads device. Layout is null");
            } else {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;

                Log.d("MainActivityDebug", height + " size");

                // Displays shorter than 760 pixels get no ads at all.
                if (height >= 760) {
                    // A false result means the consent dialog is open, and its buttons call
                    // initAds again.
                    if (checkGdprConsent()) {
                        Log.d("MainActivityDebug", "Consent checked, init ad");
                        loadBannerAd();
                        // If readRemoteConfig has not replaced it, remoteLaunchThreshold is -1 and
                        // any launch count passes this test.
                        if (interstitialEnabled &&
                                launchCount > remoteLaunchThreshold) {
                            if (interstitialAd == null) {
                                interstitialAd = new InterstitialAdManager(MyActivity.this, consentStatus);
                                interstitialAd.load();

                            }
                        } else if (interstitialForAll && interstitialAd == null) {
                            interstitialAd = new InterstitialAdManager(MyActivity.this, consentStatus);
                            interstitialAd.load();
                        }
                    }

                }
            }
        }
    }

    /**
     * Prepares the LED for the current API level. From API 23 it finds the torch camera and
     * switches the torch on at once unless it is already on. On API 21 and 22 it starts the
     * asynchronous camera2 open, and the torch comes on once the session is configured. Below that
     * it opens the old Camera, attaches the preview surface, starts the preview and reads the
     * supported flash modes. Each step has its own catch, so a failure in one does not stop the
     * later ones from running.
     */
    private void initFlash() {
        if (isApi23()) {
            // Flash with Android M API
            findTorchCamera();
            try {
                if (!torchOn) {
                    if (cameraManager != null && flashCameraId != null) {
                        // setTorchMode needs no open camera or preview, so the torch comes on here
                        // directly.
                        cameraManager.setTorchMode(flashCameraId, true);
                        torchOn = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isApi21()) {
            //Flash with Android L API
            flashReady = openCamera2();

        } else {
            // Flash with old API
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The wake lock is only created here; onStop acquires it when the light stays on in
            // the background.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GalaxyFL");
            try {
                // The SurfaceView from the layout gives the old camera a preview target, and this
                // activity receives its surface callbacks.
                surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
                surfaceHolder.addCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Camera.open opens the first back-facing camera and returns null when there is
                // none, hence the check.
                camera = Camera.open();
                if (camera != null) {
                    try {
                        if (surfaceHolder != null) {
                            camera.setPreviewDisplay(surfaceHolder);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The preview is started here, and surfaceDestroyed stops it again only
                        // while the light is off.
                        camera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (camera != null) {
                            cameraParameters = camera.getParameters();
                            screenOn = powerManager.isScreenOn();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // flashReady is true only when TORCH or ON is offered.
                        supportedFlashModes = cameraParameters.getSupportedFlashModes();
                        flashReady = hasFlashModeOn();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True if the old camera offers a steady TORCH or a plain ON flash mode. A null list, as when
     * the parameters were never read, counts as neither.
     */
    private boolean hasFlashModeOn() {
        return supportedFlashModes != null &&
                (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) ||
                        supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
    }

    /**
     * Copies the Remote Config values into fields. It runs once with the values already cached at
     * startup and again after a successful fetch; ads set up before the second read keep the ids
     * they were built with.
     */
    private void readRemoteConfig() {
        if (remoteConfig != null) {
            remoteLaunchThreshold = remoteConfig.getLong(launchCountKey);
            interstitialEnabled = remoteConfig.getBoolean(interstitialKey);
            remoteUnitIdAll = remoteConfig.getString(unitIdAllKey);
            remoteUnitId10Launches = remoteConfig.getString(unitId10LaunchesKey);
            remoteUnitIdFirstLaunch = remoteConfig.getString(firstLaunchKey);
            remoteUnitId3Launches = remoteConfig.getString(unitId3LaunchesKey);
            interstitialForAll = remoteConfig.getBoolean(interstitialAllKey);
            remoteUnitId100Impressions = remoteConfig.getString(unitId100ImpressionsKey);
        }
    }

    /**
     * flashAvailable mirrors the camera-flash system feature read in onCreate and gates initFlash
     * in startFlash. flashReady records whether initFlash found a usable flash on the camera2 or
     * the old path.
     */
    boolean flashReady = true;
    boolean flashAvailable = true;

    /**
     * Fetches the CameraManager and stores the id of the first camera with a flash whose facing is
     * known and not front. Null characteristics are checked before unboxing. If no camera
     * qualifies, flashCameraId keeps its previous value; errors are only printed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void findTorchCamera() {
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            for (String cameraId : cameraIdList) {
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null &&
                        cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != null &&
                            cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) !=
                                    CameraCharacteristics.LENS_FACING_FRONT) {

                        flashCameraId = cameraId;
                        return;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Shows the no-LED warning once and returns whether it had already been shown. True lets the
     * caller switch the screen light on at once. False means the dialog is up and its OK button
     * will switch the light on.
     */
    private boolean showNoLedWarning() {
        boolean alertShown = PrefsHelper.getPrefBoolean(getApplicationContext(), "GALAXY_FLASHLIGHT", "NO_LED_LIGHT_WARNING_SHOWN", false);
        if (!alertShown) {
            // Create the dialog to show
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.no_led_msg))
                    // Add button to dismiss the alert
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Pressing OK switches the screen light on and saves that the warning
                            // has been seen.
                            turnLightOn();
                            PrefsHelper.setPrefBoolean(getApplicationContext(), "GALAXY_FLASHLIGHT", "NO_LED_LIGHT_WARNING_SHOWN", true);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        // The value returned is the one read before the dialog was built, not the one saved later
        // by the OK button.
        return alertShown;
    }

    /**
     * Starts the flash directly when the camera permission is held, and asks for it otherwise.
     * onRequestPermissionsResult then starts the flash or asks again.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
        } else {
            startFlash();
        }
    }

    /**
     * Sets up the light at startup, which switches it on. The buttons get their listeners, the
     * camera is prepared when a flash exists, and a FlashController is created for the chosen
     * output. On API 21 and up the controller receives the current builder and session, which are
     * still null here because opening is asynchronous; CaptureSessionCallback hands them over
     * again once the session is configured.
     */
    private void startFlash() {
        setupButtons();
        if (flashAvailable) {
            initFlash();
        }
        flashController = FlashController.create(true, lightSource, this);
        if (isApi21()) {
            flashController.setRequestBuilder(captureRequestBuilder);
            flashController.setCaptureSession(captureSession);
        }
        // The system flash feature, not flashAvailable, decides whether the LED is switched on
        // here. Without the feature, the no-LED path in onCreate takes over.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            offButton.setVisibility(View.INVISIBLE);
            onButton.setVisibility(View.VISIBLE);
            // An AsyncTask with an empty background step moves the switch-on into onPostExecute,
            // which runs on the main thread after onCreate has returned.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    try {
                        flashOff = false;
                        flashMode = FlashMode.FLASHLIGHT;

                        // On API 23 and up cameraDevice is never set, so initFlash runs again
                        // here; it switches the torch only if torchOn is still false, and the
                        // builder and session stay null. On API 21 and 22 the torch request is
                        // sent only if the session is already configured; otherwise onConfigured
                        // turns the torch on because flashOff is false.
                        if (isApi21()) {
                            if (cameraDevice == null) {
                                initFlash();
                            }
                            if (captureRequestBuilder != null && captureSession != null) {
                                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                                captureSession.capture(captureRequestBuilder.build(), null, null);
                            }
                        } else {
                            if (camera == null) {
                                Log.d("MainActivityDebug", "WARNING! cam == null at first launch");
                                initFlash();
                            }
                            // The old camera tries TORCH, then ON, and if neither is listed it
                            // still sets TORCH. A camera or parameters left null by a failed open
                            // ends in the catch below.
                            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            } else if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            } else {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            }
                            camera.setParameters(cameraParameters);
                        }
                    } catch (Exception e) {
                        Log.d("MainActivityDebug", "Exception");
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * Attaches the three main listeners. It needs the views found in onCreate, and startFlash
     * calls it before anything else.
     */
    private void setupButtons() {
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen-on flag set on both buttons keeps the display awake whenever either
                // button is visible, from the first switch-on onward.
                onButton.setKeepScreenOn(true);
                offButton.setKeepScreenOn(true);
                // Steady mode only switches the light on and marks any controller as stopped.
                // Strobe mode also points the controller at the current camera2 objects and
                // output, sets the current step's durations and runs it on a new thread.
                if (flashMode == FlashMode.FLASHLIGHT) {
                    turnLightOn();
                    if (flashController != null) {
                        flashController.stopped = true;
                    }
                } else {
                    turnLightOn();
                    if (flashController == null) {
                        flashController = FlashController.create(true, lightSource, MyActivity.this);
                        flashController.setRequestBuilder(captureRequestBuilder);
                        flashController.setCaptureSession(captureSession);
                    } else {
                        flashController.setRequestBuilder(captureRequestBuilder);
                        flashController.setCaptureSession(captureSession);
                        flashController.setOutput(lightSource);
                    }
                    flashController.stopped = false;
                    flashController.onDuration = strobeOnTime;
                    flashController.offDuration = strobeOffTime;
                    // Each start creates a new thread that runs the same controller object.
                    new Thread(flashController).start();
                }

                // A countdown chosen while the light was off starts when the light is switched on.
                if (timerSeconds > 0) {
                    startCountdown();
                }
            }
        });

        // Switch-off handler. It cancels any pending timed switch-off, may show the rating dialog
        // or an interstitial, and then switches the light off.
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countdownHandler != null) {
                    countdownHandler.removeCallbacksAndMessages(null);
                }
                // The rating dialog is offered once, on a switch-off after the second launch; a
                // viewCount of 2000 or more counts as already rated. The rated flag is saved
                // before showing, so the dialog does not come back. All banners are destroyed and
                // the container is set GONE while the dialog shows.
                boolean isRated = PrefsHelper.getPrefBoolean(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_IS_RATED", false);
                if (viewCount >= 2000) {
                    PrefsHelper.getPrefBoolean(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_IS_RATED", true);
                    isRated = true;
                }
                if (launchCount > 2 && !isRated) {
                    PrefsHelper.setPrefBoolean(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_IS_RATED", true);
                    showRateDialog();
                    try {
                        if (adView != null) {
                            adView.destroy();
                        }
                        if (facebookAd != null) {
                            facebookAd.destroy();
                        }
                        if (adContainer != null) {
                            adContainer.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (interstitialForAll && launchCount > 1) {
                    // An interstitial is shown on switch-off only for the LED source and only if
                    // it has already loaded. A preloader view is shown first, and the ad follows
                    // 400 ms later. When the ad closes, the next one is loaded and the preloader
                    // is hidden.
                    if (lightSource == FlashOutput.LED) {
                        if (interstitialAd != null && findViewById(R.id.interstitial_preloader) != null) {
                            if (interstitialAd.isLoaded()) {
                                findViewById(R.id.interstitial_preloader).setVisibility(View.VISIBLE);
                                delayHandler = new Handler();
                                // delayHandler keeps this runnable so onBackPressed can cancel it
                                // before the ad is shown.
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        interstitialAd.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdClosed() {
                                                super.onAdClosed();
                                                interstitialAd.load();
                                                delayHandler = null;
                                                findViewById(R.id.interstitial_preloader).setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onAdFailedToLoad(int errorCode) {
                                                super.onAdFailedToLoad(errorCode);
                                                Log.d("Ads", "Failed to load " + errorCode);
                                            }
                                        });
                                        interstitialAd.show();
                                    }
                                }, 400);

                            }
                        }
                    }
                }
                // The controller is told the new state. After turnLightOff, both the LED and the
                // screen paths have set flashOff, so the first argument is false. Steady mode
                // passes false as the second argument, and strobe mode passes the current torchOn.
                if (flashMode == FlashMode.FLASHLIGHT) {
                    turnLightOff();
                    if (flashController != null) {
                        flashController.applyFlash(!flashOff, false);
                    }
                } else {
                    turnLightOff();
                    if (flashController != null) {
                        flashController.applyFlash(!flashOff, torchOn);
                    }
                }

            }
        });

        // Cycles the strobe: off, then step 1 (600 ms on, 150 ms off), step 2 (350/200), step 3
        // (160/160), and back to off. While any strobe step is active, the banners are destroyed
        // and the container is set GONE; returning to off does not bring them back here.
        strobeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (strobeMode == 0) {
                    strobeMode = 1;
                    flashMode = FlashMode.STROBE;
                    strobeOnTime = 600;
                    strobeOffTime = 150;
                    strobeDisabledIcon.setVisibility(View.INVISIBLE);
                    strobeActiveIcon.setVisibility(View.VISIBLE);
                    strobeModeText.setText(String.valueOf(strobeMode));
                    // Strobing starts only if the light is on. Otherwise it starts on the next
                    // switch-on, through the strobe branch of the off button's handler.
                    if (!flashOff) {
                        turnLightOn();

                        if (flashController == null) {
                            flashController = FlashController.create(true, lightSource, MyActivity.this);
                            flashController.setRequestBuilder(captureRequestBuilder);
                            flashController.setCaptureSession(captureSession);
                        } else {
                            flashController.setCaptureSession(captureSession);
                            flashController.setRequestBuilder(captureRequestBuilder);
                        }

                        flashController.stopped = false;
                        flashController.onDuration = strobeOnTime;
                        flashController.offDuration = strobeOffTime;
                        // The controller is told whether the torch is already on before its thread
                        // starts.
                        flashController.setTorchState(torchOn);
                        new Thread(flashController).start();
                    }
                } else if (strobeMode == 1) {
                    // Steps 2 and 3 only write new durations to the existing controller; no new
                    // thread is started.
                    strobeMode = 2;
                    strobeModeText.setText(String.valueOf(strobeMode));
                    strobeOnTime = 350;
                    strobeOffTime = 200;
                    flashController.onDuration = strobeOnTime;
                    flashController.offDuration = strobeOffTime;
                } else if (strobeMode == 2) {
                    strobeMode = 3;
                    strobeModeText.setText(String.valueOf(strobeMode));
                    strobeOnTime = 160;
                    strobeOffTime = 160;
                    flashController.onDuration = strobeOnTime;
                    flashController.offDuration = strobeOffTime;
                } else if (strobeMode == 3) {
                    // Back to off: the controller is told the current state and steady mode is
                    // restored, and a light that was on is switched on again as a steady light.
                    strobeMode = 0;
                    strobeModeText.setText("Off");
                    strobeDisabledIcon.setVisibility(View.VISIBLE);
                    strobeActiveIcon.setVisibility(View.INVISIBLE);

                    flashMode = FlashMode.FLASHLIGHT;
                    flashController.applyFlash(!flashOff, torchOn);
                    if (!flashOff) {
                        turnLightOn();
                    }
                }

                if (strobeMode != 0 && adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                    if (adView != null) {
                        adView.destroy();
                    }

                    if (facebookAd != null) {
                        facebookAd.destroy();
                    }
                }
            }
        });
    }

    /**
     * Shows the on-state icons and lights the chosen source; the two screen sources also hide the
     * banner container.
     */
    private void turnLightOn() {
        menuGreenIcon.setVisibility(View.VISIBLE);
        menuIcon.setVisibility(View.INVISIBLE);
        offButton.setVisibility(View.INVISIBLE);
        onButton.setVisibility(View.VISIBLE);
        offBackground.setVisibility(View.INVISIBLE);
        onBackground.setVisibility(View.VISIBLE);

        if (lightSource == FlashOutput.LED) {
            turnOnTorch();
        } else if (lightSource == FlashOutput.SCREEN) {
            turnOnScreenLight();
            if (adContainer != null) {
                adContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            turnOnTorch();
            turnOnScreenLight();
            if (adContainer != null) {
                adContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the off-state icons, resets the stopwatch to "00s" and switches off the chosen source;
     * the two screen sources bring the banner container back.
     */
    private void turnLightOff() {
        menuGreenIcon.setVisibility(View.INVISIBLE);
        menuIcon.setVisibility(View.VISIBLE);
        onButton.setVisibility(View.INVISIBLE);
        offButton.setVisibility(View.VISIBLE);
        offBackground.setVisibility(View.VISIBLE);
        onBackground.setVisibility(View.INVISIBLE);
        updateStopwatch(0);
        setStopwatchActive(false);
        // Zeroing timerSeconds makes the next CountdownTask tick cancel the timer. A preset chosen
        // while the light was off, with no countdown running, keeps its value even though the
        // display shows "00s".
        if (timerRunning) {
            updateStopwatch(0);
            timerSeconds = 0;
        }
        if (lightSource == FlashOutput.LED) {
            turnOffTorch();
        } else if (lightSource == FlashOutput.SCREEN) {
            turnOffScreenLight();
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        } else {
            turnOffTorch();
            turnOffScreenLight();
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the options panel again if it was open at the last toggle.
     */
    private void restoreMenuState() {
        menuOpen = PrefsHelper.getPrefBoolean(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_MENU_STATE", false);
        if (menuOpen) {
            optionsLayout.setVisibility(View.VISIBLE);
        } else {
            optionsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wires up the source selectors and the menu toggle. Choosing LED or both sources takes effect
     * on a running light through the controller; choosing the screen switches the light off first.
     */
    private void setupMenuListeners() {
        ledRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lightSource = FlashOutput.LED;
                if (flashController != null) {
                    flashController.setOutput(lightSource);
                }
                applyLightSource(FlashOutput.LED);
            }
        });
        screenLightRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The light is switched off before the source changes, so the user then switches
                // the screen light on with the main button.
                if (!flashOff) {
                    turnLightOff();
                }
                if (flashController != null) {

                    flashController.applyFlash(!flashOff, torchOn);
                    flashController.setOutput(FlashOutput.SCREEN);
                }
                lightSource = FlashOutput.SCREEN;

                applyLightSource(FlashOutput.SCREEN);
            }
        });
        duoLightRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching from LED to both while lit adds the screen light at once; the torch is
                // already on.
                if (lightSource == FlashOutput.LED) {
                    if (!flashOff) {
                        turnOnScreenLight();
                    }
                }
                lightSource = FlashOutput.SCREEN_AND_LED;
                if (flashController != null) {
                    flashController.setOutput(lightSource);
                }
                applyLightSource(FlashOutput.SCREEN_AND_LED);
            }
        });
        screenColorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Toggles the options panel and saves its state for restoreMenuState.
        menuButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuOpen) {
                    menuOpen = false;
                    optionsLayout.setVisibility(View.INVISIBLE);
                } else {
                    menuOpen = true;
                    optionsLayout.setVisibility(View.VISIBLE);
                }
                PrefsHelper.setPrefBoolean(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_MENU_STATE", menuOpen);
            }

        });
    }

    /**
     * Timer button. Each tap first destroys and hides the banners. With the light on, it rounds
     * the time up to the next step (10, 20, 40, 60, 120, 180 s, then +60 s) and restarts the
     * countdown. With the light off, it cycles the preset through 0, 10, 20, 40, 60, 120 and 180
     * and back to 0, and the next switch-on starts that countdown.
     */
    private void setupTimerButton() {
        stopwatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                destroyAdViews();
                if (adContainer != null) {
                    adContainer.setVisibility(View.INVISIBLE);
                }

                if (!flashOff) {
                    // Each threshold sits one below a step, so a countdown that has just ticked
                    // down moves to the step above it: 8 becomes 10, 9 and 15 become 20, and 180
                    // becomes 240.
                    if (timerSeconds == 0) {
                        timerSeconds = 10;
                    } else if (timerSeconds < 9) {
                        timerSeconds = 10;
                    } else if (timerSeconds < 19) {
                        timerSeconds = 20;
                    } else if (timerSeconds < 39) {
                        timerSeconds = 40;
                    } else if (timerSeconds < 59) {
                        timerSeconds = 60;
                    } else if (timerSeconds < 119) {
                        timerSeconds = 120;
                    } else if (timerSeconds < 179) {
                        timerSeconds = 180;
                    } else if (timerSeconds >= 179) {
                        timerSeconds = timerSeconds + 60;
                    }
                    startCountdown();
                } else {
                    Log.d("MainActivityDebug", "Clicked timer value == " + timerSeconds);
                    // Only the exact preset values advance; any other value stays as it is.
                    if (timerSeconds == 0) {
                        timerSeconds = 10;
                    } else if (timerSeconds == 10) {
                        timerSeconds = 20;
                    } else if (timerSeconds == 20) {
                        timerSeconds = 40;
                    } else if (timerSeconds == 40) {
                        timerSeconds = 60;
                    } else if (timerSeconds == 60) {
                        timerSeconds = 120;
                    } else if (timerSeconds == 120) {
                        timerSeconds = 180;
                    } else if (timerSeconds == 180) {
                        timerSeconds = 0;
                    }
                }
                updateStopwatch(timerSeconds);
            }
        });

    }

    /**
     * Shows the stopwatch as active, restarts the one-second display tick, and replaces any
     * pending switch-off with one timerSeconds ahead; 40 seconds posts it 40000 ms ahead. When it
     * fires, it switches the light off and tells the controller.
     */
    private void startCountdown() {
        if (!timerRunning) {
            Log.d("MainActivityDebug", "Countdown started");
        }
        setStopwatchActive(true);
        startTimer();
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        Runnable timeoutAction = new Runnable() {
            @Override
            public void run() {
                if (flashMode == FlashMode.FLASHLIGHT) {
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
        countdownHandler = new Handler();
        // The handler is bound to the looper of the calling thread, the main thread for the click
        // handlers, so the switch-off runs on the UI thread.
        countdownHandler.postDelayed(timeoutAction, (timerSeconds) * 1000);
    }

    /**
     * Destroys both banner views if they exist, without clearing the fields.
     */
    private void destroyAdViews() {
        if (adView != null) {
            adView.destroy();
        }
        if (facebookAd != null) {
            facebookAd.destroy();
        }
    }

    /**
     * Fallback banner after the AdMob attempts. It replaces the container's contents and loads.
     * When it loads, it is shown unless the rating dialog appeared in the meantime, in which case
     * it is destroyed and the container is set GONE. adLoading stays true while the banner is
     * shown, which keeps onWindowFocusChanged from starting another load; an error clears it.
     */
    void loadFacebookAd() {
        if (adContainer != null) {
            facebookAd = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            facebookAd.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    if (rateDialogShown) {
                        if (adContainer != null) {
                            adContainer.setVisibility(View.GONE);
                        }
                        facebookAd.destroy();
                        adLoading = false;
                    } else {
                        adLoading = true;
                        adContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                    adLoading = false;
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {
                }
            });
            adContainer.removeAllViews();
            adContainer.addView(facebookAd);
            facebookAd.loadAd();
        }
    }

    /**
     * Cancels any earlier timer, since a cancelled Timer cannot be reused, and starts a new one.
     * Its first tick comes after one second, then one every second on the timer's own thread.
     */
    private void startTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTask = new CountdownTask();
        countdownTimer.schedule(countdownTask, 1000, 1000);
        timerRunning = true;
    }

    /**
     * Leaving with back cancels a pending interstitial and stops the controller. On the old camera
     * path it also releases the static camera and nulls it before the activity finishes. The
     * camera2 and torch paths are left to onStop and onDestroy.
     */
    @Override
    public void onBackPressed() {
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (flashController != null) {
            flashController.applyFlash(false, torchOn);
        }
        try {
            if (!isApi21()) {
                try {
                    if (cameraParameters != null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                }
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    cameraParameters = null;
                    Log.d("MainActivityDebug", " CAM = NULL");
                }
            }
        } catch (Exception e) {
        }

        super.onBackPressed();
    }

    /**
     * Builds the screen and starts the light. The order matters: counters are updated before the
     * ad and new-user checks read them, views are found before the listeners and startFlash use
     * them, and Remote Config is read from cache before the fetch whose success reads it again.
     * Without a flash unit, the screen is the only source and the menu is hidden.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Log.d("MainActivityDebug", "onCreate()");
        com.google.android.gms.ads.MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        updateCounters();
        // Lifetime ad counters come back from preferences, so the CTR-based unit choice carries
        // over across restarts.
        adClickCount = PrefsHelper.getPrefInt(this, "GALAXY_FLASHLIGHT", "KEY_ADS_CLICK_COUNT1", 0);
        adImpressionCount = PrefsHelper.getPrefInt(this, "GALAXY_FLASHLIGHT", "KEY_ADS_IMPRESSION_COUNT1", 0);
        newUser = PrefsHelper.getPrefBoolean(this, "GALAXY_FLASHLIGHT", "KEY_ADS_NEW_USER", false);
        // The first view ever marks the install as a new user for good.
        if (viewCount == 1) {
            PrefsHelper.setPrefBoolean(this, "GALAXY_FLASHLIGHT", "KEY_ADS_NEW_USER", true);
            newUser = true;
        }
        adContainer = findViewById(R.id.relativeLayoutForAds);
        offButton = findViewById(R.id.off);
        onButton = findViewById(R.id.on);
        onBackground = findViewById(R.id.on_bg);
        offBackground = findViewById(R.id.off_bg);
        strobeHolder = findViewById(R.id.strobe_holder);
        strobeActiveIcon = findViewById(R.id.strobe_active);
        strobeDisabledIcon = findViewById(R.id.strobe_disabled);
        strobeModeText = findViewById(R.id.tv_strobe_mode);
        stopwatchActiveIcon = findViewById(R.id.iv_stopwatch_active);
        stopwatchInactiveIcon = findViewById(R.id.iv_stopwatch_not_active);
        stopwatchText = findViewById(R.id.tv_stopwatch);
        stopwatchLayout = findViewById(R.id.stopWatchLayout);
        ledGreenIcon = findViewById(R.id.led_light_green);
        ledRedIcon = findViewById(R.id.led_light_red);
        screenLightGreenIcon = findViewById(R.id.screen_light_green);
        screenLightRedIcon = findViewById(R.id.screen_light_red);
        screenColorIcon = findViewById(R.id.screen_color);
        screenLightLayout = findViewById(R.id.screen_light_layout);
        screenLightBlack = findViewById(R.id.screen_light_black);
        duoLightRedIcon = findViewById(R.id.duo_light_red);
        duoLightGreenIcon = findViewById(R.id.duo_light_green);
        optionsLayout = findViewById(R.id.rl_options);
        menuButtonLayout = findViewById(R.id.rl_menuButtonLayout);
        menuGreenIcon = findViewById(R.id.iv_menu_green);
        menuIcon = findViewById(R.id.iv_menu);
        // The selector starts on LED even when there is no flash; in that case the source field is
        // set to SCREEN below.
        applyLightSource(FlashOutput.LED);
        setupMenuListeners();
        restoreMenuState();
        setupTimerButton();

        // If the feature query fails, the default true stays, so the LED path is tried.
        try {
            flashAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception e) {
        }
        if (flashAvailable) {
            // Only API 22 goes through the permission check here; all other versions start
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                requestCameraPermission();
            } else {
                startFlash();
            }
        } else {
            // startFlash still runs so the buttons get their listeners; flashAvailable being false
            // skips initFlash.
            startFlash();
            menuButtonLayout.setVisibility(View.GONE);
            lightSource = FlashOutput.SCREEN;
            // If the warning was already seen, the screen light comes on at once; otherwise the
            // dialog's OK button switches it on.
            if (showNoLedWarning()) {
                turnLightOn();
            } else {
                offButton.setVisibility(View.VISIBLE);
            }
        }

        if (viewCount == 1) {
            logEvent("ab_test_inter_feb");
        }

        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        readRemoteConfig();

        // After a successful fetch the values are activated and read again. Only ads set up after
        // this read use the new values.
        remoteConfig.fetch().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                remoteConfigFetched = true;
                remoteConfig.activate();
                readRemoteConfig();
                Log.d("AB_TAG", "isInterstitial = " + interstitialEnabled +
                        " || launch threshold = " + remoteLaunchThreshold);
            }
        });
        // Logs the lifetime ad stats once per creation.
        logAdStats();
    }

    /**
     * Ends this instance. It resets the ad attempts, hides and destroys the banners, cancels the
     * tick timer and any pending switch-off, and releases whichever camera path is in use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adAttempts = 0;
        try {
            hideAdViews();
        } catch (Exception e) {
        }
        adLoading = false;
        // A countdown of this instance must not tick on, or switch off, after it is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        try {
            // camera is static, so releasing and nulling it here keeps a later instance from using
            // the released object.
            if (camera != null) {
                Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                camera.stopPreview();
                camera.release();
                camera = null;
            } else if (isApi23()) {
                if (cameraManager != null && flashCameraId != null && !flashCameraId.equals("")) {
                    try {
                        if (torchOn) {
                            if (cameraManager != null && flashCameraId != null) {
                                cameraManager.setTorchMode(flashCameraId, false);
                                torchOn = false;
                            }
                        }
                        cameraManager.unregisterTorchCallback(torchCallback);
                        cameraManager = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (isApi21() && cameraDevice != null) {
                Log.d("MainActivityDebug", "onDestroy() Closing camera from onDestroy() Android 6");
                // On API 21 and 22 the torch is switched off and the device is released in the
                // background.
                turnOffFlashCamera2();
            }
        } catch (Exception e) {
            Log.d("MainActivityDebug", "Error at onDestroy()");
        }

    }

    /**
     * Pauses the AdMob banner while the activity is not in front; onResume resumes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivityDebug", "onPause");
        if (adView != null) {
            adView.pause();
        }

    }

    /**
     * From API 23, each resume fades the menu button from 0.9 to full opacity over 20 seconds with
     * deceleration; fill-after keeps the final opacity once the fade ends.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Animation fadeAnimation = new AlphaAnimation(0.9f, 1.0f);
            fadeAnimation.setInterpolator(new DecelerateInterpolator());
            fadeAnimation.setDuration(20000);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onAnimationStart(Animation animation) {
                    menuButtonLayout.setAlpha(1);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fadeAnimation.setFillAfter(true);
            menuButtonLayout.startAnimation(fadeAnimation);
        }
    }

    /**
     * Starts the flash once the camera permission is granted. A refusal, including the empty
     * result of a cancelled request, asks again straight away.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startFlash();

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                }
                return;
            }
        }
    }

    /**
     * Marks the activity as running and records the resume time for click timing. It also releases
     * the wake lock taken in onStop and, on API 23 and up, registers a fresh torch callback that
     * keeps torchOn in step with the real torch.
     */
    @Override
    protected void onResume() {
        super.onResume();

        activityStopped = false;
        activityResumeTime = System.currentTimeMillis();
        Log.d("MainActivityDebug", "onResume()");

        // Working with WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            // The wake lock taken in onStop is no longer needed once the activity is in front.
            wakeLock.release();
        }
        // onStop may have set cameraManager to null, so the torch camera is looked up again before
        // registering.
        if (isApi23()) {
            if (cameraManager == null) {
                findTorchCamera();
            }
            // A callback still registered from the last resume is replaced, not added to.
            if (torchCallback != null) {
                cameraManager.unregisterTorchCallback(torchCallback);
            }
            torchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    torchOn = enabled;
                }
            };
            // A null handler delivers torch callbacks on the looper of the current thread, the
            // main thread, which is also where the click handlers read torchOn.
            cameraManager.registerTorchCallback(torchCallback, null);
        }
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Runs when the activity leaves the screen. The per-start flags are reset, so the next start
     * decides again about ads and the rating dialog. If the light stays on, a partial wake lock
     * keeps it running; if it is off, the camera resources for the current API level are released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        activityStopped = true;
        // Cleared so a rating dialog from this start does not keep hiding banners loaded on the
        // next one.
        rateDialogShown = false;
        focusHandled = false;
        adAttempts = 0;
        try {
            // Banners are destroyed when the light is off or a countdown is running; a lit light
            // without a timer keeps them.
            if (flashOff || timerRunning) {
                Log.d("MainActivityDebug", "Destroy AdViews from onStop()");
                hideAdViews();
                adLoading = false;
            }
        } catch (Exception e) {
        }
        // A lit LED or screen keeps running in the background under a partial wake lock, which is
        // created here if initFlash did not make one.
        if (!flashOff) {
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyBestFlashlight");
            }

            // With a countdown, the lock lasts the remaining time plus 20 seconds, so 60 seconds
            // gives 80000 ms; otherwise it lasts 10 minutes. The timeout releases the lock even if
            // onResume never runs.
            if (timerRunning) {
                wakeLock.acquire(timerSeconds * 1000 + 20 * 1000);
            } else {
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            }
        }

        // With the light off, the old camera is stopped and released. From API 23 the torch is
        // switched off if it is on, and the callback is dropped. On API 21 and 22 the camera2
        // device is released.
        if (flashOff) {
            Log.d("MainActivityDebug", "Flash is off now in onStop()");
            if (!isApi21()) {
                try {
                    if (cameraParameters != null) {
                        // Switch the camera_flash off
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Release the camera
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } else {
                if (isApi21()) {
                    if (isApi23()) {
                        if (cameraManager != null && flashCameraId != null && !flashCameraId.equals("")) {
                            // Switch the camera_flash off
                            try {
                                if (torchOn) {
                                    if (cameraManager != null && flashCameraId != null) {
                                        cameraManager.setTorchMode(flashCameraId, false);
                                        torchOn = false;
                                    }
                                }
                                cameraManager.unregisterTorchCallback(torchCallback);
                                cameraManager = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no torch camera known, one is looked up first so that a torch
                            // still on can be switched off.
                            findTorchCamera();
                            try {
                                if (torchOn) {
                                    if (cameraManager != null && flashCameraId != null) {
                                        cameraManager.setTorchMode(flashCameraId, false);
                                        torchOn = false;
                                    }
                                }
                                cameraManager = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Release the camera
                        try {
                            turnOffFlashCamera2();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * On the first focus after each start, decides whether ads are enabled. It then initializes
     * them unless a banner is already loading or the rating dialog has been shown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // focusHandled makes this run once per start, even though focus returns each time a dialog
        // closes.
        if (hasFocus && !focusHandled) {
            focusHandled = true;
            adsEnabled = checkAdsEnabled();
            if (adsEnabled) {
                if (!adLoading) {
                    if (!rateDialogShown) {
                        initAds();
                    }
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Keeps the holder the system hands over, for the preview on the old camera path.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    /**
     * Stops the preview and drops the holder only while the light is off; with the light on, the
     * preview is left running.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (flashOff) {
            if (camera != null) {
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            surfaceHolder = null;
        }
    }

    /**
     * Switches the LED off. flashOff is set first, then the work runs in onPreExecute, which
     * executes on the main thread inside execute() before this method returns; the background step
     * is empty. If the activity is already stopped, the camera for the current path is released as
     * well.
     */
    public void turnOffTorch() {
        flashOff = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPreExecute() {
                try {
                    if (isApi21()) {
                        if (isApi23()) {
                            // From API 23 the torch is switched off only if torchOn says it is on;
                            // a missing torch camera is looked up first.
                            if (cameraManager != null && flashCameraId != null && !flashCameraId.equals("")) {
                                if (torchOn) {
                                    if (cameraManager != null && flashCameraId != null) {
                                        cameraManager.setTorchMode(flashCameraId, false);
                                        torchOn = false;
                                    }
                                }
                            } else {
                                findTorchCamera();
                                try {
                                    if (torchOn) {
                                        if (cameraManager != null && flashCameraId != null) {
                                            cameraManager.setTorchMode(flashCameraId, false);
                                            torchOn = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (captureSession != null) {
                            // On API 21 and 22, pending captures are aborted, a single
                            // FLASH_MODE_OFF capture is sent, and captures are aborted again. The
                            // session stays open for the next switch-on.
                            try {
                                captureSession.abortCaptures();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                                captureSession.capture(captureRequestBuilder.build(), null, null);
                            } catch (Exception e) {
                            }
                            try {
                                captureSession.abortCaptures();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        // Below API 21 the OFF mode is applied through setParameters on the open
                        // camera; a null camera or null parameters end in the outer catch.
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                        camera.setParameters(cameraParameters);
                    }
                    // If the light goes off while the activity is stopped, as when a countdown
                    // ends in the background, onStop has already passed without releasing
                    // anything, so the camera is released here.
                    if (activityStopped) {
                        if (!isApi21()) {
                            try {
                                if (cameraParameters != null) {
                                    // Switch the camera_flash off
                                    if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    } else {
                                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Release the camera
                            if (camera != null) {
                                camera.stopPreview();
                                camera.release();
                                camera = null;
                            }

                        } else {
                            try {
                                turnOffFlashCamera2();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (Exception e) {

                }
            }
        }.execute();
    }

    /**
     * Hides the screen light layer and shows the off button. flashOff covers the screen light as
     * well, so the LED and screen paths share it.
     */
    public void turnOffScreenLight() {
        screenLightLayout.setVisibility(View.INVISIBLE);
        offButton.setVisibility(View.VISIBLE);
        onButton.setVisibility(View.INVISIBLE);
        flashOff = true;
    }

    /**
     * Shows the full-screen light layer and marks the light as on.
     */
    public void turnOnScreenLight() {
        screenLightLayout.setVisibility(View.VISIBLE);
        offButton.setVisibility(View.INVISIBLE);
        onButton.setVisibility(View.VISIBLE);
        flashOff = false;
    }

    /**
     * Switches the LED on, mirroring turnOffTorch: the work runs in onPreExecute on the main
     * thread inside execute(). From API 23 the torch is set through CameraManager. On API 21 and
     * 22 a closed device is reopened and a torch capture is sent if a session exists; otherwise
     * onConfigured sends it. Below that, the old camera gets TORCH or ON. Errors are swallowed.
     */
    public void turnOnTorch() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    flashOff = false;
                    if (isApi21()) {
                        if (isApi23()) {
                            if (cameraManager != null && flashCameraId != null && !flashCameraId.equals("")) {
                                if (!torchOn) {
                                    if (cameraManager != null && flashCameraId != null) {
                                        cameraManager.setTorchMode(flashCameraId, true);
                                        torchOn = true;
                                    }
                                }
                            } else {
                                findTorchCamera();
                                try {
                                    if (!torchOn) {
                                        if (cameraManager != null && flashCameraId != null) {
                                            cameraManager.setTorchMode(flashCameraId, true);
                                            torchOn = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // After releaseCamera2 the device is null, so initFlash reopens it;
                            // the torch request then waits for onConfigured, which checks
                            // flashOff.
                            if (cameraDevice == null) {
                                initFlash();
                            }
                            if (captureRequestBuilder != null && captureSession != null) {
                                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                                captureSession.capture(captureRequestBuilder.build(), null, null);
                            }
                        }
                    } else {
                        if (camera == null) {
                            initFlash();
                        }
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }
                        camera.setParameters(cameraParameters);
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Receives the camera2 device opened by openCamera2 and builds what the torch needs: a capture
     * request with auto-exposure on, an offscreen SurfaceTexture as its target, and a capture
     * session whose setup continues in CaptureSessionCallback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class CameraDeviceCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {
            Log.d("MainActivityDebug", "onOpened: camera device opened");
            cameraDevice = camera;

            // create request
            try {
                // The still-capture template is only the base of the request; the flash mode is
                // set on it each time the torch changes.
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                Log.d("MainActivityDebug", "onOpened: Capture request created");
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                Log.d("MainActivityDebug", "onOpened: Capture request set to AE_MODE");

                // prepare list of surfaces to be used in capture requests
                surfaceTexture = new SurfaceTexture(1);
                // The texture's buffer is sized to the size chooseOutputSize picks from those the
                // camera offers for a SurfaceTexture.
                Size chosen = chooseOutputSize(cameraDevice.getId());
                surfaceTexture.setDefaultBufferSize(chosen.getWidth(), chosen.getHeight());
                Surface surface = new Surface(surfaceTexture);
                List<Surface> surfaces = new ArrayList<>();
                surfaces.add(surface);
                // The same surface is the session's only output and the request's target; a
                // request must target one of its session's outputs to be accepted.
                captureRequestBuilder.addTarget(surface);

                // create capture session
                cameraDevice.createCaptureSession(surfaces, new CaptureSessionCallback(), null);
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d("MainActivityDebug", "onDisconnected");
            // Closed and cleared, so the next switch-on opens the camera again.
            camera.close();
            cameraDevice = null;
        }

        /**
         * An error is handled the same way as a disconnect; the error code is only received, not
         * examined.
         */
        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("MainActivityDebug", "onError");
            camera.close();
            cameraDevice = null;
        }
    }

    /**
     * Finishes the camera2 setup once the session is ready. It stores the session, hands the
     * builder and session to the controller created earlier, and switches the torch on if the
     * light is meant to be on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            Log.d("MainActivityDebug", "onConfigured: Capture session created");
            captureSession = session;
            if (flashController != null) {
                flashController.setRequestBuilder(captureRequestBuilder);
                flashController.setCaptureSession(captureSession);
            }
            // flashOff is false when the light was switched on while the camera was still opening,
            // so that switch-on is carried out here.
            if (!flashOff) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                try {
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        }

        /**
         * A failed configuration leaves captureSession null, so torch requests that check it do
         * nothing.
         */
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.d("MainActivityDebug", "onConfigureFailed");
        }
    }

    /**
     * Once-a-second tick that runs its work on the main thread, where timerSeconds and the views
     * are touched. It counts down and refreshes the stopwatch while seconds remain and the light
     * is on; otherwise it cancels the timer and clears timerRunning. The actual switch-off is done
     * by the handler posted in startCountdown.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: from 3 seconds the ticks show 2s, 1s and 00s, and the next tick
                    // cancels the timer.
                    if (timerSeconds != 0 && !flashOff) {
                        timerSeconds--;
                        updateStopwatch(timerSeconds);
                    } else {
                        // Clearing timerRunning lets onStop use the ten-minute wake lock and keeps
                        // turnLightOff from zeroing a preset.
                        countdownTimer.cancel();
                        timerRunning = false;
                    }
                }
            });

        }
    }
}
