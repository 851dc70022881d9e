// Stand-in for Firebase Remote Config (not served by any registry): a real-time update (never
// made by the stand-in).
package com.google.firebase.remoteconfig;

public class ConfigUpdate {
}
