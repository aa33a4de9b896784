package com.landicorp.robert.comm.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.landicorp.robert.comm.setting.CSetting;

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

    @Test
    public void suspendStopsTheRecorder() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        recordThread.start();
        while (recordThread.getState() != Thread.State.WAITING) Thread.yield(); // parked, suspended
        assertTrue(recordThread.ResumeRecord());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recordThread.audioRecord.getRecordingState());
        recordThread.SuspendRecord();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recordThread.audioRecord.getRecordingState());
    }
}
