// Stand-in for Facebook Audience Network (not served by any registry): keeps the test devices.
package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    private static final List<String> testDevices = new ArrayList<>();

    private AdSettings() {
    }

    public static void addTestDevice(String deviceHash) {
        testDevices.add(deviceHash);
    }
}
