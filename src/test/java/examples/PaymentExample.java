/*
 * Logs a merchant in, charges a typed-in card number through the SDK against a local gateway, then
 * voids that sale by its transaction id. Both requests use one callback builder, result, which
 * stores the response in an AtomicReference. waitFor runs the main looper until that reference is
 * set and hands the value back.
 */
package examples;

import android.os.Looper;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.Payment;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.PaymentGateway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A merchant's app charges a card number typed in the app, then voids the sale. */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void keyedSaleThenVoid() throws Exception {
        try (PaymentGateway gateway = new PaymentGateway(0)) {
            gateway.addUser("merchant@example.com", "secret", "Mary", "Merchant");
            Ingenico sdk = Ingenico.getInstance();
            sdk.initialize(RuntimeEnvironment.getApplication(), gateway.url());
            AtomicReference<Integer> login = new AtomicReference<>();
            sdk.user().login("merchant@example.com", "secret", (status, profile) -> login.set(status));
            waitFor(login);

            Payment payment = sdk.payment();
            // The printout reads the authorized amount as cents, so 1234 here is 12.34 USD.
            Amount amount = new Amount("USD", 1234, 1234, 0, 0, null, 0);
            AtomicReference<TransactionResponse> sale = new AtomicReference<>();
            payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                    new Card("4111111111111111", "1230", "123"), amount, false), result(sale));
            TransactionResponse approved = waitFor(sale);
            System.out.println("Sale " + approved.getTransactionId() + ": " + approved.getTransactionResponseCode()
                    + ", " + approved.getAuthorizedAmount() + " cents on " + approved.getRedactedCardNumber()
                    + ", auth code " + approved.getAuthCode());

            AtomicReference<TransactionResponse> voided = new AtomicReference<>();
            // The void names the sale only by the transaction id the sale returned; its other
            // fields are left null.
            payment.processVoidTransaction(new VoidTransactionRequest(approved.getTransactionId(), null, null, null), result(voided));
            System.out.println("Void: " + waitFor(voided).getTransactionResponseCode());
            assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Approved, voided.get().getTransactionResponseCode());
        }
    }

    /**
     * One callback per request: progress messages are printed, the first offered application is
     * taken, and done checks for status 0 before storing the response.
     */
    private static TransactionCallback result(AtomicReference<TransactionResponse> response) {
        return new TransactionCallback() {
            @Override
            public void updateProgress(Integer progress, String message) {
                System.out.println("  " + message);
            }

            @Override
            public void applicationSelection(List<ApplicationIdentifier> applications, ApplicationSelectionCallback callback) {
                // An empty application list would throw here, since index 0 is read without a
                // check.
                callback.done(applications.get(0));
            }

            @Override
            public void done(Integer statusCode, TransactionResponse transactionResponse) {
                // A nonzero status fails the assertion, and the response is then never stored.
                assertEquals(0, (int) statusCode);
                response.set(transactionResponse);
            }
        };
    }

    /** Callbacks come on the main thread: run its looper until the answer is in. */
    private static <T> T waitFor(AtomicReference<T> value) throws InterruptedException {
        // The bound counts passes, not time: 5000 passes of at least 2 ms each allow roughly 10 s
        // or more.
        for (int i = 0; i < 5000 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        // Returns null when nothing arrived within the passes.
        return value.get();
    }
}
