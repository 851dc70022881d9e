/*
 * Shows an interstitial ad behind a short full-screen please-wait dialog and tells a listener once
 * the ad has been seen. loadAd fetches and holds one ad; isAdRequestable says whether a new load
 * may start, and isAdReady whether an ad is held. showWithDelay puts up the dialog and shows the
 * ad 1200 ms later. The impression closes the dialog and fires onAdShown, and dismissal drops the
 * ad, so the next showing needs another load.
 */
package valrarix.com.galaxy;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialDialogManager {
    public interface AdImpressionListener {
        void onAdShown();
    }

    private InterstitialAd interstitialAd;
    private boolean loading;
    private Activity activity;
    private Dialog dialog;
    private AdImpressionListener listener;
    private Handler handler;

    public InterstitialDialogManager(Activity activity, AdImpressionListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The dialog is cancelable, so back dismisses it. The cancel listener then removes the
        // pending show, and the ad stays held for a later try.
        dialog = new Dialog(activity, R.style.AppTheme_FullScreenDialog);
        dialog.setContentView(R.layout.dialog_please_wait);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
            }
        });
    }

    /**
     * Runs from the delayed task. With no ad held it closes the dialog, so the wait screen never
     * stays up on its own.
     */
    private void showAd() {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            Log.d("InterstitialAdsManager", "The interstitial wasn't loaded yet.");
            dialog.dismiss();
        }
    }

    public boolean isAdReady() {
        return interstitialAd != null;
    }

    /**
     * True only when no load is in flight and no ad is held. For example, it is false right after
     * loadAd, and again after a successful load until the ad is dismissed.
     */
    public boolean isAdRequestable() {
        return !loading && interstitialAd == null;
    }

    /**
     * Nothing is reported when the load completes; callers poll isAdReady. A failed load just
     * resets the fields, so isAdRequestable turns true again.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        loading = true;
        InterstitialAd.load(activity, "YOUR_DIALOG_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loading = false;
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                dialog.dismiss();
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onAdShown();
                                }
                            }
                        });
                        Log.i("InterstitialAdsManager", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("InterstitialAdsManager", loadAdError.getMessage());
                        interstitialAd = null;
                        loading = false;
                    }
                });
    }

    /**
     * Needs a thread with a Looper, since new Handler() binds to the current one. The delay keeps
     * the please-wait dialog on screen before the ad appears. With no ad held the call does
     * nothing.
     */
    public void showWithDelay() {
        if (interstitialAd != null) {
            dialog.show();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAd();
                }
            }, 1200);
        }
    }
}
