/*
 * Bridges the reader library's audio-jack pairing callbacks to native code. Each callback calls a
 * matching native method, passing the handle given at construction first and the callback's own
 * arguments after it.
 */
package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;

public class AudioJackPairingListenerNative implements AudioJackPairingListener {
    private final long nativeHandle;

    /**
     * The Long is unboxed on assignment, so a null handle throws NullPointerException here.
     */
    public AudioJackPairingListenerNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void onPairConfirmation(String serialNumber, String deviceName) {
        onPairConfirmation(nativeHandle, serialNumber, deviceName);
    }

    /**
     * Implemented by a loaded native library. If no library registers it, calling it throws
     * UnsatisfiedLinkError.
     */
    public native void onPairConfirmation(long nativeHandle, String serialNumber, String deviceName);

    @Override
    public void onPairFailed() {
        onPairFailed(nativeHandle);
    }

    public native void onPairFailed(long nativeHandle);

    @Override
    public void onPairNotSupported() {
        onPairNotSupported(nativeHandle);
    }

    public native void onPairNotSupported(long nativeHandle);

    @Override
    public void onPairSucceeded() {
        onPairSucceeded(nativeHandle);
    }

    public native void onPairSucceeded(long nativeHandle);
}
