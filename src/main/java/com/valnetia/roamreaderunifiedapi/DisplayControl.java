package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

/**
 * Every method is void and takes a DeviceResponseHandler, so a result can only reach the caller
 * through that handler, never through a return value.
 */
public interface DisplayControl {

    /**
     * method starts the process of displaying a text on the external device screen
     *
     * @param row       int row of the cursor
     * @param col       int column of the cursor
     * @param charSet   DisplayTextCharSet
     * @param text      String text to be displayed
     * @param listener  DeviceResponseHandler
     */
    void writeText(Integer row, Integer col, DisplayTextCharset charSet, String text, DeviceResponseHandler
            listener);

    /**
     * method that clears the display
     *
     * @param listener DeviceResponseHandler
     */
    void clearDisplay(DeviceResponseHandler listener);

    /**
     * method to enable or disable the backlight of the external device.
     *
     * @param enable   boolean to turn on or off the backlight
     * @param listener DeviceResponseHandler
     */
    void enableBackLight(boolean enable, DeviceResponseHandler listener);
}
