/*
 * Holds the device id read at init; Postitial.init passes the Android ID, which Settings.Secure
 * may return as null.
 */
package com.WelreNex.postitial.obfuscated;

public final class DeviceInfo {
    private final String deviceId;

    DeviceInfo(final String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
