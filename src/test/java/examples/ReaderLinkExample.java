/*
 * Works one layer lower than the other examples: it opens a duplex Bluetooth link with the
 * communication manager, sends a two-byte command and checks the two-byte reply. The reply arrives
 * through the callback's onReceive, which hands it to a queue that the test thread polls.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.liu.comm.api.BluetoothCommParam;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothReaderEnd;

/** An app talks to a Bluetooth card reader: open the link, send one command, get the reply. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReaderLinkExample {

    @Test
    public void sendOneCommandOverBluetooth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String readerMac = "00:11:22:33:44:66";
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(readerMac)).setBondState(BluetoothDevice.BOND_BONDED);
        // the stand-in reader answers every command with 90 00
        new BluetoothReaderEnd(readerMac, command -> new byte[] {(byte) 0x90, 0x00});

        // Capacity 1 fits the single expected reply; add throws if a second reply arrives while
        // the first is still queued.
        BlockingQueue<byte[]> replies = new ArrayBlockingQueue<>(1);
        // Only onReceive acts; sends, errors and timeouts are ignored, so a failed exchange shows
        // up only as a missing reply.
        CommunicationCallBack callBack = new CommunicationCallBack() {
            @Override
            public void onReceive(byte[] responseData) {
                replies.add(responseData);
            }

            @Override
            public void onSendOK() {
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }

            @Override
            public void onTimeout() {
            }

            @Override
            public void onProgress(byte[] data) {
            }
        };

        CommunicationManagerBase reader = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
        CommParameter param = new CommParameter(new BluetoothCommParam(BluetoothCommParam.PARAMETER_NUMBER_NO_DELAY),
                CommParameter.CommParamType.TYPE_BLUETOOTH);
        // Both calls report success as 0, which the assertions require.
        assertEquals(0, reader.openDevice(readerMac, param, callBack, CommunicationMode.MODE_DUPLEX));
        assertEquals(0, reader.exchangeData(Arrays.asList((byte) 0x1A, (byte) 0x2B), 3000));
        // Waits up to 5 s; on timeout reply is null and the check below throws.
        byte[] reply = replies.poll(5, TimeUnit.SECONDS);
        // The link is closed before the reply is checked, so a failed check doesn't leave it open.
        reader.closeDevice();

        // The formatter treats each Byte as unsigned and prints it as two hex digits: 0x90 gives
        // 90 and 0x00 gives 00, so the expected reply reads 9000.
        assertEquals("9000", String.format("%02X%02X", reply[0], reply[1]));
    }
}
