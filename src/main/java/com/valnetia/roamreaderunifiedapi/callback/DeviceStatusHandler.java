package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Receives the connection state of a reader after initialize.
 */
public interface DeviceStatusHandler {

    /**
     * The reader is connected and ready for commands.
     */
    void onConnected();

    /**
     * The reader is disconnected.
     */
    void onDisconnected();

    /**
     * A connection error, with its message.
     */
    void onError(String message);
}
