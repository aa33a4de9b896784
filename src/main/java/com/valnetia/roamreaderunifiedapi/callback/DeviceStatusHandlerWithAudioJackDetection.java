package com.valnetia.roamreaderunifiedapi.callback;

/**
 * A status handler that also hears when reader detection on the audio jack starts and stops.
 */
public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {

    void onDetectionStarted();

    void onDetectionStopped();
}
