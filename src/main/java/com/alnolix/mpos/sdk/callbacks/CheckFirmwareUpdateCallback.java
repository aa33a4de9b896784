package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.FirmwareInfo;

/**
 * Whether the reader's firmware needs an update, and the firmware the gateway offers.
 */
public interface CheckFirmwareUpdateCallback {
    void done(Integer statusCode, Boolean updateRequired, FirmwareInfo firmwareInfo);
}
