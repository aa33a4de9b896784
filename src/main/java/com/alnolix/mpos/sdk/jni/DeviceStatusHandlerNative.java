/*
 * Forwards reader connection and audio-jack detection events to native code. Each of the five
 * callbacks calls its Native-suffixed counterpart with the stored handle and, for onError, the
 * message string.
 */
package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;

public class DeviceStatusHandlerNative implements DeviceStatusHandlerWithAudioJackDetection {
    private final long nativeHandle;

    /**
     * Unboxed on assignment, so a null handle throws NullPointerException before any callback can
     * run.
     */
    public DeviceStatusHandlerNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void onConnected() {
        onConnectedNative(nativeHandle);
    }

    public native void onConnectedNative(long nativeHandle);

    @Override
    public void onDetectionStarted() {
        onDetectionStartedNative(nativeHandle);
    }

    public native void onDetectionStartedNative(long nativeHandle);

    @Override
    public void onDetectionStopped() {
        onDetectionStoppedNative(nativeHandle);
    }

    public native void onDetectionStoppedNative(long nativeHandle);

    @Override
    public void onDisconnected() {
        onDisconnectedNative(nativeHandle);
    }

    public native void onDisconnectedNative(long nativeHandle);

    @Override
    public void onError(String s) {
        onErrorNative(nativeHandle, s);
    }

    public native void onErrorNative(long nativeHandle, String s);
}
