package valrarix.com.galaxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds at most one interstitial and reports a close or a failed load to the AdListener, which
 * may be null. Only non-personalised ads are asked for with NON_PERSONAL_CONSENT_ONLY.
 */
class InterstitialAdManager {
    private Context context;
    private ConsentStatus consentStatus;
    private InterstitialAd interstitialAd;
    private AdListener adListener;

    public InterstitialAdManager(Context context, ConsentStatus consentStatus) {
        this.context = context;
        this.consentStatus = consentStatus;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return interstitialAd != null;
    }

    public void load() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (consentStatus == ConsentStatus.NON_PERSONAL_CONSENT_ONLY) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras);
        }
        InterstitialAd.load(context, "YOUR_INTERSTITIAL_AD_UNIT_ID", builder.build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // Cleared before notifying, so showing again needs a new load().
                        interstitialAd = null;
                        if (adListener != null) {
                            adListener.onAdClosed();
                        }
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("InterstitialAdManager", loadAdError.getMessage());
                interstitialAd = null;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(loadAdError.getCode());
                }
            }
        });
    }

    /**
     * Does nothing when no ad is loaded. The context is the activity that shows the ad.
     */
    public void show() {
        if (interstitialAd != null) {
            interstitialAd.show((Activity) context);
        }
    }
}
