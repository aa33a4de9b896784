/*
 * Runs a store-and-forward sale through the SDK across a gateway outage. While the gateway is up,
 * the merchant logs in and a Bluetooth reader is connected and set up. The gateway is then closed,
 * a sale is taken on an inserted card and kept by the SDK, and the stored list is read. A new
 * gateway on the same port, with the same user, takes a fresh login and the upload of the first
 * stored sale. Each SDK answer is awaited by waitFor until its callback has filled a reference.
 */
package examples;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.StoreAndForward;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.BluetoothReaderEnd;
import standin.PaymentGateway;
import standin.ReaderStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A merchant whose account has store and forward takes a sale on the card reader while the gateway can't be
 * reached: it is stored, and uploaded once the gateway is back.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAndForwardExample {

    @Test
    public void storeASaleOfflineAndUploadItLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Not in try-with-resources, because this gateway is closed midway and a new one takes its
        // place.
        PaymentGateway gateway = new PaymentGateway(0);
        gateway.addUser("merchant@example.com", "secret", "Mary", "Merchant");
        // Store and forward is switched on for the account, here and again on the later gateway.
        gateway.setStoreAndForwardEnabled("merchant@example.com", true);
        String mac = "00:11:22:33:13:01";
        ReaderStandIn reader = new ReaderStandIn("MOBY8500", "SN13:01", mac);
        // Both Bluetooth permissions are granted before the SDK touches the adapter.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
        // The reader's answer method is passed as the reply function for this address.
        new BluetoothReaderEnd(mac, reader::answer);

        // Online first: the merchant logs in and the reader is set up; the SDK keeps what an offline login needs.
        Ingenico sdk = Ingenico.getInstance();
        sdk.initialize(app, gateway.url());
        AtomicReference<Integer> login = new AtomicReference<>();
        sdk.user().login("merchant@example.com", "secret", (status, profile) -> login.set(status));
        waitFor(() -> login.get() != null);
        PaymentDevice device = sdk.device();
        device.setDeviceType(DeviceType.MOBY8500);
        // The reader is selected by its type, link and address, so no search runs.
        device.select(new Device(DeviceType.MOBY8500, CommunicationType.Bluetooth, "Reader", mac));
        device.initialize(app);
        AtomicReference<Integer> setup = new AtomicReference<>();
        // Setup starts only after the connection is up; its status is never checked.
        waitFor(device::connected);
        device.setup(setup::set);
        waitFor(() -> setup.get() != null);

        // The gateway can't be reached: the sale on the reader is stored.
        int port = Integer.parseInt(gateway.url().substring(gateway.url().lastIndexOf(':') + 1));
        // The port is the text after the URL's last colon, so a URL ending :8123 gives 8123; it is
        // kept so the later gateway answers at the URL the SDK was initialized with.
        gateway.close();
        StoreAndForward storeAndForward = sdk.storeAndForward();
        // The card is inserted, not swiped, and carries one application id and label.
        reader.insertCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "201").withApplication("A0000000031010", "VISA"));
        Result sale = new Result();
        storeAndForward.processStoreAndForwardCreditSaleTransactionWithCardReader(new StoreAndForwardCreditSaleTransactionRequest(
                new Amount("USD", 1500, 1500, 0, 0, null, 0), null, null, null, null, null, null, null, null, null, null), sale);
        // Only the arrival of a response is awaited; its code is not checked.
        waitFor(() -> sale.response.get() != null);
        AtomicReference<List<StoredTransactionSummary>> stored = new AtomicReference<>();
        storeAndForward.getStoredTransactions(false, (status, transactions) -> stored.set(transactions));
        waitFor(() -> stored.get() != null);
        // The count is printed, not asserted; the upload below still reads index 0.
        System.out.println(stored.get().size() + " stored transaction(s) to upload");

        // The gateway is back: the merchant logs in again and uploads what was stored.
        gateway = new PaymentGateway(port);
        gateway.addUser("merchant@example.com", "secret", "Mary", "Merchant");
        gateway.setStoreAndForwardEnabled("merchant@example.com", true);
        // Clearing the old status makes waitFor wait for the new login's answer instead of
        // returning at once.
        login.set(null);
        sdk.user().login("merchant@example.com", "secret", (status, profile) -> login.set(status));
        waitFor(() -> login.get() != null);
        Result upload = new Result();
        // The first stored sale is uploaded by its client transaction id; an empty list would
        // throw here.
        storeAndForward.uploadStoredTransaction(stored.get().get(0).getClientTransactionId(), upload);
        waitFor(() -> upload.response.get() != null);
        System.out.println("Uploaded: " + upload.response.get().getTransactionResponseCode() + ", transaction "
                + upload.response.get().getTransactionId());
        // The uploaded sale must carry the 1500 taken in the offline sale.
        assertEquals(1500, (int) upload.response.get().getAuthorizedAmount());
        AtomicReference<Boolean> released = new AtomicReference<>();
        device.release(() -> released.set(true));
        waitFor(() -> released.get() != null);
        // Closed by hand, since this gateway is outside try-with-resources.
        gateway.close();
    }

    /** The transaction's result. */
    private static class Result implements TransactionCallback {
        /**
         * Set once done runs; null until then.
         */
        final AtomicReference<TransactionResponse> response = new AtomicReference<>();

        @Override
        public void updateProgress(Integer progress, String message) {
        }

        /**
         * Leaves application selection unanswered: callback.done is never called here.
         */
        @Override
        public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback callback) {
        }

        @Override
        public void done(Integer statusCode, TransactionResponse transactionResponse) {
            response.set(transactionResponse);
        }
    }

    /** The SDK answers on the main thread: run it until the answer is in (5 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ends when done is true or after 5 s, with no error on timeout.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }
}
