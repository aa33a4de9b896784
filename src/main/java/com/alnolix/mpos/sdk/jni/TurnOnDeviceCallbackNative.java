/*
 * Reports the outcome of a turn-on request to native code as success, not supported, or failure
 * with a message. Each outcome is one native call carrying the stored handle.
 */
package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;

public class TurnOnDeviceCallbackNative implements TurnOnDeviceCallback {
    private final long nativeHandle;

    public TurnOnDeviceCallbackNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void failed(String s) {
        failedNative(nativeHandle, s);
    }

    public native void failedNative(long nativeHandle, String s);

    @Override
    public void notSupported() {
        notSupportedNative(nativeHandle);
    }

    public native void notSupportedNative(long nativeHandle);

    @Override
    public void success() {
        successNative(nativeHandle);
    }

    public native void successNative(long nativeHandle);
}
