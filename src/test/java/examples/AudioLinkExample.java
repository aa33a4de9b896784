package examples;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AudioJackReaderEnd;

/** An app sends a command to the card reader in the headset jack and reads its reply. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioJackReaderEnd.PhoneOutput.class)
public class AudioLinkExample {

    @Test
    public void exchangeOneCommand() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The reader in the jack (played by the stand-in) answers "90 00" and the command's length.
        AudioJackReaderEnd reader = new AudioJackReaderEnd(command -> new byte[] {(byte) 0x90, 0x00, (byte) command.length});
        reader.plugIn(context);

        BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        CCommController controller = new CCommControllerEx();
        int opened = controller.Open(new AudioCommParam(), context, new CCommController.ICommControllerListener() {
            @Override public void onData(byte[] data) { replies.add(data); }
            @Override public void onError(int code, String message) { System.out.println("Link error " + code + ": " + message); }
            @Override public void onSend(byte type) { System.out.println("Sent " + (char) type); }
            @Override public void onShutdown(byte[] data) { }
            @Override public void onCancel(byte[] data) { }
            @Override public void onMessage(byte[] data) { }
            @Override public void onParameter(byte[] data) { }
            @Override public void onDevicePlugged() { }
            @Override public void onDeviceUnplugged() { }
        }, CCommController.CommProject.PRJ_COMM_F2F);
        // Open must return 0, which the test takes as the link being open.
        assertEquals(0, opened);

        controller.SendData(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00});
        // If no reply comes within five seconds, poll returns null and the printf below fails on
        // reply[0].
        byte[] reply = replies.poll(5, TimeUnit.SECONDS);
        System.out.printf("Reader replied %02X %02X to a %d-byte command%n", reply[0], reply[1], reply[2]);
        assertEquals(4, reply[2]);

        controller.Close();
        reader.unplug(context);
    }
}
