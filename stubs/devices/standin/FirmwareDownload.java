/*
 * Stand-in for a card reader (a device that can't be had here): the reader's side of a firmware
 * download, shared by its Bluetooth and USB ends. Messages start with "DL": "DLS" + size(4) +
 * block count(2) [+ name] opens a file, "DLB" + index(2) + data adds the next block, "DLE" +
 * CRC16(2) closes it; each answer is the three-byte head and a status byte (0 = accepted).
 */
package standin;

import com.landicorp.liu.comm.api.CRC16;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FirmwareDownload {
    private ByteArrayOutputStream file;
    private int size;
    private int nextBlock;
    private volatile byte[] received;

    /** True when data is a download message. */
    static boolean isDownload(byte[] data) {
        return data.length >= 3 && data[0] == 'D' && data[1] == 'L';
    }

    /** The answer to one download message. */
    synchronized byte[] answer(byte[] m) {
        boolean ok = false;
        if (m[2] == 'S' && m.length >= 9) {
            size = ((m[3] & 0xff) << 24) | ((m[4] & 0xff) << 16) | ((m[5] & 0xff) << 8) | (m[6] & 0xff);
            file = new ByteArrayOutputStream();
            nextBlock = 0;
            ok = true;
        } else if (m[2] == 'B' && file != null && m.length >= 5
                && (((m[3] & 0xff) << 8) | (m[4] & 0xff)) == nextBlock) {
            file.write(m, 5, m.length - 5);
            nextBlock++;
            ok = true;
        } else if (m[2] == 'E' && file != null && m.length >= 5) {
            byte[] data = file.toByteArray();
            short crc = new CRC16().getCrc(data);
            ok = data.length == size && m[3] == (byte) (crc >> 8) && m[4] == (byte) crc;
            if (ok) {
                received = data;
            }
            file = null;
        }
        return new byte[] {'D', 'L', m[2], (byte) (ok ? 0 : 1)};
    }

    /** The last file that arrived whole (size and CRC checked), or null. */
    public byte[] received() {
        return received == null ? null : Arrays.copyOf(received, received.length);
    }
}
