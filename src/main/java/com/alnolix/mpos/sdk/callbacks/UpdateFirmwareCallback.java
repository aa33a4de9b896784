package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of updating the reader's firmware: the download's progress in bytes, then the update's.
 */
public interface UpdateFirmwareCallback {
    void downloadProgress(Long current, Long total);

    void updateProgress(Integer current, Integer total);

    void done(Integer statusCode);
}
