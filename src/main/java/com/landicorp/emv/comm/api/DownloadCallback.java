package com.landicorp.emv.comm.api;

/**
 * Receives progress and result events from the manager's downLoad and newDownload calls.
 */
public interface DownloadCallback {

    void onDownloadComplete();

    void onDownloadProgress(int total, int current);

    void onDownloadError(int errorCode);
}
