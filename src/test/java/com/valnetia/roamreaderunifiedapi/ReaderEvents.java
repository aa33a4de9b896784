/*
 * Serves as both status and response handler for the reader API. Each connect, each disconnect and
 * each response map goes onto one blocking queue, so tests read events in the order they arrived.
 * next() runs the main looper between 10 ms polls, so work posted to the main thread can still
 * deliver its event. When time runs out it throws AssertionError instead of returning null. Errors
 * and progress messages are dropped, and add is public so a test can queue its own markers.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What a reader manager reports, in order: "connected", "disconnected" and the response maps. */
public class ReaderEvents implements DeviceStatusHandler, DeviceResponseHandler {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public void add(Object event) {
        events.add(event);
    }

    /** The next event, running the main looper meanwhile. */
    public Object next(long millis) throws InterruptedException {
        // Each pass first runs the looper, then waits 10 ms, so 5000 ms allows about 500 passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // idle() runs the tasks already queued on the main looper. Anything posted there
            // reaches events before the poll.
            shadowOf(Looper.getMainLooper()).idle();
            Object event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no reader event within " + millis + " ms");
    }

    public Object next() throws InterruptedException {
        return next(5000);
    }

    @SuppressWarnings("unchecked")
    public Map<Parameter, Object> response() throws InterruptedException {
        // The cast is unchecked. If the next event is a string such as "disconnected", the
        // ClassCastException comes from the caller's use of the map, not from this line.
        return (Map<Parameter, Object>) next();
    }

    @Override
    public void onConnected() {
        add("connected");
    }

    @Override
    public void onDisconnected() {
        add("disconnected");
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onResponse(Map<Parameter, Object> response) {
        add(response);
    }

    @Override
    public void onProgress(ProgressMessage progressMessage, String additionalInfo) {
    }
}
