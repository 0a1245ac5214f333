package com.dortefen.homelink.connect;

/** The build's constants, as the Android build would generate them for this app. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dortefen.homelink.connect";
    public static final String FLAVOR = "prod";
    public static final String VERSION_NAME = "3.0.1";
    /** Port of the cloud host; the setting nimbus.port points runs and tests at this machine. */
    public static final int NIMBUS_PORT = Integer.getInteger("nimbus.port", 443);
}
