package com.WelreNex.postitial.obfuscated;

/**
 * What an initialised library runs on: the device it runs on, the app's listeners and the launcher.
 */
public final class PostitialConfiguration {
    private final DeviceInfo deviceInfo;
    private final ListenerRegistry listenerRegistry;
    private final AdLauncher adLauncher;

    PostitialConfiguration(final DeviceInfo deviceInfo, final ListenerRegistry listenerRegistry, final AdLauncher adLauncher) {
        this.deviceInfo = deviceInfo;
        this.listenerRegistry = listenerRegistry;
        this.adLauncher = adLauncher;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ListenerRegistry getListenerRegistry() {
        return listenerRegistry;
    }

    public AdLauncher getAdLauncher() {
        return adLauncher;
    }
}
