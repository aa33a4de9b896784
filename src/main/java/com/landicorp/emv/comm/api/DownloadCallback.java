/*
 * Reports download progress as current of total, completion, or an error code.
 */
package com.landicorp.emv.comm.api;

public interface DownloadCallback {

    void onDownloadComplete();

    void onDownloadProgress(int current, int total);

    void onDownloadError(int errorCode);
}
