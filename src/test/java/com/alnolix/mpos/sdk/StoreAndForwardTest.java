package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
public class StoreAndForwardTest {

    private static final String USER = "mary@example.com";
    private static final String PASSWORD = "secret-pw";

    private PaymentGateway gateway;
    private final Ingenico sdk = Ingenico.getInstance();
    private final StoreAndForward storeAndForward = sdk.storeAndForward();
    private File databaseFolder;

    @Before
    public void setUp() throws IOException {
        gateway = startGateway(0);
        sdk.initialize(RuntimeEnvironment.getApplication(), gateway.url());
        databaseFolder = RuntimeEnvironment.getApplication().getDatabasePath("mpos").getParentFile();
        loginOnline();
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    @Test
    public void offlineLoginChecksTheLastOnlineLogin() throws IOException {
        gateway.close();
        assertTrue(storeAndForward.isEnabled());

        Object[] login = await(done -> storeAndForward.loginOffline(USER, PASSWORD, (status, profile) -> done.accept(new Object[]{status, profile})));
        assertEquals(TransactionResponseCode.SUCCESS, login[0]);
        assertEquals(USER, ((UserProfile) login[1]).getUserInfo().getPrimaryEmail());

        Object[] wrong = await(done -> storeAndForward.loginOffline(USER, "guess", (status, profile) -> done.accept(new Object[]{status, profile})));
        assertEquals(TransactionResponseCode.ERROR_INVALID_CREDENTIALS, wrong[0]);
        assertNull(wrong[1]);
        assertFalse(new String(Files.readAllBytes(new File(databaseFolder, "mpos_sdk.db").toPath()), StandardCharsets.ISO_8859_1).contains(PASSWORD));
    }

    @Test
    public void storedTransactionsAreListedForTheUserOrAll() {
        seed("sale-1", USER, "CreditSale", 1000);
        seed("sale-2", USER, "CreditSale", 2000);
        seed("auth-1", USER, "CreditAuth", 3000);
        seed("other-1", "other@example.com", "CreditSale", 4000);

        List<StoredTransactionSummary> mine = await(done -> storeAndForward.getStoredTransactions(false, (status, list) -> done.accept(list)));
        assertEquals(3, mine.size());
        assertEquals("CreditAuth", mine.get(2).getTransactionType().name());
        assertEquals(Integer.valueOf(2000), mine.get(1).getAmount().getTotal());
        List<StoredTransactionSummary> all = await(done -> storeAndForward.getStoredTransactions(true, (status, list) -> done.accept(list)));
        assertEquals(4, all.size());
    }

    @Test
    public void getUpdateAndDeleteActOnTheNamedOne() {
        seed("sale-1", USER, "CreditSale", 1000);
        seed("sale-2", USER, "CreditSale", 2000);

        Integer updated = await(done -> storeAndForward.updateStoredTransaction("sale-1",
                new CardholderInfo("Carl", "Holder", "carl@example.com", null, null, null, null, "12345"), "INV-7",
                true, false, "c2lnbmF0dXJl", done::accept));
        assertEquals(TransactionResponseCode.SUCCESS, (int) updated);
        StoredTransactionSummary first = get("sale-1");
        assertEquals("INV-7", first.getMerchantInvoiceId());
        assertEquals("Carl", first.getCardholderInfo().getFirstName());
        assertEquals("c2lnbmF0dXJl", first.getSignatureImage());
        StoredTransactionSummary second = get("sale-2");
        assertNull(second.getMerchantInvoiceId());
        assertNull(second.getCardholderInfo());

        Integer deleted = await(done -> storeAndForward.deleteStoredTransactionWithClientTransactionID("sale-1", done::accept));
        assertEquals(TransactionResponseCode.SUCCESS, (int) deleted);
        List<StoredTransactionSummary> left = await(done -> storeAndForward.getStoredTransactions(false, (status, list) -> done.accept(list)));
        assertEquals(1, left.size());
        assertEquals("sale-2", left.get(0).getClientTransactionId());
    }

    @Test
    public void voidRemovesAStoredOne() {
        seed("sale-1", USER, "CreditSale", 1000);

        Object[] voided = awaitTransaction(callback -> storeAndForward.processVoidStoredTransaction(
                new StoreAndForwardVoidTransactionRequest("sale-1", null, null, null), callback));
        assertEquals(TransactionResponseCode.SUCCESS, voided[0]);
        assertEquals("sale-1", ((TransactionResponse) voided[1]).getClientTransactionId());
        Object[] gone = await(done -> storeAndForward.getStoredTransactionWithClientTransactionID("sale-1",
                (status, stored) -> done.accept(new Object[]{status, stored})));
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, gone[0]);
    }

