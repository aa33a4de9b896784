package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Outcome of turning a reader on through the audio jack.
 */
public interface TurnOnDeviceCallback {

    void success();

    void failed(String message);

    void notSupported();
}
