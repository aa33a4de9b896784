package com.alnolix.mpos.sdk.jni;

/**
 * Progress and result of downloading a firmware file from the gateway.
 */
public interface FirmwareDownloadCallback {
    void firmwareDownloadInProgress(long bytesWritten, long totalBytes);

    void done(Integer result);
}
