// Stand-in for the Google Mobile Ads SDK (not served by any registry): one mediation adapter's
// state (the stand-in reports no adapters).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
