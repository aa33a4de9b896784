package examples;

import android.os.Looper;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.StoreAndForward;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.PaymentGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A merchant whose account has store and forward logs in online, loses the gateway, and logs in offline. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndForwardExample {

    @Test
    public void logInOfflineAndListTheStore() throws Exception {
        PaymentGateway gateway = new PaymentGateway(0);
        gateway.addUser("merchant@example.com", "secret", "Mary", "Merchant");
        gateway.setStoreAndForwardEnabled("merchant@example.com", true);

        // Online first: the SDK keeps what an offline login needs (the password only as a salted hash).
        Ingenico sdk = Ingenico.getInstance();
        sdk.initialize(RuntimeEnvironment.getApplication(), gateway.url());
        AtomicReference<Integer> login = new AtomicReference<>();
        sdk.user().login("merchant@example.com", "secret", (status, profile) -> login.set(status));
        waitFor(() -> login.get() != null);

        // The gateway can't be reached any more: the merchant logs in offline.
        gateway.close();
        StoreAndForward storeAndForward = sdk.storeAndForward();
        assertTrue(storeAndForward.isEnabled());
        AtomicReference<Integer> offline = new AtomicReference<>();
        storeAndForward.loginOffline("merchant@example.com", "secret", (status, profile) -> offline.set(status));
        waitFor(() -> offline.get() != null);
        assertEquals(0, (int) offline.get());

        // What is stored waits for uploadStoredTransaction(clientTransactionId, callback) once the gateway is back.
        AtomicReference<List<StoredTransactionSummary>> stored = new AtomicReference<>();
        storeAndForward.getStoredTransactions(false, (status, transactions) -> stored.set(transactions));
        waitFor(() -> stored.get() != null);
        System.out.println(stored.get().size() + " stored transaction(s) to upload");
    }

    /** The SDK answers on the main thread: run it until the answer is in (5 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }
}
