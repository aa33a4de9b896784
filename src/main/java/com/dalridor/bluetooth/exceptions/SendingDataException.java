/*
 * Checked exception that is built from a message string alone.
 */
package com.dalridor.bluetooth.exceptions;

public class SendingDataException extends Exception {
    public SendingDataException(String message) {
        super(message);
    }
}
