/*
 * Implements the controller's listener by turning each callback into a "name:value" line on a
 * blocking queue. Byte payloads are written as hex through StringUtil.byte2HexStr, and onSend
 * writes its type byte as a character. await takes lines in arrival order and returns the first
 * one that starts with a wanted prefix. Every line it skips on the way is removed from the queue
 * for good.
 */
package com.landicorp.robert.comm.control;

import com.landicorp.util.StringUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records the controller's callbacks as "name:value" lines, for the tests to wait on. */
public class Callbacks implements CCommController.ICommControllerListener {
    /**
     * The queue is unbounded, so add never blocks the caller of a callback.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The next callback whose line starts with one of the prefixes, skipping others; null after timeoutMs. */
    public String await(long timeoutMs, String... prefixes) throws InterruptedException {
        // The deadline is fixed once, so skipped lines count against the same total wait instead
        // of restarting it.
        long end = System.currentTimeMillis() + timeoutMs;
        // Each poll waits only for the time left. For example, with 5000 ms and 3000 ms spent
        // skipping, the next poll waits at most 2000 ms. Once the time is up, poll still returns
        // lines already queued and returns null only when the queue is empty.
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            for (String prefix : prefixes) {
                // Any matching prefix returns at once, so the order of the prefixes does not
                // matter.
                if (e.startsWith(prefix)) return e;
            }
        }
        return null;
    }

    private void add(String name, byte[] data) {
        events.add(name + ":" + StringUtil.byte2HexStr(data, false));
    }

    @Override public void onCancel(byte[] data) { add("cancel", data); }
    @Override public void onData(byte[] data) { add("data", data); }
    @Override public void onDevicePlugged() { events.add("plugged"); }
    @Override public void onDeviceUnplugged() { events.add("unplugged"); }
    @Override public void onError(int code, String message) { events.add("error:" + code); }
    @Override public void onMessage(byte[] data) { add("message", data); }
    @Override public void onParameter(byte[] data) { add("parameter", data); }
    /**
     * The byte is cast straight to a char, so 0x43 becomes "C".
     */
    @Override public void onSend(byte type) { events.add("send:" + (char) type); }
    @Override public void onShutdown(byte[] data) { add("shutdown", data); }
}
