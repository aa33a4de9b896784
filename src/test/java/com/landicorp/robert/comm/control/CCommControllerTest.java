/*
 * Tests CCommController over the audio link against an AudioJackReaderEnd that stores each command
 * it hears in heard and answers with reply. Before each test open() plugs the reader in and opens
 * the controller with a default AudioCommParam for the F2F project; close() undoes both
 * afterwards. Callbacks records every listener call, and each test waits for the callback it needs
 * by prefix, skipping the others. The cases are a 300-byte round trip, cancel followed by
 * shutdown, and a reply whose check byte was spoiled.
 */
package com.landicorp.robert.comm.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.StringUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AudioJackReaderEnd;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioJackReaderEnd.PhoneOutput.class)
public class CCommControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the last command the reader end received, so a test can compare it with what the
     * controller sent.
     */
    private final AtomicReference<byte[]> heard = new AtomicReference<>();
    private final byte[] reply = "reply of the reader".getBytes();
    private final AudioJackReaderEnd reader = new AudioJackReaderEnd(command -> {
        heard.set(command);
        return reply;
    });
    private final CCommController controller = new CCommController();
    private final Callbacks callbacks = new Callbacks();

    @Before
    public void open() {
        reader.plugIn(context);
        // Open must return 0, or no test runs.
        assertEquals(0, controller.Open(new AudioCommParam(), context, callbacks, CCommController.CommProject.PRJ_COMM_F2F));
    }

    @After
    public void close() {
        controller.Close();
        reader.unplug(context);
    }

    @Test
    public void dataLongerThanOneFrameReachesTheReaderAndItsReplyComesBack() throws Exception {
        byte[] payload = new byte[300];
        // i * 7 is cast to a byte, so values wrap. For example, index 37 gives 259, which is
        // stored as 3, so a lost or reordered piece of the payload changes what heard holds.
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7);
        assertEquals(0, controller.SendData(payload));
        // The expected line uses the same byte2HexStr(reply, false) formatting that Callbacks
        // applies to onData.
        assertEquals("data:" + StringUtil.byte2HexStr(reply, false), callbacks.await(5000, "data"));
        assertArrayEquals(payload, heard.get());
    }

    @Test
    public void cancelAndShutdownAreAnswered() throws Exception {
        assertEquals(0, controller.SendCancel());
        // onSend reports the type byte as a character, so the cancel frame shows up as "send:C"
        // before its answer arrives.
        assertEquals("send:C", callbacks.await(5000, "send"));
        assertEquals("cancel:", callbacks.await(5000, "cancel"));
        assertEquals(0, controller.SendShutDown());
        assertEquals("send:S", callbacks.await(5000, "send"));
        assertEquals("shutdown:", callbacks.await(5000, "shutdown"));
    }

    @Test
    public void replyWithWrongCheckByteIsRefused() throws Exception {
        reader.spoilNextFrame();
        assertEquals(0, controller.SendData("status".getBytes()));
        // Waiting on both "error" and "data" returns whichever arrives first. A data line that
        // slipped through would therefore fail the assert instead of being skipped.
        assertEquals("error:" + CCommController.ERROR_CTRL_UNPACK, callbacks.await(5000, "error", "data"));
        assertArrayEquals("status".getBytes(), heard.get());
    }
}
