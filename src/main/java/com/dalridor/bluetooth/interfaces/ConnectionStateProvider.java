/*
 * Returns the current connection state as an int each time it is asked.
 */
package com.dalridor.bluetooth.interfaces;

public interface ConnectionStateProvider {
    int provideConnectionState();
}
