/*
 * Checked exception that carries only a message string and no cause.
 */
package com.dalridor.bluetooth.exceptions;

public class AcceptSocketException extends Exception {
    public AcceptSocketException(String message) {
        super(message);
    }
}
