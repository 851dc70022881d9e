// Stand-in for Facebook Audience Network (not served by any registry): an empty banner view whose
// loads answer at once (on the main looper) with onAdLoaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdLoaded(this);
            }
        });
    }

    /** A destroyed banner reports nothing more. */
    public void destroy() {
        adListener = null;
    }
}
