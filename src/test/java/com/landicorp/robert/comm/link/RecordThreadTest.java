/*
 * Checks that RecordThread stops its AudioRecord once it is suspended, and that both bounded
 * SyncQueue classes keep moving with two writers and two readers. The recorder reads from a
 * ShadowAudioRecord source that sleeps 5 ms per read and reports a full buffer, so the thread
 * loops without real audio. waitFor polls a condition for up to 2 s and never fails on its own, so
 * an assert follows each wait. The @After method stops the thread and clears the shadow source, so
 * it does not reach later tests.
 */
package com.landicorp.robert.comm.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.landicorp.robert.comm.setting.CSetting;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RecordThreadTest {
    private final RecordThread recordThread = new RecordThread(new CSetting());

    @After
    public void stop() {
        recordThread.Stop();
        ShadowAudioRecord.clearSource();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.yield();
    }

    @Test
    public void suspendStopsTheRecorder() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, so the record thread can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
                // Reporting the full size says the buffer was filled. Its contents stay as they
                // were.
                return size;
            }
        });
        recordThread.start();
        waitFor(() -> recordThread.getState() == Thread.State.WAITING); // parked, suspended, before ResumeRecord
        // Resuming the suspended thread must succeed and leave the recorder recording before the
        // test suspends it again.
        assertTrue(recordThread.ResumeRecord());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recordThread.audioRecord.getRecordingState());
        recordThread.SuspendRecord();
        // the record thread stops the recorder on its next pass
        waitFor(() -> recordThread.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        // This assert fails if the recorder had not stopped by the end of the 2 s wait.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recordThread.audioRecord.getRecordingState());
    }

    /** Two writers and two readers share a queue bounded to one item; all must finish. */
    private static void assertNoStall(Consumer<Integer> increase, Runnable decrease) throws InterruptedException {
        // Threads 0 and 1 write and threads 2 and 3 read, 2000 operations each, so 4000 items go
        // in and 4000 come out. With room for one item, almost every operation may have to wait
        // for the other kind of thread.
        Thread[] threads = new Thread[4];
        for (int i = 0; i < 2; i++) {
            threads[i] = new Thread(() -> { for (int k = 0; k < 2000; k++) increase.accept(k); });
            threads[i + 2] = new Thread(() -> { for (int k = 0; k < 2000; k++) decrease.run(); });
        }
        for (Thread thread : threads) {
            // Daemon threads keep a stalled queue from holding the JVM open after the test fails.
            thread.setDaemon(true);
            thread.start();
        }
        for (Thread thread : threads) {
            // Each join waits up to 5 s, so a stall can take up to 20 s to report.
            thread.join(5000);
            assertFalse("a wakeup went to a waiter of the wrong kind", thread.isAlive());
        }
    }

    @Test
    public void boundedSyncQueuesWithTwoReadersAndTwoWritersNeverStall() throws InterruptedException {
        SyncQueue<Integer> linkQueue = new SyncQueue<Integer>(1);
        assertNoStall(linkQueue::increase, linkQueue::decrease);
        // The same check runs on the USB parser's own SyncQueue, a separate class of the same
        // shape.
        com.landicorp.usb.parser.SyncQueue<Integer> usbQueue = new com.landicorp.usb.parser.SyncQueue<Integer>(1);
        assertNoStall(usbQueue::increase, usbQueue::decrease);
    }
}
