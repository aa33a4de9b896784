/*
 * Logging sink with an error level and a debug level. TAG is the prefix used for tags.
 */
package com.dalridor.bluetooth;

public interface Logger {
    public final String TAG = "Rtg_";

    void logError(String error);

    void logMessage(String msg);
}