    @Test
    public void uploadWaitsForTheGatewayThenSendsItAndTakesItOff() throws IOException {
        seed("sale-1", USER, "CreditSale", 1250);
        int port = Integer.parseInt(gateway.url().substring(gateway.url().lastIndexOf(':') + 1));
        gateway.close();

        Object[] offline = awaitTransaction(callback -> storeAndForward.uploadStoredTransaction("sale-1", callback));
        assertEquals(TransactionResponseCode.NETWORK_CONNECTIVITY_ISSUE, offline[0]);
        assertEquals(Integer.valueOf(1), get("sale-1").getRetryCount());

        gateway = startGateway(port);
        loginOnline();
        Object[] uploaded = awaitTransaction(callback -> storeAndForward.uploadStoredTransaction("sale-1", callback));
        assertEquals(TransactionResponseCode.SUCCESS, uploaded[0]);
        TransactionResponse response = (TransactionResponse) uploaded[1];
        assertNotNull(response.getTransactionId());
        assertEquals("sale-1", response.getClientTransactionId());
        assertEquals(Integer.valueOf(1250), response.getAuthorizedAmount());
        assertEquals("************1111", response.getRedactedCardNumber());
        List<StoredTransactionSummary> left = await(done -> storeAndForward.getStoredTransactions(true, (status, list) -> done.accept(list)));
        assertTrue(left.isEmpty());
    }

    @Test
    public void unknownClientTransactionIdIsNotFound() {
        Object[] got = await(done -> storeAndForward.getStoredTransactionWithClientTransactionID("nope",
                (status, stored) -> done.accept(new Object[]{status, stored})));
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, got[0]);
        assertNull(got[1]);
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, (int) this.<Integer>await(done ->
                storeAndForward.updateStoredTransaction("nope", null, "INV", false, false, null, done::accept)));
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, (int) this.<Integer>await(done ->
                storeAndForward.deleteStoredTransactionWithClientTransactionID("nope", done::accept)));
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND,
                awaitTransaction(callback -> storeAndForward.uploadStoredTransaction("nope", callback))[0]);
    }

    private static PaymentGateway startGateway(int port) throws IOException {
        PaymentGateway gateway = new PaymentGateway(port);
        gateway.addUser(USER, PASSWORD, "Mary", "Merchant");
        gateway.setStoreAndForwardEnabled(USER, true);
        return gateway;
    }

    private void loginOnline() {
        Integer status = await(done -> sdk.user().login(USER, PASSWORD, (code, profile) -> done.accept(code)));
        assertEquals(TransactionResponseCode.SUCCESS, (int) status);
    }

    private StoredTransactionSummary get(String clientTransactionId) {
        return await(done -> storeAndForward.getStoredTransactionWithClientTransactionID(clientTransactionId, (status, stored) -> done.accept(stored)));
    }

    /** A stored transaction as the store keeps it, with a card that the gateway approves. */
    private void seed(String clientTransactionId, String user, String type, int total) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(databaseFolder, "mpos_sdk.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("INSERT INTO stored_transaction (client_transaction_id, user_name, transaction_type, amount, products, card)"
                            + " VALUES (?, ?, ?, ?, '[]', ?)",
                    new Object[]{clientTransactionId, user, type, "{\"currency\":\"USD\",\"total\":" + total + "}",
                            "{\"cardNumber\":\"4111111111111111\",\"expirationDate\":\"1239\",\"redactedCardNumber\":\"************1111\"}"});
        }
    }

    private Object[] awaitTransaction(Consumer<TransactionCallback> start) {
        return await(done -> start.accept(new TransactionCallback() {
            @Override
            public void updateProgress(Integer progress, String message) {
            }

            @Override
            public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback callback) {
            }

            @Override
            public void done(Integer statusCode, TransactionResponse response) {
                done.accept(new Object[]{statusCode, response});
            }
        }));
    }

    /** Runs the main looper until the callback has answered, for at most five seconds. */
    private <T> T await(Consumer<Consumer<T>> start) {
        AtomicReference<T> result = new AtomicReference<>();
        start.accept(result::set);
        long deadline = System.currentTimeMillis() + 5000;
        while (result.get() == null) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result.get();
    }
}
