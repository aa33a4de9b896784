/*
 * Holds the service name and UUID that a server advertises. Both are stored as given, with no null
 * check, and can only be read back.
 */
package com.dalridor.bluetooth;

import java.util.UUID;

public class BluetoothSettings {
    private String mServerName;
    private UUID mServerId;

    public BluetoothSettings(String serverName, UUID serverId) {
        mServerName = serverName;
        mServerId = serverId;
    }

    public UUID getServerId() {
        return mServerId;
    }

    public String getServerName() {
        return mServerName;
    }
}
