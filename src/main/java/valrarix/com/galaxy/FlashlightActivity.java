/*
 * Runs a flashlight screen that switches the LED, the white screen or both on and off, with a
 * strobe, an auto-off countdown and links to morse and screen-light activities. Buttons call
 * showFlashOn or showFlashOff, which flip the shared flashOff flag and route by outputMode to the
 * hardware methods; a FlashController receives the Camera2 request builder and session and runs
 * the strobe on its own thread. On Android 5 those Camera2 objects arrive later, through
 * CameraStateCallback and then SessionStateCallback, which pass them to the controller again.
 * Lifecycle methods release or keep the camera depending on flashOff, returningFromChild and
 * stoppedInBackground. Ad consent, a banner chain with two fallbacks, interstitials, remote
 * config, analytics and purchase checks run alongside.
 */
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
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.ads.metadata.MetaData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

/**
 * Drives the light through one of three camera paths picked by API level: Camera1 parameters below
 * Android 5, a Camera2 capture session with FLASH_MODE on Android 5.x, and
 * CameraManager.setTorchMode from Android 6. The light can also be the white screen, or both at
 * once. flashOff is true while the light is off.
 */
@SuppressWarnings("deprecation")
public class FlashlightActivity extends BaseActivity implements SurfaceHolder.Callback {

    // true for advanced features, false for simple mode
    private boolean advancedMode = true;

    // current light mode: steady flashlight or strobe
    private FlashMode lightMode = FlashMode.FLASHLIGHT;

    // View used to display turn on / turn off button
    ImageView onOffButton;

    // preview surface needed below Android 5 for camera usage
    private SurfaceHolder surfaceHolder;

    // Camera 1 params
    Camera.Parameters cameraParameters;
    /**
     * Camera1 handle, used only below Android 5; it is static, so it outlives the instance and is
     * released and nulled in onStop, onBackPressed, onDestroy and turnFlashOff.
     */
    public static Camera camera;

    // seconds left until the countdown timer turns the light off
    public static int countdownSeconds;

    // number of views, stored in preferences
    int viewCount = 0;

    // handler to close flash after some time delay (countdown timer)
    Handler handler;

    // true after the activity was stopped and moved to background
    boolean stoppedInBackground;

    //  indicates if screen was on when we have open the Activity
    boolean screenOnAtStart;

    // launch count, used to decide when to show the rate dialog
    int launchCount;

    //  interstitial ads manager
    InterstitialDialogManager interstitialManager;

    /**
     * Set true after each banner loadAd call and cleared when a load fails or in onDestroy.
     */
    private boolean adLoading;
    /**
     * Current banner view; the failure listeners set it to null, which is what lets onResume start
     * another load.
     */
    AdView bannerAd;

    /**
     * Created below Android 5 in openCamera, or in onStop when the light stays on in the
     * background.
     */
    PowerManager powerManager;
    /**
     * Partial wake lock acquired with a timeout in onStop while the light is on, and released in
     * onResume.
     */
    PowerManager.WakeLock wakeLock;

    // current strobe mode, value 0 means normal mode, other value = strobe speed
    int strobeMode = 0;
    /**
     * Strobe on time in milliseconds, copied into the controller's onDuration; strobe levels 1, 2
     * and 3 use 600, 350 and 160.
     */
    int strobeOnMs = 600;
    /**
     * Strobe off time in milliseconds, copied into offDuration; levels 1, 2 and 3 use 150, 200 and
     * 160.
     */
    int strobeOffMs = 150;

    /**
     * Read from preferences once in onCreate; when true, the ad holder is hidden and the ads SDK
     * is not initialized.
     */
    public boolean premiumUser = false;
    /**
     * Set only after the ads SDK reports initialization done; onResume needs it before starting a
     * banner load.
     */
    public boolean adsInitialized = false;
    /**
     * Banner size name from remote config, reset to its default together with the unit id when the
     * id comes back empty.
     */
    private String adSizeName = "FULL_WIDTH";
    /**
     * Banner unit id from remote config, used only by loadBannerAd; the two fallback loaders set
     * fixed ids.
     */
    private String remoteAdUnitId = "YOUR_BANNER_AD_UNIT_ID";

    /**
     * True when openCamera in initCameraFlash returned without throwing; onStart only re-lights
     * the flash when this is set.
     */
    boolean cameraReady;
    // true while the light is off
    volatile boolean flashOff;
    /**
     * Set just before starting the morse or screen-light activity, so the onStop that follows
     * treats the stop as a move to a child screen, and the next onStart clears it instead of
     * turning the light on.
     */
    private boolean returningFromChild;

    /**
     * Result of openCamera2 on Android 5, or of isTorchModeOn below it.
     */
    boolean cameraOpened = true;
    /**
     * Taken from FEATURE_CAMERA_FLASH in onCreate; when false, onCreate skips camera setup and
     * initCameraFlash skips openCamera.
     */
    boolean hasFlashFeature = true;
    // Camera 2 params
    private CameraDevice cameraDevice;
    /**
     * Camera2 session created in SessionStateCallback.onConfigured; null before that and after
     * releaseCamera2.
     */
    private CameraCaptureSession captureSession;
    /**
     * Created in openCamera2 or findFlashCamera; onStop and onDestroy set it to null on Android
     * 6+, and the on/off paths look it up again.
     */
    private CameraManager cameraManager;
    /**
     * Still-capture request whose FLASH_MODE is switched between TORCH and OFF; built in
     * CameraStateCallback.onOpened.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Offscreen texture that gives the Camera2 session a target; released in releaseCamera2.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Chooses the light: LED drives the camera flash, SCREEN the white background, and any other
     * value both, in showFlashOn and showFlashOff.
     */
    private FlashOutput outputMode = FlashOutput.LED;
    /**
     * Registered in onResume on Android 6+ to mirror the system torch state into torchEnabled;
     * unregistered in onStop and onDestroy.
     */
    public CameraManager.TorchCallback torchCallback;
    /**
     * Flash camera id found by findFlashCamera for setTorchMode; openCamera2 looks up its own id
     * separately through findFlashCameraId.
     */
    private String cameraId;
    /**
     * Last known torch state; every setTorchMode call is guarded by it, so the torch is switched
     * on only when this is false and off only when it is true.
     */
    private boolean torchEnabled;

    // drives the strobe and turns the light on or off
    FlashController torchController;

    /**
     * Reset to 0 in onStop and onDestroy.
     */
    int sessionCounter = 0;
    String adUnitId = "ca-app-pub-3940256099942544/6300978111";
    /**
     * A final int with a constant initializer is a compile-time constant, which is what lets
     * onRequestPermissionsResult use it as a switch case label.
     */
    private final int cameraPermissionRequestCode = 1234567;
    private ImageView menuButton;
    /**
     * Camera1 flash modes; stays null on Android 5 and newer, so the Camera1 checks there fall
     * through to their else branches.
     */
    private List<String> supportedFlashModes;
    private BillingClient billingClient;
    /**
     * Set in onCreate when the app is not yet rated and has launched more than three times; the
     * off tap reads it to skip the interstitial, and showRateDialog clears it.
     */
    private boolean rateDialogPending;

    /**
     * True from the start of each banner load until the ad loads or fails; onResume will not start
     * a load while it is set.
     */
    boolean bannerLoading;
    /**
     * Remote config key for the banner size name.
     */
    private String adSizeKey = "remote_adaptive_size";
    /**
     * Remote config key for the banner unit id.
     */
    private String adIdKey = "remote_adaptive_id";
    FirebaseRemoteConfig remoteConfig;
    private ImageView screenLightButton;
    /**
     * Created on first use in logEvent.
     */
    private FirebaseAnalytics firebaseAnalytics;

    // Strobe and timer UI elements
    ImageView strobeSwitch;
    /**
     * Shown when strobe level is 0, hidden while a level number is displayed.
     */
    ImageView strobeIcon;
    TextView strobeModeText;
    /**
     * The timer button; its image switches between the enabled and disabled backgrounds.
     */
    ImageView timerBackground;
    ImageView timerIcon;
    TextView timerText;

    /**
     * Set true when the rate dialog is shown and cleared in onStop when the app goes to the
     * background.
     */
    boolean rateDialogShown;
    /**
     * True while a countdown Timer is scheduled; CountdownTask clears it when the count reaches 0
     * or the light is off.
     */
    boolean countdownActive;
    /**
     * Loaded from preferences in checkConsent; NON_PERSONAL_CONSENT_ONLY makes each banner request
     * ask for non-personalized ads.
     */
    ConsentStatus consentStatus;

