/*
 * Forwards audio-jack pairing callbacks that carry the current Device to native code. Each
 * callback goes through a native method that takes the stored handle first, then the callback's
 * arguments, including the Device object.
 */
package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.data.Device;

public class AudioJackPairingListenerWithDeviceNative implements AudioJackPairingListenerWithDevice {
    private final long nativeHandle;

    /**
     * Unboxed on assignment, so passing null throws NullPointerException.
     */
    public AudioJackPairingListenerWithDeviceNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void onPairConfirmation(String serialNumber, String deviceName, Device currentDevice) {
        onPairConfirmation(nativeHandle, serialNumber, deviceName, currentDevice);
    }

    public native void onPairConfirmation(long nativeHandle, String serialNumber, String deviceName, Device currentDevice);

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
    public void onPairSucceeded(Device currentDevice) {
        // The Device received as currentDevice arrives at the native side as connectedDevice; only
        // the parameter name differs.
        onPairSucceeded(nativeHandle, currentDevice);
    }

    public native void onPairSucceeded(long nativeHandle, Device connectedDevice);
}
