package com.alnolix.mpos.sdk.callbacks;

/**
 * The card reader's battery level.
 */
public interface GetBatteryLevelCallback {
    void done(Integer statusCode, Integer batteryLevel);
}
