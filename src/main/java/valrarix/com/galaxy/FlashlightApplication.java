/*
 * Shows an app open ad whenever the process comes back to the foreground. onCreate registers this
 * class for activity callbacks, starts a Remote Config fetch, creates AppOpenAdManager and then
 * observes process lifecycle events. Each started activity is stored as currentActivity while no
 * ad is on screen, and onMoveToForeground shows a cached ad on that activity. AppOpenAdManager
 * holds the single cached ad, its load time and the loading and showing flags, and it loads the
 * next ad after each dismissal or show failure.
 */
package valrarix.com.galaxy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

import java.util.Date;

public class FlashlightApplication extends Application implements Application.ActivityLifecycleCallbacks,
        LifecycleObserver {

    /**
     * The ad is shown on this activity. It stays null until the first onActivityStarted.
     */
    private Activity currentActivity;
    private AppOpenAdManager appOpenAdManager;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Gets the Remote Config instance, adds a real-time update listener and starts one
     * fetch-and-activate. Any throwable during setup is swallowed, so a config failure never stops
     * onCreate.
     */
    private void fetchRemoteConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
                @Override
                public void onUpdate(ConfigUpdate configUpdate) {
                }

                @Override
                public void onError(FirebaseRemoteConfigException error) {
                }
            });
            remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        boolean updated = (Boolean) task.getResult();
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * appOpenAdManager exists only after onCreate, so this must not be called before then.
     */
    public void loadAppOpenAd() {
        appOpenAdManager.loadAd(getApplicationContext());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // While an ad is up, newly started activities are not stored, so currentActivity keeps the
        // activity the ad was shown on.
        if (!appOpenAdManager.showing) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override  // android.app.Application
    public void onCreate() {
        super.onCreate();
        // Callbacks are registered before appOpenAdManager exists. onActivityStarted reads it, and
        // this works because no activity starts before Application.onCreate returns.
        registerActivityLifecycleCallbacks(this);
        fetchRemoteConfig();
        appOpenAdManager = new AppOpenAdManager();
        // The observer is added last, so onMoveToForeground always finds appOpenAdManager set.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Needs both a fresh ad and a started activity. Otherwise nothing is shown and no load is
        // started from here.
        if (appOpenAdManager.isAdAvailable() && currentActivity != null) {
            appOpenAdManager.showAdIfAvailable(currentActivity);
        }
    }

    /**
     * Holds at most one ad. loading blocks overlapping requests, showing blocks a second show, and
     * loadTime marks when the current ad arrived.
     */
    private class AppOpenAdManager {
        private AppOpenAd ad = null;
        private boolean loading = false;
        private boolean showing = false;
        private long loadTime = 0;

        public AppOpenAdManager() {
        }

        private boolean isAdAvailable() {
            return ad != null && isAdFresh(4);
        }

        // true while the ad was loaded less than the given number of hours ago
        private boolean isAdFresh(long hours) {
            Date now = new Date();
            // Example: hours 4 gives maxMillis 14,400,000. An ad loaded 3 hours ago has diff
            // 10,800,000 and is fresh; one loaded 5 hours ago has 18,000,000 and is not.
            long diff = now.getTime() - loadTime;
            long maxMillis = hours * 3600000L;
            if (diff < maxMillis) {
                return true;
            }
            return false;
        }

        private void loadAd(Context context) {
            // Returns early while a request is pending or a fresh ad is cached. At most one
            // request is in flight, and a fresh ad is never replaced.
            if (loading) {
                return;
            }
            if (isAdAvailable()) {
                return;
            }
            loading = true;
            AppOpenAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd openAd) {
                            ad = openAd;
                            loading = false;
                            // loadTime is taken when the ad arrives, so freshness counts from
                            // delivery rather than from the request.
                            loadTime = (new Date()).getTime();
                            Log.d("AppOpenAdManager", "onAdLoaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Only the flag is cleared. Any older ad stays in ad, and nothing
                            // retries until loadAd is called again.
                            loading = false;
                            Log.d("AppOpenAdManager", "onAdFailedToLoad: " + loadAdError.getMessage());
                        }
                    });
        }

        private void showAdIfAvailable(Activity activity) {
            showAd(activity, new AdCompleteListener() {
                @Override
                public void onDone() {
                }
            });
        }

        private void showAd(Activity activity, AdCompleteListener listener) {
            if (showing) {
                Log.d("AppOpenAdManager", "The app open ad is already showing.");
                return;
            }
            // With no fresh ad, the listener is told at once and a load starts, so the caller
            // never waits for an ad that is not there.
            if (!isAdAvailable()) {
                Log.d("AppOpenAdManager", "The app open ad is not ready yet.");
                listener.onDone();
                loadAd(activity);
                return;
            }
            Log.d("AppOpenAdManager", "Will show ad.");
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The used ad must be cleared before loadAd. Otherwise isAdAvailable would
                    // still be true and loadAd would return without loading.
                    ad = null;
                    showing = false;
                    Log.d("AppOpenAdManager", "onAdDismissedFullScreenContent.");
                    listener.onDone();
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    ad = null;
                    showing = false;
                    Log.d("AppOpenAdManager", "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                    listener.onDone();
                    loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("AppOpenAdManager", "onAdShowedFullScreenContent.");
                }
            });
            // Set before show, so activities started while the ad is up are not stored and a
            // second showAd returns early.
            showing = true;
            ad.show(activity);
        }
    }

    /**
     * Called once a show attempt is over: after dismissal, after a show failure, or at once when
     * no ad is available.
     */
    public interface AdCompleteListener {
        void onDone();
    }
}
