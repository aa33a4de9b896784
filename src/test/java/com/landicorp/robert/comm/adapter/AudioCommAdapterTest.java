/*
 * Runs an audio-jack calibration through AudioCommAdapter against an AudioJackReaderEnd that
 * echoes each command back, with the phone's audio output shadowed by PhoneOutput. The listener
 * turns onComplete into a CompletableFuture: success completes it with the parameters, and any
 * other code fails it. The test then waits for that future and checks three of the parameters.
 * After the test the controller is closed and the reader is unplugged.
 */
package com.landicorp.robert.comm.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AudioJackReaderEnd;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioJackReaderEnd.PhoneOutput.class)
public class AudioCommAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The firmware returns each command unchanged, so any command round-trips as long as the audio
     * link decodes it.
     */
    private final AudioJackReaderEnd reader = new AudioJackReaderEnd(command -> command);
    private final CCommController controller = new CCommController();

    @After
    public void close() {
        controller.Close();
        // Unplugging comes after Close, so the controller is shut down before its reader
        // disappears.
        reader.unplug(context);
    }

    @Test
    public void calibrationEndsWithTheParametersThatWorked() throws Exception {
        // The reader is plugged in before the adapter is built and started.
        reader.plugIn(context);
        CompletableFuture<AudioCommParam> result = new CompletableFuture<>();
        AudioCommAdapter adapter = new AudioCommAdapter(controller, context);
        adapter.registerAdapterListener(new CommAdapter.ICommAdapterListener<AudioCommParam>() {
            @Override public void onProgress(double progress) { }
            @Override public void onInformation(String info, AudioCommParam param) { }
            @Override public void onComplete(int code, AudioCommParam param) {
                // A non-success code fails the future, so result.get throws an ExecutionException
                // at once instead of running into the 60 s limit.
                if (code == CommAdapter.RESULT_ADAPTER_SUCCESS) result.complete(param);
                else result.completeExceptionally(new AssertionError("calibration ended with " + code));
            }
        });
        // startAdapt only reports whether calibration started. Its outcome reaches the listener
        // later.
        assertTrue(adapter.startAdapt());
        // If onComplete never arrives, get throws TimeoutException after 60 s.
        AudioCommParam param = result.get(60, TimeUnit.SECONDS);
        assertEquals(44100, param.XCP_getPlaySampleFrequency());
        assertEquals(3675, param.XCP_getRecvBaud());
        assertEquals(512, param.XCP_getFrameLength());
    }
}
