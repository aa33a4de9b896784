/*
 * Relays device search events to native code. Each event is logged at debug level under the
 * SearchListenerNative tag before the native method is called with the stored handle.
 */
package com.alnolix.mpos.sdk.jni;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.data.Device;

public class SearchListenerNative implements SearchListener {
    private final long nativeHandle;

    public SearchListenerNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void onDeviceDiscovered(Device device) {
        // The log line is written before the native call, so it appears even if that call throws.
        Log.d("SearchListenerNative", "Java::onDeviceDiscovered");
        onDeviceDiscoveredNative(nativeHandle, device);
    }

    public native void onDeviceDiscoveredNative(long nativeHandle, Device device);

    @Override
    public void onDiscoveryComplete() {
        Log.d("SearchListenerNative", "Java::onDiscoveryComplete");
        onDiscoveryCompleteNative(nativeHandle);
    }

    public native void onDiscoveryCompleteNative(long nativeHandle);
}
