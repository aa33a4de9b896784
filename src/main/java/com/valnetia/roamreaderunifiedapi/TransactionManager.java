package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

/**
 * Every operation that reports back takes a handler. cancelLastCommand and
 * stopWaitingForMagneticCardSwipe take none, so they give the caller no outcome.
 */
public interface TransactionManager {
    /**
     * Method used to send commands to the reader
     */
    void sendCommand(Map<Parameter, Object> commandData, DeviceResponseHandler handler);

    /**
     * Method used to cancel last command sent to the reader
     */
    void cancelLastCommand();

    /**
     * Method is used to start the wait for swipe
     */
    void waitForMagneticCardSwipe(DeviceResponseHandler handler);

    /**
     * Method used to stop waiting for card swipe
     */
    void stopWaitingForMagneticCardSwipe();

    /**
     * Method is used to start the wait for card removal
     *
     * @param waitTimeInSeconds - time for the reader to wait for the card removal
     */
    void waitForCardRemoval(Integer waitTimeInSeconds, DeviceResponseHandler handler);

}
