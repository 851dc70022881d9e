/*
 * Keeps a single interstitial ad from its own ad unit and passes its life-cycle events to a
 * FinishCallback, with state separate from InterstitialAdLoader. loadAd stores the loaded ad,
 * attaches a full-screen callback and then calls onReady. showIfPossible shows the ad when one is
 * held. Closing the ad or failing to show it drops the ad, so showing again needs another loadAd.
 * onExit comes at the impression, while the ad is still visible; onDismissed comes only when it
 * closes.
 */
package valrarix.com.galaxy;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class SecondInterstitialAdLoader {
    private InterstitialAd interstitialAd;
    /**
     * Raised each time showAd passes the held ad to show, whether or not it then appears.
     */
    private int showCount=0;
    private boolean loading;
    private Activity activity;
    /**
     * Optional; every notification checks it for null first.
     */
    private FinishCallback listener;

    public SecondInterstitialAdLoader(Activity activity, FinishCallback listener) {
        this.activity = activity;
        this.listener=listener;
    }

    private void showAd() {
        if (interstitialAd != null) {
            showCount++;
            interstitialAd.show(activity);
        } else {
            Log.d("InterstitialAdsManager", "The interstitial wasn't loaded yet.");
        }
    }

    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    /**
     * If the load fails, the fields are reset but no listener method runs, so a caller waiting for
     * onReady hears nothing. A second loadAd while an ad is held replaces that ad when the new one
     * arrives.
     */
    public void loadAd() {
        loading = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, "YOUR_SECOND_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                loading = false;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // Cleared before notifying, so isAdLoaded is false inside onDismissed.
                        // Showing again needs a new loadAd.
                        interstitialAd = null;
                        if (listener!=null){
                            listener.onDismissed();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // A stale ad is dropped, and the screen closes as it would after the ad.
                        interstitialAd = null;
                        if (listener!=null){
                            listener.onFailed();
                            listener.onExit();
                        }
                    }

                    // The impression comes before the user closes the ad. onExit therefore reaches
                    // the listener while the ad is still showing, and onDismissed arrives later on
                    // close.
                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        if (listener!=null){
                            listener.onExit();
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }
                });
                // Told once the ad is held, so isAdLoaded is true inside onReady.
                if (listener!=null){
                    listener.onReady();
                }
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
     * Returns quietly when no ad is held, so calling it before a load completes has no effect.
     */
    public void showIfPossible() {
        Log.d("InterstitialAdsManager", "Show interstitial if possible");
        if (interstitialAd != null) {
            showAd();
        }
    }
}
