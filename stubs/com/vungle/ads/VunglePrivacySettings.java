// Stand-in for the Vungle SDK (not served by any registry): keeps the privacy flags it is given.
package com.vungle.ads;

public class VunglePrivacySettings {
    private static boolean ccpaStatus;
    private static boolean gdprStatus;
    private static String gdprMessageVersion;

    private VunglePrivacySettings() {
    }

    public static void setCCPAStatus(boolean optIn) {
        ccpaStatus = optIn;
    }

    public static void setGDPRStatus(boolean optIn, String messageVersion) {
        gdprStatus = optIn;
        gdprMessageVersion = messageVersion;
    }
}