    /**
     * True on API 21 and up, the level where the Camera2 paths start.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True on API 23 and up, the level where CameraManager.setTorchMode is used instead of a
     * capture session.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Runs only when both the device and the session exist: it aborts pending captures, sends one
     * FLASH_MODE_OFF capture, and then releases the session, texture and device on a background
     * AsyncTask. If the AsyncTask cannot be started, it releases inline instead. Failures are
     * logged rather than thrown.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeCamera() throws Exception {
        if (cameraDevice != null && captureSession != null) {
            try {
                try {
                    // Pending captures are aborted first so the OFF request below is not queued
                    // behind earlier TORCH requests.
                    captureSession.abortCaptures();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                captureSession.capture(captureRequestBuilder.build(), null, null);
                Log.d("MainActivityDebug", "close(): turning flash off");
            } catch (Throwable th) {
                Log.d("MainActivityDebug", "close(): Failed to turn flash off");
            }

            // releaseCamera2 nulls cameraDevice and captureSession, so later calls to this method
            // do nothing until the camera is opened again.
            try {
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            releaseCamera2();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        return null;
                    }
                }.execute();

            } catch (Exception e) {
                try {
                    releaseCamera2();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a consent dialog that cannot be cancelled, so the user has to pick one of the two
     * buttons. Each button stores the choice as the enum name plus a timestamp, sets consentStatus
     * and calls initInterstitialAd, which then finds a resolved status in checkConsent and goes on
     * to load ads.
     */
    private void showGdprDialog() {
        final Dialog dialog = new Dialog(this);

        try {
            if (dialog.getWindow() != null) {
                // A transparent window background leaves only the inflated layout's own background
                // visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Together with the next line, neither back nor a tap outside closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.gdpr_dialog, null);
        dialog.setContentView(view);

        TextView text = dialog.findViewById(R.id.tvText2);
        // LinkMovementMethod makes the anchor in the HTML text open when tapped.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(Html.fromHtml("This service (including it's partners) collects unique identifiers on your device to show you ads. You can change your choice at anytime by email to us. <a href=\"http://privacy-policy.example/policy.html\">Learn more</a>."));
        text.setMovementMethod(LinkMovementMethod.getInstance());

        Button btAgree = dialog.findViewById(R.id.btnAgreenPersonalized);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("GDPR_CONSENT", "AGREE FOR PERSONALIZED");
                ConsentStatus consent = ConsentStatus.PERSONAL_CONSENT;
                // Stored as the enum name so checkConsent and hasPersonalConsent can parse it back
                // with ConsentStatus.valueOf.
                PrefsHelper.setPrefString(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", consent.toString());
                PrefsHelper.setPrefLong(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "DATE_OF_CONSENT", System.currentTimeMillis());
                consentStatus = consent;
                initInterstitialAd();
            }
        });
        Button btNonPersonalized = dialog.findViewById(R.id.btAgreeNonPersonalised1);
        btNonPersonalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                consentStatus = ConsentStatus.NON_PERSONAL_CONSENT_ONLY;
                PrefsHelper.setPrefString(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", consentStatus.toString());
                PrefsHelper.setPrefLong(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "DATE_OF_CONSENT", System.currentTimeMillis());
                Log.d("GDPR_CONSENT", "Agree for NPA");
                initInterstitialAd();
            }
        });
        dialog.show();
    }

    /**
     * Destroys and hides the banner but keeps the bannerAd reference, so onResume's null check
     * does not start a new load afterwards.
     */
    private void destroyBannerAd() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        try {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once before the remote fetch, with the currently active values, and again after a
     * fetch activates new ones. An empty unit id restores both the default id and the default
     * size.
     */
    private void fetchRemoteAdConfig() {
        if (remoteConfig != null) {
            adSizeName = remoteConfig.getString(adSizeKey);
            remoteAdUnitId = remoteConfig.getString(adIdKey);
        }
        // FirebaseRemoteConfig.getString returns an empty string for a key with no value, which is
        // the case this check catches.
        if (remoteAdUnitId.equals("")) {
            remoteAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
            adSizeName = "FULL_WIDTH";
        }
    }

    /**
     * Decides by the locale's country code, not by location: the code is compared with each entry
     * of EeaCountries.countries by exact, case-sensitive string match. From Android 7 the first
     * locale of the locale list is used.
     */
    private boolean isEeaCountry() {
        String userCountryCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            userCountryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            userCountryCode = getResources().getConfiguration().locale.getCountry();
        }
        for (int i = 0; i < EeaCountries.countries.length; i++) {
            if (EeaCountries.countries[i].equals(userCountryCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from the menu: outside the EEA it stores NOT_EEA first, but it still starts the
     * server check and shows the dialog, so the button the user picks overwrites that value.
     */
    private void ensureGdprConsent() {
        if (!isEeaCountry()) {
            consentStatus = ConsentStatus.NOT_EEA;
            PrefsHelper.setPrefString(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", consentStatus.toString());
        }
        requestLocation();
        showGdprDialog();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String findFlashCameraId() {
        String result = "";
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {

                // use the first camera that is not front-facing and has a flash
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

                int lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

                // Only front-facing lenses are excluded, so back and external cameras both
                // qualify.
                if (lensFacing != CameraCharacteristics.LENS_FACING_FRONT
                        && cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    return cameraId;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Width in dp is the pixel width divided by density, minus padding. Example: 1080 px at
     * density 2.625 gives 411.43, cast to 411 dp, so with padding 0 an anchored adaptive banner
     * 411 dp wide is requested.
     */
    private AdSize getAdSize(int padding) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels =  outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density) - padding;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Plain GET with a 15 second connect timeout and a 10 second read timeout; the body is read
     * line by line and parsed as one JSON object. IOException and JSONException go to the caller.
     * Android throws NetworkOnMainThreadException for network calls on the UI thread, so it is
     * only called from requestLocation's background task.
     */
    public static JSONObject fetchEeaStatus(Context context) throws IOException, JSONException {
        URL url = new URL("http://adservice.google.com/getconfig/pubvendors");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setDoOutput(true);
        urlConnection.connect();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        try {
            while ((inputLine = in.readLine()) != null) {
                // readLine strips line endings, so a newline is added back; the JSON parser
                // ignores it.
                response.append(inputLine + "\n");
            }
        } finally {
            in.close();
            urlConnection.disconnect();
        }

        return new JSONObject(response.toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Size getSmallestOutputSize(String cameraId) throws Exception {
        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
        Size smallestSize = null;

        Size[] outputSizes = cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        ).getOutputSizes(SurfaceTexture.class);

        // The exception makes onOpened stop before creating a capture session.
        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }

        smallestSize = outputSizes[0];
        for (Size s : outputSizes) {
            if (smallestSize.getWidth() >= s.getWidth() && smallestSize.getHeight() >= s.getHeight()) {
                smallestSize = s;
            }
        }
        return smallestSize;
    }

    /**
     * Does nothing on small screens. Otherwise checkConsent must report a resolved status; if it
     * shows the consent dialog instead, that dialog's buttons call back into this method. The
     * banner is then loaded, and an interstitial is prepared only for non-premium users with a
     * stored choice.
     */
    private void initInterstitialAd() {
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return;
        }
        if (checkConsent()) {
            Log.d("MainActivityDebug","Consent checked, init ad");
            loadBannerAd();
            if (!premiumUser && hasPersonalConsent(this)) {
                ConsentStatus consent;
                consent = ConsentStatus.valueOf(PrefsHelper.getPrefString(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", ConsentStatus.UNKNOWN.toString()));
                // An existing manager is kept unless isAdRequestable says a new request may be
                // made; otherwise a fresh manager is created and loaded.
                if (interstitialManager != null && !interstitialManager.isAdRequestable()) {
                    Log.d("MainActivityDebug", "Interstitial is already initialized or loaded");
                } else {
                    Log.d("MainActivityDebug", "Interstitial needs to be initialized and loaded");
                    interstitialManager = new InterstitialDialogManager(this, new InterstitialDialogManager.AdImpressionListener() {
                        @Override
                        public void onAdShown() {
                        }
                    });
                    interstitialManager.loadAd();
                }
            }
        }
    }

    /**
     * First step of the banner chain: each attempt puts a new AdView into ad_holder, replacing its
     * children. A failure here calls loadBannerFallbackOne, whose failure calls
     * loadBannerFallbackTwo.
     */
    private void loadBannerAd() {
        bannerLoading = true;
        try {
            // Layouts without ad_holder get no banner, and bannerLoading stays true in that case.
            if (findViewById(R.id.ad_holder) == null) {
                return;
            }
            bannerAd = new AdView(this);
            bannerAd.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Anchored adaptive size for the full screen width in the current orientation.
            bannerAd.setAdSize(getAdSize(0));

            if (remoteAdUnitId == null || adSizeName.equals("")) {
                remoteAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
            }

            bannerAd.setAdUnitId(remoteAdUnitId);
            ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
            ((LinearLayout) findViewById(R.id.ad_holder)).addView(bannerAd);

            // Devices with these ids receive test ads instead of live ones through the request
            // configuration.
            List<String> testDeviceIds = Arrays.asList("B9FCB16AEABE8312AD5310DE43EB75DC",
                    "73AA3AFF5D4D33F7DC4176B4F021CEDD", "DBBF4792E2C0FB37F27B7B5918860B21",
                    "C13CBA8E411297184655DA83B8C1773B", "F928F194A8CA092E79A39F9B7351F3C0",
                    "ACEF47BEEB9EE4F0E860103FE7DEF351", "3BE226A1975BC83F649BC1955EB9F53B",
                    "CBB6222933B58E90F4B79553E97EFDA7", "907B3420AC4ECA27A5710106DAD72DCE",
                    "F150E955C0F02C0A5A770F6470589926", "B44F61779DC81B1F9F725F59FCBD1B44");

            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            // Registers a test device for the Facebook Audience Network SDK in the same way.
            AdSettings.addTestDevice("a3da0984-aebc-4cb0-b957-fe5dde18b652");

            AdRequest.Builder builder = new AdRequest.Builder();
            // The "npa" extra set to "1" asks the AdMob adapter for non-personalized ads when the
            // user chose that option.
            if (this.consentStatus == ConsentStatus.NON_PERSONAL_CONSENT_ONLY) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            AdRequest request = builder.build();

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.d("MainActivityDebug", "Ads Banner Failed To Load : " + loadAdError);
                    // Clearing bannerAd and bannerLoading lets onResume start the chain again if
                    // the fallbacks also fail.
                    FlashlightActivity.this.adLoading = false;
                    FlashlightActivity.this.bannerLoading = false;
                    FlashlightActivity.this.bannerAd = null;
                    loadBannerFallbackOne();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("ADS", "Smart loaded");
                    // The banner is kept only for a plain LED flashlight with no countdown
                    // running; in strobe or screen output, or during a countdown, it is destroyed
                    // and the method returns before clearing bannerLoading.
                    if (outputMode != FlashOutput.LED || lightMode != FlashMode.FLASHLIGHT || countdownActive) {
                        if (bannerAd != null) {
                            bannerAd.destroy();
                            return;
                        }
                    }
                    bannerLoading=false;
                }
            });

            bannerAd.loadAd(request);
            adLoading = true;
        } catch (Exception e) {
            Log.d("MainActivityDebug", "Exception");
        }
    }

    /**
     * Camera1 only: true when the camera lists ON or TORCH among its flash modes, and false while
     * the list is null.
     */
    private boolean isTorchModeOn() {
        return supportedFlashModes != null &&
                (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) ||
                        supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
    }

    /**
     * Reads the is_request_in_eea_or_unknown flag from the server reply; getBoolean throws
     * JSONException when the key is missing.
     */
    public static Boolean requestIsEeaOrUnknown(Context context) throws IOException, JSONException {
        JSONObject eeaStatus = fetchEeaStatus(context);
        return eeaStatus != null ? eeaStatus.getBoolean("is_request_in_eea_or_unknown") : null;
    }

    /**
     * Runs the server check on a background thread and posts the result to the UI thread. Errors
     * are only logged, so the status set from the locale or the dialog stays in place.
     */
    private void requestLocation() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Log.d("GDPR_CONSENT", "Get location");
                    final Boolean eeaStatus = requestIsEeaOrUnknown(FlashlightActivity.this);
                    if (eeaStatus != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("GDPR_CONSENT", "Location received");
                                onLocationReceived(eeaStatus);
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
     * Applies cached values at once, then fetches and activates new ones. The listener is bound to
     * this activity, so it is removed when the activity stops. A false result means nothing new
     * was activated and nothing is changed. Any exception during setup is ignored.
     */
    private void initRemoteConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            fetchRemoteAdConfig();
            remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        if (!task.getResult()) {
                            return;
                        }
                        FlashlightActivity.this.fetchRemoteAdConfig();
                        // The remote flag can only switch advanced mode on, and it is saved, so
                        // later launches start in advanced mode even without the flag.
                        if (remoteConfig.getBoolean("advanced_by_default")) {
                            FlashlightActivity.this.advancedMode = true;
                            PrefsHelper.setPrefBoolean(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_IS_ADVANCED", FlashlightActivity.this.advancedMode);
                            // The morse holder becomes visible only from Android 6, the same gate
                            // used in onCreate and in the menu.
                            if (findViewById(R.id.morse_holder) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                findViewById(R.id.morse_holder).setVisibility(View.VISIBLE);
                            }
                            findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    Log.d("MainActivityDebug", "Remote config fetch failed");
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sends one event with a single string parameter; analytics failures are ignored.
     */
    private void logEvent(String event, String key, String value) {
        try {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            firebaseAnalytics.logEvent(event, bundle);
        } catch (Exception ex) {
        }
    }

    /**
     * Only a false reply acts: it stores NOT_EEA, replacing any earlier choice, while a true reply
     * leaves the dialog's result in place.
     */
    private void onLocationReceived(boolean eeaStatus) {
        if (!eeaStatus) {
            Log.d("GDPR_CONSENT", "Not EEA saved");
            consentStatus = ConsentStatus.NOT_EEA;
            PrefsHelper.setPrefString(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", consentStatus.toString());
        }
    }

    /**
     * Second step of the banner chain; it repeats loadBannerAd with a fixed unit id, and on
     * failure calls loadBannerFallbackTwo.
     */
    private void loadBannerFallbackOne() {
        bannerLoading = true;
        try {
            if (findViewById(R.id.ad_holder) == null) {
                return;
            }
            bannerAd = new AdView(this);
            bannerAd.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            bannerAd.setAdSize(getAdSize(0));

            if (remoteAdUnitId == null || adSizeName.equals("")) {
                remoteAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
            }

            // The unit id here is fixed, so the remoteAdUnitId adjustment above does not change
            // this banner.
            bannerAd.setAdUnitId("YOUR_FALLBACK_BANNER_AD_UNIT_ID_1");
            ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
            ((LinearLayout) findViewById(R.id.ad_holder)).addView(bannerAd);

            List<String> testDeviceIds = Arrays.asList("B9FCB16AEABE8312AD5310DE43EB75DC",
                    "73AA3AFF5D4D33F7DC4176B4F021CEDD", "DBBF4792E2C0FB37F27B7B5918860B21",
                    "C13CBA8E411297184655DA83B8C1773B", "F928F194A8CA092E79A39F9B7351F3C0",
                    "ACEF47BEEB9EE4F0E860103FE7DEF351", "3BE226A1975BC83F649BC1955EB9F53B",
                    "CBB6222933B58E90F4B79553E97EFDA7", "907B3420AC4ECA27A5710106DAD72DCE",
                    "F150E955C0F02C0A5A770F6470589926", "B44F61779DC81B1F9F725F59FCBD1B44");

            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            AdSettings.addTestDevice("a3da0984-aebc-4cb0-b957-fe5dde18b652");

            AdRequest.Builder builder = new AdRequest.Builder();
            if (this.consentStatus == ConsentStatus.NON_PERSONAL_CONSENT_ONLY) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            AdRequest request = builder.build();

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.d("MainActivityDebug", "Ads Banner Failed To Load : " + loadAdError);
                    FlashlightActivity.this.adLoading = false;
                    FlashlightActivity.this.bannerLoading = false;
                    FlashlightActivity.this.bannerAd = null;
                    loadBannerFallbackTwo();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("ADS", "Smart loaded");
                    if (outputMode != FlashOutput.LED || lightMode != FlashMode.FLASHLIGHT || countdownActive) {
                        if (bannerAd != null) {
                            bannerAd.destroy();
                            return;
                        }
                    }
                    bannerLoading=false;
                }
            });

            bannerAd.loadAd(request);
            adLoading = true;
        } catch (Exception e) {
            Log.d("MainActivityDebug", "Exception");
        }
    }

    /**
     * Last step of the banner chain: a failure here only clears bannerAd and bannerLoading, so the
     * next onResume after ads are initialized starts again with loadBannerAd.
     */
    private void loadBannerFallbackTwo() {
        bannerLoading = true;
        try {
            if (findViewById(R.id.ad_holder) == null) {
                return;
            }
            bannerAd = new AdView(this);
            bannerAd.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            bannerAd.setAdSize(getAdSize(0));

            if (remoteAdUnitId == null || adSizeName.equals("")) {
                remoteAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
            }

            bannerAd.setAdUnitId("YOUR_FALLBACK_BANNER_AD_UNIT_ID_2");
            ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
            ((LinearLayout) findViewById(R.id.ad_holder)).addView(bannerAd);

            List<String> testDeviceIds = Arrays.asList("B9FCB16AEABE8312AD5310DE43EB75DC",
                    "73AA3AFF5D4D33F7DC4176B4F021CEDD", "DBBF4792E2C0FB37F27B7B5918860B21",
                    "C13CBA8E411297184655DA83B8C1773B", "F928F194A8CA092E79A39F9B7351F3C0",
                    "ACEF47BEEB9EE4F0E860103FE7DEF351", "3BE226A1975BC83F649BC1955EB9F53B",
                    "CBB6222933B58E90F4B79553E97EFDA7", "907B3420AC4ECA27A5710106DAD72DCE",
                    "F150E955C0F02C0A5A770F6470589926", "B44F61779DC81B1F9F725F59FCBD1B44");

            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            AdSettings.addTestDevice("a3da0984-aebc-4cb0-b957-fe5dde18b652");

            AdRequest.Builder builder = new AdRequest.Builder();
            if (this.consentStatus == ConsentStatus.NON_PERSONAL_CONSENT_ONLY) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            AdRequest request = builder.build();

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.d("MainActivityDebug", "Ads Banner Failed To Load : " + loadAdError);
                    FlashlightActivity.this.adLoading = false;
                    FlashlightActivity.this.bannerLoading = false;
                    FlashlightActivity.this.bannerAd = null;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("ADS", "Smart loaded");
                    if (outputMode != FlashOutput.LED || lightMode != FlashMode.FLASHLIGHT || countdownActive) {
                        if (bannerAd != null) {
                            bannerAd.destroy();
                            return;
                        }
                    }
                    bannerLoading=false;
                }
            });

            bannerAd.loadAd(request);
            adLoading = true;
        } catch (Exception e) {
            Log.d("MainActivityDebug", "Exception");
        }
    }

    // sets up the morse, on/off and strobe buttons
    private void setupMorseButton() {
        // Some layouts have no morse icon. returningFromChild is set before startActivity so the
        // onStop that follows takes the child-activity branch.
        if (findViewById(R.id.morse_icon) != null) {
            findViewById(R.id.morse_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlashlightActivity.this.logEvent("open_morse", "simple", "simple");
                    Intent intent = new Intent(FlashlightActivity.this, MorseSignalActivity.class);
                    returningFromChild = true;
                    FlashlightActivity.this.startActivity(intent);
                }
            });
        }

        // While the light is off, the first branch switches it on. In flashlight mode
        // it also sets stopped on the controller. In strobe mode the controller gets the
        // current camera objects (they may have been replaced after a reopen) and is started on a
        // new thread.
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MainActivityDebug", "Off clicked");
                // flashOff true means the light is currently off, so this tap turns it on.
                if (FlashlightActivity.this.flashOff) {
                    if (FlashlightActivity.this.lightMode == FlashMode.FLASHLIGHT) {
                        FlashlightActivity.this.showFlashOn();

                        if (FlashlightActivity.this.torchController != null) {
                            // Steady mode only sets the stopped flag; the strobe branch below
                            // clears it before starting a thread.
                            FlashlightActivity.this.torchController.stopped = true;
                        }
                    } else {
                        FlashlightActivity.this.showFlashOn();

                        // The controller is created here if initCameraFlash never ran, for example
                        // when the device reports no flash feature; only the else branch updates
                        // its output mode.
                        if (torchController == null) {
                            torchController = FlashController.create(true, outputMode, FlashlightActivity.this);
                            torchController.setRequestBuilder(captureRequestBuilder);
                            torchController.setCaptureSession(captureSession);
                        } else {
                            torchController.setRequestBuilder(captureRequestBuilder);
                            torchController.setCaptureSession(captureSession);
                            torchController.setOutput(outputMode);
                        }
                        torchController.stopped = false;

                        torchController.onDuration = strobeOnMs;
                        torchController.offDuration = strobeOffMs;

                        // Each tap that starts the strobe launches a new thread running the
                        // controller, so the durations are set on it before start.
                        new Thread(torchController).start();
                    }

                    // A duration chosen with the timer while the light was off starts counting
                    // down once the light comes on.
                    if (countdownSeconds > 0) {
                        startCountdown();
                    }
                } else {
                    //  remove handlers that turns off the flash
                    if (FlashlightActivity.this.handler != null) {
                        // Removes the pending timeout Runnable so a manual off is not followed by
                        // a second switch-off.
                        FlashlightActivity.this.handler.removeCallbacksAndMessages(null);
                    }

                    boolean rated = PrefsHelper.getPrefBoolean(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_IS_RATED", false);
                    // Read before showRateDialog clears it.
                    boolean ratePending = FlashlightActivity.this.rateDialogPending;

                    // The rated flag is saved before the dialog appears, so it shows at most once,
                    // whichever button is pressed. Example: on the fourth launch, launchCount is 4
                    // and the first off tap shows it.
                    if (!rated && FlashlightActivity.this.launchCount > 3) {
                        PrefsHelper.setPrefBoolean(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_IS_RATED", true);
                        showRateDialog();
                    }

                    if (FlashlightActivity.this.lightMode == FlashMode.FLASHLIGHT) {
                        FlashlightActivity.this.showFlashOff();

                        if (FlashlightActivity.this.torchController != null) {
                            // showFlashOff has just set flashOff to true, so this passes false to
                            // the controller.
                            FlashlightActivity.this.torchController.applyFlash(!flashOff, false);
                        }

                        if (FlashlightActivity.this.interstitialManager != null && FlashlightActivity.this.interstitialManager.isAdReady()) {
                            // The value read before showRateDialog is used, so the interstitial is
                            // skipped on the tap that shows the rate dialog.
                            if (!ratePending) {
                                FlashlightActivity.this.interstitialManager.showWithDelay();
                            }
                        }
                    } else {
                        FlashlightActivity.this.showFlashOff();

                        if (FlashlightActivity.this.torchController != null) {
                            // In strobe mode the controller is told the light is now off and given
                            // the current torch state.
                            FlashlightActivity.this.torchController.applyFlash(!flashOff, torchEnabled);
                        }
                    }
                }
            }
        });

        strobeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves the strobe level 0 to 1 to 2 to 3 and back to 0. Example: level 2
                // sets 350 ms on and 200 ms off, one flash every 550 ms.
                if (strobeMode == 0) {
                    strobeMode = 1;
                    lightMode = FlashMode.STROBE;
                    strobeOnMs = 600;
                    strobeOffMs = 150;
                    strobeSwitch.setImageDrawable(getResources().getDrawable(R.drawable.enabled_option_background));
                    strobeIcon.setVisibility(View.GONE);
                    strobeModeText.setVisibility(View.VISIBLE);
                    strobeModeText.setText(String.valueOf(strobeMode));
                    // start the strobe if the light is on
                    if (!flashOff) {
                        showFlashOn();
                        if (torchController == null) {
                            torchController = FlashController.create(true, outputMode, FlashlightActivity.this);
                            torchController.setRequestBuilder(captureRequestBuilder);
                            torchController.setCaptureSession(captureSession);
                        } else {
                            torchController.setCaptureSession(captureSession);
                            torchController.setRequestBuilder(captureRequestBuilder);
                        }
                        torchController.stopped = false;
                        torchController.onDuration = strobeOnMs;
                        torchController.offDuration = strobeOffMs;
                        // The controller is told whether the torch is on at the moment its thread
                        // starts.
                        torchController.setTorchState(torchEnabled);
                        new Thread(torchController).start();
                    }
                } else if (strobeMode == 1) {
                    strobeMode = 2;
                    strobeModeText.setText(String.valueOf(strobeMode));
                    strobeOnMs = 350;
                    strobeOffMs = 200;
                    // Levels 2 and 3 write the new durations into the existing controller instead
                    // of starting another thread.
                    torchController.onDuration = strobeOnMs;
                    torchController.offDuration = strobeOffMs;
                } else if (strobeMode == 2) {
                    strobeMode = 3;
                    strobeModeText.setText(String.valueOf(strobeMode));
                    strobeOnMs = 160;
                    strobeOffMs = 160;
                    torchController.onDuration = strobeOnMs;
                    torchController.offDuration = strobeOffMs;
                } else if (strobeMode == 3) {
                    strobeMode = 0;
                    strobeModeText.setText("");
                    strobeIcon.setVisibility(View.VISIBLE);
                    strobeModeText.setVisibility(View.GONE);
                    strobeSwitch.setImageDrawable(getResources().getDrawable(R.drawable.disabled_option_background));
                    lightMode = FlashMode.FLASHLIGHT;
                    // Back to steady mode: the controller gets the current state, and if the light
                    // is on, showFlashOn lights it steadily.
                    torchController.applyFlash(!flashOff, torchEnabled);
                    if (!flashOff) {
                        showFlashOn();
                    }
                }
                // Any strobe change removes the banner, matching the rule in onAdLoaded that keeps
                // banners only in steady flashlight mode.
                destroyBannerAd();
            }
        });
    }

    /**
     * The screen-light button opens ScreenLightActivity and sets returningFromChild, like the
     * morse button.
     */
    private void setupScreenLightButton() {
        screenLightButton = findViewById(R.id.screen_light_button);
        screenLightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashlightActivity.this.logEvent("open_screen_light", "simple", "simple");
                Intent intent = new Intent(FlashlightActivity.this, ScreenLightActivity.class);
                returningFromChild = true;
                FlashlightActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Records when the dialog was shown, then shows a dialog that cannot be cancelled. The rate
     * button opens the store page for this package through ACTION_VIEW, and each button saves the
     * choice.
     */
    private void showRateDialog() {
        PrefsHelper.setPrefLong(this, "GALAXY_FLASHLIGHT", "KEY_RATE2_DATE_SHOWN", System.currentTimeMillis());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View convertView = getLayoutInflater().inflate(R.layout.rate_dialog, null);
        builder.setView(convertView);
        final AlertDialog dialog = builder.create();
        convertView.findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + FlashlightActivity.this.getApplicationContext().getPackageName()));
                FlashlightActivity.this.startActivity(i);
                PrefsHelper.setPrefString(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_CHOICE", "RATED_5_STARS");
            }
        });

        convertView.findViewById(R.id.btnNoTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                PrefsHelper.setPrefString(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_RATE2_CHOICE", "NO_TIME_FOR_THIS");
            }
        });
        dialog.show();
        rateDialogShown = true;
        rateDialogPending = false;
    }

    /**
     * openCamera on Android 6+ already turns the torch on. The controller is created with the
     * current Camera2 objects, which on Android 5 are usually still null because the session is
     * configured later. The empty AsyncTask defers its onPostExecute to a later UI-thread pass,
     * where the light is marked on and lit on Android 5 and older.
     */
    private void initCameraFlash() {
        if (hasFlashFeature) {
            try {
                openCamera();
                cameraReady = true;
            } catch (Throwable th) {
                cameraReady = false;
                th.printStackTrace();
            }
        }

        // create the controller that drives the light
        torchController = FlashController.create(true, outputMode, this);

        //  pass the Camera2 objects on Android 5 and newer
        if (isLollipopOrNewer() == true) {
            // On Android 5 these may still be null here; SessionStateCallback.onConfigured passes
            // the real objects once the session exists.
            torchController.setRequestBuilder(captureRequestBuilder);
            torchController.setCaptureSession(captureSession);
        }

        // Without FEATURE_CAMERA_FLASH the light is not marked on here.
        if (!FlashlightActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return;
        }

        // if device has flash, turn the light on once the task has finished
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // mark the light as on
                    flashOff = false;
                    lightMode = FlashMode.FLASHLIGHT;

                    // Android 6+ stops here because openCamera already called setTorchMode(true).
                    if (isMarshmallowOrNewer() == true) {
                        return;
                    }
                    //  Android 5 uses Camera2
                    if (isLollipopOrNewer() == true) {
                        // open Camera if it's not opened
                        if (FlashlightActivity.this.cameraDevice == null) {
                            FlashlightActivity.this.openCamera();
                        }

                        // if objects required to control Camera2 class are initiated
                        if (FlashlightActivity.this.captureRequestBuilder != null && FlashlightActivity.this.captureSession != null) {
                            //  turn flash to torch mode
                            FlashlightActivity.this.captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            // Skipped while the session is still being created; onConfigured then
                            // sends TORCH itself because flashOff is false by that time.
                            FlashlightActivity.this.captureSession.capture(FlashlightActivity.this.captureRequestBuilder.build(), null, null);
                        }
                    } else {
                        //  this part is executed below Android 5
                        // if camera has not been opened yet, open it
                        if (FlashlightActivity.camera == null) {
                            Log.d("MainActivityDebug", "WARNING! cam == null at first launch");
                            FlashlightActivity.this.openCamera();
                        }


                        // Picks TORCH if listed, then ON, and otherwise tries TORCH anyway.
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
                    Log.d("MainActivityDebug", FlashlightActivity.this.getString(R.string.help_dialog_camera_already_used));
                    Log.d("MainActivityDebug", "Exception");
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }.execute();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class CameraStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d("MainActivityDebug", "onOpened: camera device opened");
            cameraDevice = camera;
            try {
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                Log.d("MainActivityDebug", "onOpened: Capture request created");

                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                Log.d("MainActivityDebug", "onOpened: Capture request set to AE_MODE");

                // A capture session needs an output surface even though nothing is displayed; the
                // constructor argument is the texture name.
                surfaceTexture = new SurfaceTexture(1);

                Size outputSize = getSmallestOutputSize(cameraDevice.getId());

                surfaceTexture.setDefaultBufferSize(outputSize.getWidth(), outputSize.getHeight());

                Surface previewSurface = new Surface(surfaceTexture);
                List<Surface> surfaces = new ArrayList<Surface>();

                surfaces.add(previewSurface);
                captureRequestBuilder.addTarget(previewSurface);
                // With a null handler, session callbacks are delivered on the current thread's
                // looper.
                cameraDevice.createCaptureSession(surfaces,new SessionStateCallback(),null);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d("MainActivityDebug", "onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("MainActivityDebug", "onError");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean openCamera2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // find if device has camera with flash present
            String cameraId = findFlashCameraId();

            if (cameraId == null || cameraId.isEmpty()) {
                Log.d("MainActivityDebug", "No camera found!");
                return false;
            } else {
                Log.d("MainActivityDebug", "Found one camera with flash! Id = " + cameraId);
                try {
                    // open camera
                    cameraManager.openCamera(cameraId, new CameraStateCallback(), null);
                    return true;
                } catch (Throwable th) {
                    Log.d("MainActivityDebug", "CameraAccessException: Failed to open the camera");
                    return false;
                }
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class SessionStateCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            Log.d("MainActivityDebug", "onConfigured: Capture session created");
            captureSession = session;
            if (torchController != null) {
                torchController.setRequestBuilder(captureRequestBuilder);
                torchController.setCaptureSession(captureSession);
            }

            // The light is meant to be on (flashOff false), so TORCH is sent now. This covers a
            // turn-on that was requested while the session was still being created.
            if (!flashOff) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                try {
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.d("MainActivityDebug", "onConfigureFailed");
        }
    }

    /**
     * Restarts the countdown every time it is called: the icon is enabled, a fresh one-second tick
     * Timer is scheduled, earlier timeout Runnables are removed, and a new one is posted. Example:
     * countdownSeconds 20 posts the switch-off 20000 ms later.
     */
    private void startCountdown() {
        if (!countdownActive) {
            Log.d("MainActivityDebug", "Countdown started");
        }

        setTimerIconEnabled(true);
        startCountdownTimer();


        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        Runnable timeoutAction = new Runnable() {
            @Override
            public void run() {
                if (lightMode == FlashMode.FLASHLIGHT) {
                    showFlashOff();

                    if (torchController != null) {
                        torchController.applyFlash(!flashOff, torchEnabled);
                    }
                } else {
                    showFlashOff();

                    torchController.applyFlash(!flashOff, torchEnabled);
                }
            }
        };
        // A Handler created without a looper binds to the calling thread, which is the UI thread
        // for the timer and on/off taps.
        handler = new Handler();
        handler.postDelayed(timeoutAction, countdownSeconds * 1000);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseCamera2() throws Throwable {
        captureSession.close();
        surfaceTexture.release();
        cameraDevice.close();
        cameraDevice = null;
        captureSession = null;
        Log.d("MainActivityDebug", "Flash turned off finished");
    }

    // shows the off state and turns the LED and/or screen light off
    private void showFlashOff() {
        onOffButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flashlight_button_off));
        findViewById(R.id.bg).setBackground(ContextCompat.getDrawable(this, R.drawable.background_red));
        // The timer display is reset, and an active countdown is zeroed so CountdownTask cancels
        // itself on its next tick.
        updateTimerText(0);
        setTimerIconEnabled(false);
        if (countdownActive) {
            updateTimerText(0);
            countdownSeconds = 0;
        }
        // The routing matches showFlashOn, so the same hardware is switched off that was switched
        // on.
        if (outputMode == FlashOutput.LED) {
            turnFlashOff();
        } else if (outputMode == FlashOutput.SCREEN) {
            screenLightOff();
        } else {
            turnFlashOff();
            screenLightOff();
        }
    }

    // shows the on state and turns the LED and/or screen light on
    private void showFlashOn() {
        // Sets the on look, then lights the LED, the screen or both depending on outputMode.
        onOffButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flashlight_button_on));
        findViewById(R.id.bg).setBackground(ContextCompat.getDrawable(this, R.drawable.background_green));
        if (outputMode == FlashOutput.LED) {
            turnFlashOn();
        } else if (outputMode == FlashOutput.SCREEN) {
            screenLightOn();
        } else {
            turnFlashOn();
            screenLightOn();
        }
    }

    /**
     * Cancels any earlier Timer, then schedules a new one whose first tick is one second from now
     * and repeats every second; each java.util.Timer has its own background thread.
     */
    public void startCountdownTimer(){
        if(countdownTimer != null)
            countdownTimer.cancel();

        countdownTimer = new Timer();
        countdownTask = new CountdownTask();
        countdownTimer.schedule(countdownTask, 1000, 1000);
        countdownActive = true;
    }

    /**
     * Each tick moves to the UI thread, then stops the timer when the count is 0 or the light is
     * off, and otherwise counts down by one and redraws. Example: starting at 10, the display
     * reaches 0 after ten ticks and the eleventh tick cancels the timer.
     */
    private class CountdownTask extends TimerTask{
        @Override
        public void run(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(countdownSeconds == 0 || flashOff){
                        countdownTimer.cancel();
                        countdownActive = false;
                        return;
                    }

                    countdownSeconds--;
                    updateTimerText(countdownSeconds);
                }
            });
        }
    }

    /**
     * Replaced on every startCountdownTimer call; onDestroy cancels it.
     */
    Timer countdownTimer;
    CountdownTask countdownTask;

    /**
     * flashOff is set first, so the state reads "off" even if the hardware call below throws; every
     * Exception is swallowed. setTorchMode is called only when torchEnabled says the torch is on,
     * which avoids redundant calls.
     */
    public void turnFlashOff() {
        flashOff = true;
        try {
            if (isLollipopOrNewer() == true) {
                // this part is performed on Android 5 and newer
                if (isMarshmallowOrNewer() == true) {
                    // this part is performed on Android 6 and newer

                    if (cameraManager == null || cameraId == null || cameraId.equals("")) {
                        // The camera lookup is repeated when onStop or onDestroy has cleared
                        // cameraManager.
                        findFlashCamera();

                        try {
                            if (torchEnabled == true) {
                                if (cameraManager != null && cameraId != null) {
                                    cameraManager.setTorchMode(cameraId, false);
                                    torchEnabled = false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // turn the torch off
                        if (torchEnabled == true) {
                            if (cameraManager != null && cameraId != null) {
                                cameraManager.setTorchMode(cameraId, false);
                                torchEnabled = false;
                            }
                        }
                    }
                } else {
                    //  this part is performed only under Android 5
                    if (captureSession != null) {
                        try {
                            // Captures are aborted before and after the OFF request so no queued
                            // TORCH request can follow it.
                            captureSession.abortCaptures();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            //  turn flash off directly
                            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            captureSession.capture(captureRequestBuilder.build(), null, null);
                        } catch (Exception e) {
                        }

                        try {
                            captureSession.abortCaptures();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                //  below Android 5 turn the flash off through the Camera parameters
                if (supportedFlashModes != null && supportedFlashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
                    cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                }

                camera.setParameters(cameraParameters);
            }

            //  release camera and make it available to other apps if App was stopped in background
            if (stoppedInBackground) {
                if (isLollipopOrNewer() == false) {
                    try {
                        if (cameraParameters != null) {
                            if (supportedFlashModes != null && supportedFlashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
                                cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                            } else {
                                cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }

                } else {
                    // Android 5 and newer: close the Camera2 session
                    try {
                        closeCamera();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Changes only the UI and the flag; no camera call is made.
     */
    public void screenLightOff() {
        // set background to turned off
        findViewById(R.id.bg).setBackground(getResources().getDrawable(R.drawable.background_red));
        // set turn off button
        onOffButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flashlight_button_off));
        // set boolean indicator to turned off
        flashOff = true;
    }

    /**
     * execute() calls onPreExecute synchronously on the calling thread, so the hardware switch
     * happens before this method returns. Like every AsyncTask here, it must be called from the UI
     * thread. Any Exception is swallowed, and flashOff has already been set to false by then.
     */
    public void turnFlashOn() {
        // the work is done in onPreExecute, on the UI thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // mark the light as on
                    flashOff = false;
                    if (isLollipopOrNewer() == true) {
                        // this part is performed on Android 5 and newer
                        if (isMarshmallowOrNewer() == true) {
                            // this part is executed on Android 6 and newer
                            if (cameraManager == null || cameraId == null || cameraId.equals("")) {
                                // The camera lookup is repeated when onStop or onDestroy has
                                // cleared cameraManager.
                                findFlashCamera();

                                try {
                                    // enable flash, if turned off
                                    if (torchEnabled == false) {
                                        if (cameraManager != null && cameraId != null) {
                                            // turn on flash
                                            cameraManager.setTorchMode(cameraId, true);
                                            torchEnabled = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // enable flash only when turned off
                                if (torchEnabled == false) {
                                    if (cameraManager != null && cameraId != null) {
                                        // turn on flash
                                        cameraManager.setTorchMode(cameraId, true);
                                        torchEnabled = true;
                                    }
                                }
                            }
                        } else {
                            //  this part is executed only under Android 5
                            // open Camera if it's not opened
                            if (cameraDevice == null) {
                                // On Android 5 openCamera only starts an asynchronous open, so the
                                // capture below is skipped until onConfigured sends TORCH on its
                                // own.
                                openCamera();
                            }

                            // if objects required to control Camera2 class are initiated
                            if (captureRequestBuilder != null && captureSession != null) {
                                // turn flash ON
                                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                captureSession.capture(captureRequestBuilder.build(), null, null);
                            }
                        }

                    } else {
                        // if camera has not been opened yet, open it
                        if (camera == null) {
                            openCamera();
                        }

                        if (supportedFlashModes != null && supportedFlashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
                            cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                        } else if (supportedFlashModes != null && supportedFlashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_ON)) {
                            cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_ON);
                        } else {
                            cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                        }

                        camera.setParameters(cameraParameters);
                    }

                } catch (Exception e) {

                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }.execute();
    }

    /**
     * Lights the white screen and marks the light as on; no camera call is made.
     */
    public void screenLightOn() {
        // set background to turned on
        findViewById(R.id.bg).setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        // set turn on button
        onOffButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flashlight_screen_off));
        // set boolean indicator to turned on
        flashOff = false;
    }

    /**
     * The view counter is stored only while below 10000: a stored 9999 gives viewCount 10000,
     * which is not saved, so the stored value stays 9999. The launch counter keeps growing and is
     * compared with 3 for the rate prompt.
     */
    private void countLaunch() {
        this.viewCount = PrefsHelper.getPrefInt(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_VIEW_COUNTER", 0) + 1;
        if (this.viewCount < 10000) {
            PrefsHelper.setPrefInt(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_VIEW_COUNTER", this.viewCount);
        }
        this.launchCount = PrefsHelper.getPrefInt(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_LAUNCH_COUNTER", 0) + 1;
        PrefsHelper.setPrefInt(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_LAUNCH_COUNTER", this.launchCount);
    }

    /**
     * Android 6+ opens no camera but finds the flash camera and switches the torch on at once.
     * Android 5 starts an asynchronous Camera2 open. Older versions open Camera1 with a preview on
     * the SurfaceView and create, but do not acquire, a wake lock.
     */
    private void openCamera() throws Throwable {
        Log.d("MainActivityDebug", "Camera start()");
        // initialize camera params here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // find a camera with a flash that is not front-facing
            findFlashCamera();

            try {
                // enable flash, if turned off
                if (!torchEnabled) {
                    if (cameraManager != null && cameraId != null) {
                        // turn on flash
                        cameraManager.setTorchMode(cameraId, true);
                        torchEnabled = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //  Android 5 uses Camera2 to turn the flash on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraOpened = openCamera2();
            } else {
                // this code block runs below Android 5
                // create power manager instance
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // create wake lock
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valrarix.com.galaxy:wakelocktag");

                // get the preview
                SurfaceView surfaceView = findViewById(R.id.surfaceView);
                // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
                surfaceHolder = surfaceView.getHolder();
                // Registering this activity as the callback lets surfaceDestroyed stop the preview
                // while the light is off.
                surfaceHolder.addCallback(this);

                // open the default camera
                camera = android.hardware.Camera.open();

                if(surfaceHolder != null)
                    camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();

                //  initialise camera params
                if (camera != null) {
                    cameraParameters = camera.getParameters();
                    // Records whether the screen was on when the camera opened.
                    screenOnAtStart = powerManager.isScreenOn();
                }

                supportedFlashModes = cameraParameters.getSupportedFlashModes();

                cameraOpened = isTorchModeOn();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void findFlashCamera() {
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                cameraCharacteristics = cameraManager.getCameraCharacteristics(id);

                // use the first camera with a flash that is not front-facing
                if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null &&
                        cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue() &&
                        cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != null &&
                        cameraCharacteristics.get(CameraCharacteristics.LENS_FACING).intValue() != CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = id;
                    break;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Reads the stored status and passes it to the Unity Ads and AppLovin SDKs, where every status
     * except NON_PERSONAL_CONSENT_ONLY, UNKNOWN included, counts as consent. A resolved status
     * returns true. Otherwise a non-EEA locale stores NOT_EEA and returns true, while an EEA
     * locale starts the server check, shows the dialog and returns false. An exception sets
     * PERSONAL_CONSENT in memory only.
     */
    private boolean checkConsent() {
        consentStatus = ConsentStatus.valueOf(PrefsHelper.getPrefString(this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", ConsentStatus.UNKNOWN.toString()));
        MetaData gdprMetaData = new MetaData(getApplicationContext());
        gdprMetaData.set("gdpr.consent", this.consentStatus != null && consentStatus != ConsentStatus.NON_PERSONAL_CONSENT_ONLY);
        gdprMetaData.commit();
        AppLovinPrivacySettings.setHasUserConsent(consentStatus != null && consentStatus != ConsentStatus.NON_PERSONAL_CONSENT_ONLY, this);
        if (this.consentStatus == ConsentStatus.PERSONAL_CONSENT || this.consentStatus == ConsentStatus.NOT_EEA || this.consentStatus == ConsentStatus.NON_PERSONAL_CONSENT_ONLY) {
            Log.d("GDPR_CONSENT", this.consentStatus.toString());
            return true;
        }
        try {
            String country;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                country = getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                country = this.getResources().getConfiguration().locale.getCountry();
            }
            boolean isEea = false;
            for (int i = 0; i < EeaCountries.countries.length; i++) {
                if (EeaCountries.countries[i].equals(country)) {
                    isEea = true;
                    break;
                }
            }
            if (!isEea) {
                consentStatus = ConsentStatus.NOT_EEA;
                PrefsHelper.setPrefString(this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", consentStatus.toString());
                return true;
            } else {
                requestLocation();
                showGdprDialog();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            consentStatus = ConsentStatus.PERSONAL_CONSENT;
            return true;
        }
    }

    /**
     * Asks for the camera permission if it is not granted, and otherwise sets up the flash
     * directly; onCreate calls this only on API 22.
     */
    private void requestCameraPermission() {
        Log.d("MainActivityDebug", getString(R.string.help_dialog_camera_permission));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    this.cameraPermissionRequestCode);
        } else {
            initCameraFlash();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case cameraPermissionRequestCode:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted, can proceed ahead
                    initCameraFlash();
                } else {
                    // permission denied, we have to ask for permission again
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            this.cameraPermissionRequestCode);
                }
                return;
        }
    }

    /**
     * True for any resolved choice, non-personalized included; only UNKNOWN gives false.
     */
    public boolean hasPersonalConsent(Activity activity) {
        ConsentStatus consentStatus = ConsentStatus.valueOf(PrefsHelper.getPrefString(this, "GALAXY_FLASHLIGHT", "KEY_CONSENT_FOR_PERSONALIZED_ADS", ConsentStatus.UNKNOWN.toString()));
        if (consentStatus == ConsentStatus.PERSONAL_CONSENT || consentStatus == ConsentStatus.NOT_EEA || consentStatus == ConsentStatus.NON_PERSONAL_CONSENT_ONLY) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Log.d("MainActivityDebug", "OnBackPressed");

        // The controller is told the light is off before the UI switches to the off look.
        if (torchController != null) {
            torchController.applyFlash(false, torchEnabled);
        }

        onOffButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flashlight_button_off));
        findViewById(R.id.bg).setBackground(ContextCompat.getDrawable(this, R.drawable.background_red));

        try {
            if (isLollipopOrNewer() == false) {
                //  below Android 5, release camera immediately
                try {
                    if (cameraParameters != null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception le) {

                }

                if (camera != null) {
                    camera.stopPreview();

                    camera.release();
                    camera = null;
                    cameraParameters = null;
                    Log.d("MainActivityDebug", " CAM = NULL");
                }

            }

        } catch (Exception cae) {
        }

        //  mark the light as off and close the activity
        flashOff = true;
        // flashOff is set to true before super.onBackPressed(), so the onStop that follows the
        // finish takes the "light is off" branch. That branch switches the torch off and releases
        // or closes the camera.
        super.onBackPressed();
    }

    /**
     * resolveActivity checks that a browser exists, so startActivity cannot fail with
     * ActivityNotFoundException.
     */
    public void openPolicyUrl(String policyUrl) {
        Uri webpage = Uri.parse(policyUrl);
        Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
        if (browser.resolveActivity(getPackageManager()) != null) {
            startActivity(browser);
        } else {
            Toast.makeText(this, "Can't find browser. Open policy from Market", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        Log.d("MainActivityDebug", "onCreate()");
        countLaunch();

        this.menuButton = findViewById(R.id.menu_button);
        // The cached premium flag decides whether ads are hidden and initialized at all.
        premiumUser = PrefsHelper.getPrefBoolean(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_IS_PREMIUM", false);
        initRemoteConfig();
        if ((premiumUser) && findViewById(R.id.ad_holder) != null) {
            findViewById(R.id.ad_holder).setVisibility(View.GONE);
        }
        this.onOffButton = findViewById(R.id.on_off_holder2);

        this.strobeSwitch = findViewById(R.id.strobe_switch);
        this.strobeIcon = findViewById(R.id.strobe_icon);
        this.strobeModeText = findViewById(R.id.tv_strobe_mode);
        this.timerBackground = findViewById(R.id.timer_background);
        this.timerIcon = findViewById(R.id.icon_timer);
        this.timerText = findViewById(R.id.tv_timer);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });

        //  advanced mode
        advancedMode = PrefsHelper.getPrefBoolean(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_IS_ADVANCED", false);

        if (advancedMode) {
            logEvent("launch_advanced", "advanced", "advanced");
            if (findViewById(R.id.morse_holder) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    findViewById(R.id.morse_holder).setVisibility(View.VISIBLE);
                }
            }
            findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
        } else {
            logEvent("launch_simple", "simple", "simple");
            if (findViewById(R.id.morse_holder) != null) {
                findViewById(R.id.morse_holder).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.linearLayout).setVisibility(View.INVISIBLE);
        }

        setupScreenLightButton();
        setupTimerButton();

        try {
            hasFlashFeature = FlashlightActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception e) {
        }

        if (hasFlashFeature) {
            // Only API 22 goes through the permission check; other levels set up the flash
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                requestCameraPermission();
            } else {
                initCameraFlash();
            }
        }

        setupMorseButton();

        // The screen starts with the on look, matching the light that initCameraFlash turns on.
        findViewById(R.id.bg).setBackground(ContextCompat.getDrawable(FlashlightActivity.this, R.drawable.background_green));

        rateDialogPending = false;
        boolean rated = PrefsHelper.getPrefBoolean(this, "GALAXY_FLASHLIGHT", "KEY_RATE2_IS_RATED", false);
        if (!rated && launchCount > 3) {
            rateDialogPending = true;
        }

        // New purchases are not handled here; only existing ones, checked below, matter.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            }
        };

        billingClient = BillingClient.newBuilder(FlashlightActivity.this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Any in-app item in the PURCHASED state marks the user premium, drops the
                    // interstitial manager and hides the banner.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List list) {
                            try {
                                if(list != null) {
                                    boolean purchased = false;
                                    for (Object item : list) {
                                        if (item instanceof Purchase
                                                && ((Purchase) item).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            purchased = true;
                                            break;
                                        }
                                    }
                                    if (purchased) {
                                        PrefsHelper.setPrefBoolean(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_IS_PREMIUM", true);
                                        FlashlightActivity.this.interstitialManager = null;
                                        FlashlightActivity.this.destroyBannerAd();
                                        if (findViewById(R.id.ad_holder) != null) {
                                            findViewById(R.id.ad_holder).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Non-premium users only: the ads SDK is initialized, test devices are set and ad sound is
        // muted before the first load.
        if (!premiumUser) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.d("MyApp", String.format(
                                "Adapter name: %s, Description: %s, Latency: %d",
                                adapterClass, status.getDescription(), status.getLatency()));
                    }

                    try {

                        // register the test devices
                        RequestConfiguration configuration = new RequestConfiguration.Builder().
                                setTestDeviceIds(Arrays.asList("B44F61779DC81B1F9F725F59FCBD1B44",
                                        "F928F194A8CA092E79A39F9B7351F3C0",
                                        "2D2ACAE7616660EAAC426B59DFFADDC9", "3BE226A1975BC83F649BC1955EB9F53B")).build();
                        MobileAds.setRequestConfiguration(configuration);

                        MobileAds.setAppMuted(true);

                        Handler delayHandler = new Handler();

                        // When no banner exists yet, initInterstitialAd runs 50 ms later, which
                        // starts the consent check and then both ad loads.
                        if (bannerAd == null) {
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("MainActivityDebug", "Init Admob");
                                    FlashlightActivity.this.initInterstitialAd();
                                }
                            }, 50);
                        }

                        // Lets onResume start a banner load later.
                        adsInitialized = true;
                    } catch (Exception ex) {
                        Log.d("MainActivityDebug", "MobileAds :: Error");
                    }
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessionCounter = 0;
        try {
            destroyBannerAd();
        } catch (Exception ex) {

        }

        adLoading = false;

        // A countdown of this instance must not tick on, or switch off, after it is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        try {
            // Camera API is used below Android 5
            if (camera != null) {
                Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                camera.stopPreview();
                camera.release();
                camera = null;
            } else {
                if(isMarshmallowOrNewer()) {
                    if (cameraManager != null && cameraId != null && !cameraId.equals("")) {
                        // turn the torch off
                        try {
                            if (torchEnabled == true) {
                                if (cameraManager != null && cameraId != null) {
                                    cameraManager.setTorchMode(cameraId, false);
                                    torchEnabled = false;
                                }
                            }
                            cameraManager.unregisterTorchCallback(torchCallback);
                            cameraManager = null;
                        } catch (Exception et) {
                            et.printStackTrace();
                        }
                    }
                } else {
                    if (isLollipopOrNewer() && cameraDevice != null) {
                        // Android 5
                        Log.d("MainActivityDebug", "onDestroy() Closing camera from onDestroy() Android 6");
                        closeCamera();
                    }
                }
            }
        } catch (Exception de) {
            Log.d("MainActivityDebug", "Error at onDestroy()");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivityDebug", "onPause");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivityDebug", "OnResume");
        stoppedInBackground = false;

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if(isMarshmallowOrNewer() == true) {
            // onStop may have cleared cameraManager, so findFlashCamera creates it again.
            if (cameraManager == null) {
                findFlashCamera();
            }

            // A callback still registered from the last resume is replaced, not added to.
            if (torchCallback != null) {
                cameraManager.unregisterTorchCallback(torchCallback);
            }
            torchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    // Follows the torch when the strobe thread switches it.
                    torchEnabled = enabled;
                }
            };
            // With a null handler the torch callback runs on the current thread's looper.
            cameraManager.registerTorchCallback(torchCallback, null);
        }

        if (this.bannerAd != null) {
            this.bannerAd.resume();
        }

        //  reload the interstitial if needed
        if (interstitialManager != null) {
            if (interstitialManager.isAdRequestable() == true) {
                Log.d("MainActivityDebug", "MyApp :: Load ads from onResume()");
                interstitialManager.loadAd();
            }
        }


        if ((this.bannerAd == null) && (this.adsInitialized == true) && (this.bannerLoading == false)) {
            loadBannerAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivityDebug", "OnStart");

        if (cameraReady && flashOff) {
            //  flag returningFromChild is used to prevent turning on flash on return from other activity
            if (returningFromChild) {
                //  remove flag which was used to check if user opened and returned from any activity (morse option activity for example)
                returningFromChild = false;
            } else {
                Log.d("MainActivityDebug", "Turn on LED onStart()");
                showFlashOn();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivityDebug", "onStop()");

        // moving to a child activity: keep the controller in sync with the light state
        if (returningFromChild) {
            if (!flashOff) {
                showFlashOff();
            }

            if (torchController != null) {
                torchController.applyFlash(!flashOff, torchEnabled);
            }
        } else {
            // App is moved to background
            stoppedInBackground = true;
            rateDialogShown = false;

            // reset session count when app stopped
            sessionCounter = 0;

            if (!flashOff) {
                // the light is on: hold a wake lock while in background

                if (wakeLock == null) {
                    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valrarix.com.galaxy:wakelocktag");
                }
                // The lock covers the countdown plus 20 seconds, or 10 minutes without one.
                // Example: 40 s left gives 60000 ms.
                if (countdownActive)
                    wakeLock.acquire((countdownSeconds * 1000) + 20000);
                else
                    wakeLock.acquire(600 * 1000);
            }

            if (flashOff) {
                Log.d("MainActivityDebug", "Flash is off now in onStop()");

                if (isLollipopOrNewer() == false) {
                    //  below Android 5, release camera immediately
                    try {
                        if (cameraParameters != null) {
                            if (supportedFlashModes != null && supportedFlashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
                                cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                            } else {
                                cameraParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }

                } else if (isLollipopOrNewer()) {

                    if (isMarshmallowOrNewer()) {
                        if (cameraManager != null && cameraId != null && !cameraId.equals("")) {
                            // turn the torch off
                            try {
                                if (torchEnabled == true) {
                                    if (cameraManager != null && cameraId != null) {
                                        cameraManager.setTorchMode(cameraId, false);
                                        torchEnabled = false;
                                    }
                                }
                                cameraManager.unregisterTorchCallback(torchCallback);
                                cameraManager = null;
                                // Both paths return here, skipping the lookup below.
                                return;
                            } catch (Exception et) {
                                et.printStackTrace();
                                return;
                            }
                        }

                        // Reached when cameraManager or cameraId is missing: the camera is found
                        // again and the torch switched off if it is on.
                        findFlashCamera();

                        try {
                            // disable flash, if turned on
                            if (torchEnabled == true) {
                                if (cameraManager != null && cameraId != null) {
                                    // turn off flash
                                    cameraManager.setTorchMode(cameraId, false);
                                    torchEnabled = false;
                                }
                            }
                            cameraManager = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        //  this part is executed only under Android 5
                        try {
                            closeCamera();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stop the preview when the light is off
        if (this.flashOff) {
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
     * The first menu item's check mark mirrors advancedMode, and the GDPR item is removed when the
     * locale is outside the EEA.
     */
    public void showPopup(View v) {
        final PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
        popup.getMenu().getItem(0).setChecked(advancedMode);

        if (!isEeaCountry()) {
            popup.getMenu().removeItem(R.id.gdpr);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.advanced) {
                    advancedMode = !advancedMode;
                    if (advancedMode) {
                        logEvent("enable_advanced", "simple", "simple");
                        if (findViewById(R.id.morse_holder) != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                findViewById(R.id.morse_holder).setVisibility(View.VISIBLE);
                            }
                        }
                        findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
                    } else {
                        logEvent("disable_advanced", "simple", "simple");
                        if (findViewById(R.id.morse_holder) != null) {
                            findViewById(R.id.morse_holder).setVisibility(View.INVISIBLE);
                        }
                        findViewById(R.id.linearLayout).setVisibility(View.INVISIBLE);
                    }
                    PrefsHelper.setPrefBoolean(FlashlightActivity.this, "GALAXY_FLASHLIGHT", "KEY_IS_ADVANCED", advancedMode);

                    // The check mark flips along with advancedMode.
                    if (item.isChecked()) item.setChecked(false);
                    else item.setChecked(true);
                } else if (itemId == R.id.gdpr) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FlashlightActivity.this);
                    builder.setMessage("Update GDPR Consent?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Runs the full consent flow again, including the server check
                                    // and the dialog.
                                    ensureGdprConsent();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (itemId == R.id.privacy_policy) {
                    openPolicyUrl("http://privacy-policy.example/policy.html");
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * With the light on (flashOff false), each tap rounds the remaining time up to the next step
     * and restarts the countdown: 0 becomes 10, 15 becomes 20, 25 becomes 40, and from 179 s on,
     * 60 s are added (200 becomes 260). With the light off it cycles 0, 10, 20, 40, 60, 120, 180,
     * 0. Any other value, such as 37 left over from a partly run countdown, stays as it is.
     */
    private void setupTimerButton() {
        timerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroyBannerAd();
                if(!flashOff) {
                    if (countdownSeconds == 0) {
                        countdownSeconds = 10;
                    } else if(countdownSeconds < 9) {
                        countdownSeconds = 10;
                    } else if(countdownSeconds < 19) {
                        countdownSeconds = 20;
                    } else if(countdownSeconds < 39) {
                        countdownSeconds = 40;
                    } else if(countdownSeconds< 59) {
                        countdownSeconds = 60;
                    } else if(countdownSeconds < 119) {
                        countdownSeconds= 120;
                    } else if(countdownSeconds < 179) {
                        countdownSeconds = 180;
                    } else if(countdownSeconds >= 179) {
                        countdownSeconds += 60;
                    }

                    startCountdown();
                } else {
                    Log.d("MainActivityDebug","Clicked timer value == " + countdownSeconds);
                    if (countdownSeconds == 0) {
                        countdownSeconds = 10;
                    } else if(countdownSeconds == 10) {
                        countdownSeconds = 20;
                    } else if(countdownSeconds == 20) {
                        countdownSeconds = 40;
                    } else if(countdownSeconds == 40) {
                        countdownSeconds = 60;
                    } else if(countdownSeconds == 60) {
                        countdownSeconds = 120;
                    } else if(countdownSeconds == 120) {
                        countdownSeconds = 180;
                    } else if(countdownSeconds == 180) {
                        countdownSeconds = 0;
                    }
                }
                // The new value is shown whether or not a countdown was started.
                updateTimerText(countdownSeconds);
            }
        });
    }

    /**
     * Shows the timer button as enabled or disabled.
     */
    private void setTimerIconEnabled(boolean enabled) {
        if(enabled)
            timerBackground.setImageDrawable(getResources().getDrawable(R.drawable.enabled_option_background));
        else
            timerBackground.setImageDrawable(getResources().getDrawable(R.drawable.disabled_option_background));
    }

    /**
     * 0 shows the timer icon; below 60 the text shows seconds; otherwise whole minutes by integer
     * division. Example: 119 shows "1 m" and 120 shows "2 m".
     */
    private void updateTimerText(int value) {
        if(value == 0) {
            timerText.setText("00s");
            timerBackground.setImageDrawable(getResources().getDrawable(R.drawable.disabled_option_background));
            timerIcon.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.GONE);
        } else if(value < 60) {
            timerText.setText(value + " s");
            timerBackground.setImageDrawable(getResources().getDrawable(R.drawable.enabled_option_background));
            timerIcon.setVisibility(View.GONE);
            timerText.setVisibility(View.VISIBLE);
        } else {
            timerText.setText(value / 60 + " m");
            timerBackground.setImageDrawable(getResources().getDrawable(R.drawable.enabled_option_background));
            timerIcon.setVisibility(View.GONE);
            timerText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
