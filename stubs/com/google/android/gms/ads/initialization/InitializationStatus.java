// Stand-in for the Google Mobile Ads SDK (not served by any registry): the state of the
// mediation adapters after initialisation.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
