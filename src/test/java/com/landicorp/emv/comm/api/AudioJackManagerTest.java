/*
 * Checks the audio-jack channel of CommunicationManagerBase against AudioJackReaderEnd, which
 * answers commands on the far side of the phone's output shadow. Each test gets a fresh manager,
 * opened in duplex mode once the reader is plugged in, and closed and unplugged afterwards.
 * Replies collects the listener's events as text such as "receive:" followed by hex bytes, and the
 * tests compare those strings.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.AudioJackReaderEnd;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = AudioJackReaderEnd.PhoneOutput.class)
public class AudioJackManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The reader answers each command with 90 00 and the command's first byte. */
    private final AudioJackReaderEnd reader = new AudioJackReaderEnd(command -> new byte[] {(byte) 0x90, 0x00, command[0]});
    private final Replies replies = new Replies();
    private CommunicationManagerBase manager;

    @Before
    public void open() {
        // The singleton outlives a test; each test starts from none.
        ReflectionHelpers.setStaticField(AudioJackManager.class, "sharedInstance", null);
        // The reader is plugged in before getInstance and openDevice, so opening finds a device
        // present.
        reader.plugIn(app);
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, app);
        assertEquals(0, manager.openDevice("", replies, CommunicationMode.MODE_DUPLEX));
    }

    @After
    public void close() {
        manager.closeDevice();
        reader.unplug(app);
    }

    @Test
    public void exchangeReachesTheReaderAndTheReplyComesBack() throws Exception {
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x3C, (byte) 0x01), 5000));
        // Command 3C 01 gives the reply 90 00 3C, because the reader repeats only the command's
        // first byte.
        assertEquals("receive:90003C", replies.next());
    }

    @Test
    public void replyWithBrokenFrameIsSentAgainByTheLink() throws Exception {
        // With the next frame spoiled, the exchange still returns 0 and the same reply arrives, so
        // the link is expected to resend without reporting an error.
        reader.spoilNextFrame();
        assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x3C, (byte) 0x01), 5000));
        assertEquals("receive:90003C", replies.next());
    }

    @Test
    public void unplugGivesNoDeviceDetected() throws Exception {
        reader.unplug(app);
        // The headset broadcast with state 0 tells the manager the jack is empty. Unplugging the
        // reader alone is not what the test relies on to trigger the error.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 0));
        assertEquals("error:" + AudioJackManager.ERROR_AUDIOJACK_NODEVICEDETECT, replies.next());
        assertFalse(manager.isConnected());
    }
}
