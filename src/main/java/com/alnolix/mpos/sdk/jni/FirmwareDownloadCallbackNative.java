/*
 * Passes firmware download progress and the final result to native code, each call carrying the
 * handle given at construction.
 */
package com.alnolix.mpos.sdk.jni;

public class FirmwareDownloadCallbackNative implements FirmwareDownloadCallback{
    private final long nativeHandle;

    public FirmwareDownloadCallbackNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void done(Integer result) {
        // result stays a boxed Integer, so a null result reaches native code as null rather than
        // failing to unbox.
        doneNative(nativeHandle, result);
    }

    public native void doneNative(long nativeHandle, Integer result);

    @Override
    public void firmwareDownloadInProgress(long bytesWritten, long totalBytes) {
        firmwareDownloadInProgressNative(nativeHandle, bytesWritten, totalBytes);
    }

    public native void firmwareDownloadInProgressNative(long nativeHandle, long bytesWritten, long totalBytes);
}
