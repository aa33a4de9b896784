/*
 * Checked exception that holds a message only, with no wrapped cause.
 */
package com.dalridor.bluetooth.exceptions;

public class GettingSocketException extends Exception {

    public GettingSocketException(String message) {
        super(message);
    }
}
