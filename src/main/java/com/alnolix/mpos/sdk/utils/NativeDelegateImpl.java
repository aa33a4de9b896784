/*
 * Supplies platform services through NativeDelegate: file deletion and size lookup, a fixed API
 * version, the time zone ID, random UUIDs, and paths rooted at the database path.
 */
package com.alnolix.mpos.sdk.utils;

import java.io.File;
import java.util.TimeZone;
import java.util.UUID;

public class NativeDelegateImpl implements NativeDelegate {

    private final String databasePath;

    public NativeDelegateImpl(final String databasePath) {
        this.databasePath = databasePath;
    }

    @Override
    public void deleteFile(String path) {
        // A null path or a missing file is ignored.
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public Long fileSize(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // Null signals a missing file; otherwise length() gives the size in bytes.
            return null;
        }
        return file.length();
    }

    @Override
    public String getApiVersion() {
        return "1.6.0.10";
    }

    @Override
    public String getDatabasePath() {
        return databasePath;
    }


    @Override
    public String getDeviceTimeZone() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public String getFirmwaresPath() {
        // For example, a database path of /data/db yields /data/db/firmwares.
        return databasePath + "/firmwares";
    }

    @Override
    public String getUUID() {
        // A new random UUID on each call, not a stable device identifier.
        return UUID.randomUUID().toString();
    }
}
