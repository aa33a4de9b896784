/*
 * Stand-in for the reader maker's USB firmware-download library (outside this tree). The real
 * protocol is not known here; this one carries the file in one-report messages over the manager's
 * exchangeData (USB HID): "DLS" + size(4) + block count(2), then "DLB" + block index(2) + up to
 * 58 bytes, then "DLE" + CRC16 of the file; the reader echoes each three-byte head followed by a
 * status byte (0 = accepted). Reports onDownloadProgress(current, total), then
 * onDownloadComplete, or onDownloadError with -4 (bad path), -5 (file read), -6 (not open), -3
 * (start refused or unanswered), -8 (block not acknowledged) or -13 (CRC refused).
 */
package com.landicorp.download;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.CRC16;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class download {
    private static final int BLOCK_SIZE = 58;
    private static final long REPLY_TIMEOUT = 5000;

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final CommunicationCallBack replyCallBack = new Replies();

    public download() {
    }

    /**
     * Downloads the file at path to the reader behind manager, on the calling thread. The last
     * argument's meaning is not known here; it is not used. Returns 0 on success, else the
     * error code also given to the callback.
     */
    public int downLoad(CommunicationManagerBase manager, String path, DownloadCallback callBack, boolean flag) {
        if (manager == null || !manager.isConnected()) {
            return fail(callBack, -6);
        }
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return fail(callBack, -4);
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return fail(callBack, -5);
        }
        CommunicationCallBack previous = manager.getCallBack();
        try {
            int blocks = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
            if (step(manager, message("DLS", data, 0, 0, data.length >> 24, data.length >> 16,
                    data.length >> 8, data.length, blocks >> 8, blocks)) != 0) {
                return fail(callBack, -3);
            }
            for (int i = 0; i < blocks; i++) {
                int from = i * BLOCK_SIZE;
                if (step(manager, message("DLB", data, from, Math.min(data.length, from + BLOCK_SIZE), i >> 8, i)) != 0) {
                    return fail(callBack, -8);
                }
                callBack.onDownloadProgress(i + 1, blocks);
            }
            short crc = new CRC16().getCrc(data);
            if (step(manager, message("DLE", data, 0, 0, crc >> 8, crc)) != 0) {
                return fail(callBack, -13);
            }
            callBack.onDownloadComplete();
            return 0;
        } finally {
            manager.setCallBack(previous);
        }
    }

    private static int fail(DownloadCallback callBack, int code) {
        callBack.onDownloadError(code);
        return code;
    }

    private static List<Byte> message(String head, byte[] data, int from, int to, int... fields) {
        List<Byte> list = new ArrayList<>();
        for (byte b : head.getBytes()) {
            list.add(b);
        }
        for (int f : fields) {
            list.add((byte) f);
        }
        for (int i = from; i < to; i++) {
            list.add(data[i]);
        }
        return list;
    }

    /** The reader's status byte for one message, or -1 when it gives no matching answer. */
    private int step(CommunicationManagerBase manager, List<Byte> message) {
        replies.clear();
        if (manager.exchangeData(message, REPLY_TIMEOUT, replyCallBack) != 0) {
            return -1;
        }
        try {
            byte[] reply = replies.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
            if (reply == null || reply.length < 4 || reply[2] != message.get(2)) {
                return -1;
            }
            return reply[3] & 0xff;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private class Replies implements CommunicationCallBack {
        @Override
        public void onReceive(byte[] responseData) {
            replies.offer(responseData);
        }

        @Override
        public void onSendOK() {
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            replies.offer(new byte[0]);
        }

        @Override
        public void onTimeout() {
            replies.offer(new byte[0]);
        }

        @Override
        public void onProgress(byte[] data) {
        }
    }
}
