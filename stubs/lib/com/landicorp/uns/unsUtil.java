/*
 * Stand-in for the reader maker's UNS library (outside this tree): reads the sub-file list of a
 * firmware package. The real UNS layout is not known here; this stand-in reads its own plain
 * layout: a 4-byte big-endian sub-file count, then per sub-file a 40-byte ASCII version record
 * (platform 5, sub-platform 4, file type 5, level 1, year 4, month 2, day 2, version 4, version
 * flag 2, maintainer 4, depend version 4, serial 3), a 4-byte big-endian length and the data.
 */
package com.landicorp.uns;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class unsUtil {
    private static final int[] FIELD_SIZES = {5, 4, 5, 1, 4, 2, 2, 4, 2, 4, 4, 3};

    public unsUtil() {
    }

    /** The number of sub-files, or -1 when the file can't be read or is cut short. */
    public int unsUtil_GetSubFileCount(String unsPath) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(unsPath))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                skipSubFile(in);
            }
            return count;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** The version record of sub-file index, or null when there is none. */
    public FILE_VersionInfo unsUtil_GetSubFileVersionInfo(String unsPath, int index) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(unsPath))) {
            int count = in.readInt();
            if (index < 0 || index >= count) {
                return null;
            }
            for (int i = 0; i < index; i++) {
                skipSubFile(in);
            }
            byte[][] f = new byte[FIELD_SIZES.length][];
            for (int i = 0; i < f.length; i++) {
                f[i] = new byte[FIELD_SIZES[i]];
                in.readFully(f[i]);
            }
            FILE_VersionInfo info = new FILE_VersionInfo();
            info.ucPlatform = f[0];
            info.ucSubPlatform = f[1];
            info.ucFileType = f[2];
            info.ucFileLevel = f[3];
            info.Year = f[4];
            info.Month = f[5];
            info.Day = f[6];
            info.ucVersion = f[7];
            info.ucVerFlag = f[8];
            info.ucMaintainerID = f[9];
            info.ucDependVer = f[10];
            info.ucFileSN = f[11];
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void skipSubFile(DataInputStream in) throws IOException {
        in.readFully(new byte[Arrays.stream(FIELD_SIZES).sum()]);
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("bad sub-file length");
        }
        in.readFully(new byte[length]);
    }
}
