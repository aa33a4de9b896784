package com.landicorp.emv.comm.api;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: a CommunicationCallBack that queues what it hears, as "receive:<hex>", "error:<code>", ... */
class Replies implements CommunicationCallBack {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** The next event other than onSendOK, waiting up to 10 s; null if none. */
    String next() throws InterruptedException {
        String e;
        do {
            e = events.poll(10, TimeUnit.SECONDS);
        } while ("sent".equals(e));
        return e;
    }

    @Override
    public void onReceive(byte[] responseData) {
        events.add("receive:" + hex(responseData));
    }

    @Override
    public void onSendOK() {
        events.add("sent");
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        events.add("error:" + errorCode);
    }

    @Override
    public void onTimeout() {
        events.add("timeout");
    }

    @Override
    public void onProgress(byte[] data) {
        events.add("progress:" + hex(data));
    }
}
