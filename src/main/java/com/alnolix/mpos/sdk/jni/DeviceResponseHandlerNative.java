/*
 * Relays a reader command's progress messages and final response to native code, putting the
 * native handle stored at construction first in each call.
 */
package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

public class DeviceResponseHandlerNative implements DeviceResponseHandler {
    private final long nativeHandle;

    public DeviceResponseHandlerNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void onProgress(ProgressMessage progressMessage, String s) {
        onProgressNative(nativeHandle, progressMessage, s);
    }

    public native void onProgressNative(long nativeHandle, ProgressMessage progressMessage, String s);

    @Override
    public void onResponse(Map<Parameter, Object> parameterObjectMap) {
        // The parameter map is passed on as the same object received, so native code reads the
        // library's map directly.
        onResponseNative(nativeHandle, parameterObjectMap);
    }

    public native void onResponseNative(long nativeHandle, Map<Parameter, Object> parameterObjectMap);
}
