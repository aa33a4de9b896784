package examples;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.R;
import com.alnolix.mpos.sdk.SCEActivity;
import com.alnolix.mpos.sdk.SCEFragment;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.TransactionQueryBuilder;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.PaymentGateway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A merchant logs in, the customer pays $12.34 on the secure card entry screen, and the sale is in the history. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSdkExample {

    @Test
    public void loginPayByCardAndSeeTheSale() throws Exception {
        try (PaymentGateway gateway = new PaymentGateway(0)) {
            gateway.addUser("merchant@example.com", "secret", "Mary", "Merchant");

            // The app starts the SDK once, pointed at its payment gateway, and logs the merchant in.
            Ingenico sdk = Ingenico.getInstance();
            sdk.initialize(RuntimeEnvironment.getApplication(), gateway.url());
            AtomicReference<Integer> login = new AtomicReference<>();
            sdk.user().login("merchant@example.com", "secret", (status, profile) -> login.set(status));
            waitFor(() -> login.get() != null);
            assertEquals(0, (int) login.get());

            // The customer types the card into the gateway's page on the SDK's screen (here: the page's own submit call).
            Intent intent = SCEActivity.createIntent(RuntimeEnvironment.getApplication(),
                    new SCETransactionRequest(new Amount("USD", 1234, 1234, 0, 0, null, 0), null, "clerk-1", "INV-1", null));
            Activity screen = Robolectric.buildActivity(SCEActivity.class, intent).setup().get();
            ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.wv_secure_card_entry));
            waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
            String keyRef = page.getLastLoadDataWithBaseURL().data.replaceAll("(?s).*'([0-9a-f-]{36})'.*", "$1");
            ((SCEFragment.WebAppInterface) page.getJavascriptInterface("Android")).chargeNow("4111 1111 1111 1111", "12/30", "123", keyRef);
            waitFor(screen::isFinishing);

            // What the app's onActivityResult gets.
            Intent result = shadowOf(screen).getResultIntent();
            TransactionResponse sale = result.getParcelableExtra(SCEActivity.PAYMENT_RESPONSE);
            System.out.println("Status " + result.getIntExtra(SCEActivity.PAYMENT_RESPONSE_CODE, -1) + ": "
                    + sale.getTransactionResponseCode() + " " + sale.getAuthorizedAmount() + " cents, auth code " + sale.getAuthCode());

            AtomicReference<Integer> found = new AtomicReference<>();
            sdk.user().getTransactionHistory(new TransactionQueryBuilder().setPastDays(1).createQueryCriteria(),
                    (status, total, transactions) -> found.set(total));
            waitFor(() -> found.get() != null);
            assertEquals(1, (int) found.get());
        }
    }

    /** The SDK answers on the main thread: run it until the answer is in (5 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }
}
