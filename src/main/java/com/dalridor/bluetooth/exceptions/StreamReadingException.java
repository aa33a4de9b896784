/*
 * Checked exception that holds a single message string and no cause.
 */
package com.dalridor.bluetooth.exceptions;

public class StreamReadingException extends Exception {

    public StreamReadingException(String message) {
        super(message);
    }
}
