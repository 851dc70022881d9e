// Stand-in for the Google Mobile Ads SDK (not served by any registry): a failed load (never
// reported by the stand-in, whose loads always succeed).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
