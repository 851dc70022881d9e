// Stand-in for Firebase Remote Config (not served by any registry): told of real-time updates
// (never called by the stand-in).
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
