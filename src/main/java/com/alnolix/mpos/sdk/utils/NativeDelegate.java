package com.alnolix.mpos.sdk.utils;

/**
 * What the SDK's core asks of the app: where its files go, the device's time zone, IDs.
 */
public interface NativeDelegate {
    void deleteFile(String path);

    Long fileSize(String path);

    String getApiVersion();

    String getDatabasePath();

    String getDeviceTimeZone();

    String getFirmwaresPath();

    String getUUID();
}
