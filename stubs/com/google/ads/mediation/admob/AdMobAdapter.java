// Stand-in for the AdMob mediation adapter (not served by any registry): only its class is used,
// as the key of AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
