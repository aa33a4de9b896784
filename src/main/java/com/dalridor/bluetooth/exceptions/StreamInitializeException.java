/*
 * Checked exception that carries just a message, with no cause attached.
 */
package com.dalridor.bluetooth.exceptions;

public class StreamInitializeException extends Exception {

    public StreamInitializeException(String message) {
        super(message);
    }

}
