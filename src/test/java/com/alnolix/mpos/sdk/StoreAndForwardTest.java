/*
 * Tests store and forward: sales and auths taken while the gateway is down are kept on the device,
 * then listed, edited, voided, deleted or uploaded later. setUp starts a gateway with two users,
 * and only the first user has store and forward enabled. It records the gateway's port,
 * initializes the SDK against that URL, logs in online, connects a reader with a chip card
 * inserted, and saves the port so tests can close the gateway and restart it at the same address.
 * The generic await turns each callback API into a returned value, and Object[] wrappers keep null
 * answers visible.
 */
package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.alnolix.mpos.sdk.PaymentTestSupport.amount;
import static com.alnolix.mpos.sdk.SdkTestSupport.awaitUntil;
import static com.alnolix.mpos.sdk.PaymentTestSupport.run;

import android.app.Application;

import com.alnolix.mpos.sdk.PaymentTestSupport.Result;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.BluetoothReaderEnd;
import standin.PaymentGateway;
import standin.ReaderStandIn;

/** Store and forward with a merchant whose configuration enables it, and the card on a reader stand-in (MOBY 8500, Bluetooth). */
@RunWith(RobolectricTestRunner.class)
public class StoreAndForwardTest {

    private static final String USER = SdkTestSupport.USER;
    private static final String PASSWORD = SdkTestSupport.PASSWORD;
    /**
     * A separate counter combined with the 12 in the MAC prefix gives addresses that differ from
     * the card-reader test's 11 prefix.
     */
    private static final AtomicInteger READERS = new AtomicInteger();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Ingenico sdk = Ingenico.getInstance();
    private final StoreAndForward storeAndForward = sdk.storeAndForward();
    private PaymentGateway gateway;
    private int port;
    private ReaderStandIn reader;

    @Before
    public void setUp() throws IOException {
        gateway = startGateway(0);
        // Keeps the digits after the last colon of the URL. A gateway restarted on this port is
        // reached through the URL the SDK was initialized with.
        port = Integer.parseInt(gateway.url().substring(gateway.url().lastIndexOf(':') + 1));
        sdk.initialize(app, gateway.url());
        loginOnline(USER);
        // The first test gets 00:11:22:33:12:01, with serial SN01.
        String mac = String.format("00:11:22:33:12:%02X", READERS.incrementAndGet());
        reader = new ReaderStandIn("MOBY8500", "SN" + mac.substring(15), mac);
        SdkTestSupport.pairReader(mac);
        new BluetoothReaderEnd(mac, reader::answer);
        sdk.device().setDeviceType(DeviceType.MOBY8500);
        sdk.device().select(new Device(DeviceType.MOBY8500, CommunicationType.Bluetooth, "Reader", mac));
        sdk.device().initialize(app);
        awaitUntil(sdk.device()::connected);
        // The explicit type argument fixes T as Integer for the setup callback passed through
        // done::accept. setup must answer 0.
        assertEquals(0, (int) StoreAndForwardTest.<Integer>await(done -> sdk.device().setup(done::accept)));
        // Every test starts with this chip card on the reader, so each stored sale below reads it.
        reader.insertCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "201").withApplication("A0000000031010", "VISA"));
    }

    @After
    public void tearDown() {
        // Releases unconditionally, unlike the card-reader test, because no test here releases the
        // device itself.
        await(done -> sdk.device().release(() -> done.accept(true)));
        gateway.close();
    }

    @Test
    public void offlineLoginChecksTheLastOnlineLogin() throws IOException {
        gateway.close();
        // With the gateway already closed, isEnabled must still be true. That comes from the
        // user's setting at setUp's online login.
        assertTrue(storeAndForward.isEnabled());

        // The status and profile are packed into an array, so the reference is set even when the
        // profile is null. await would fail on a bare null.
        Object[] login = await(done -> storeAndForward.loginOffline(USER, PASSWORD, (status, profile) -> done.accept(new Object[]{status, profile})));
        assertEquals(TransactionResponseCode.SUCCESS, login[0]);
        assertEquals(USER, ((UserProfile) login[1]).getUserInfo().getPrimaryEmail());

        Object[] wrong = await(done -> storeAndForward.loginOffline(USER, "guess", (status, profile) -> done.accept(new Object[]{status, profile})));
        assertEquals(TransactionResponseCode.ERROR_INVALID_CREDENTIALS, wrong[0]);
        assertNull(wrong[1]);
        // Every file beside the database must be free of the password's text, not just the
        // database itself.
        for (File file : app.getDatabasePath("mpos").getParentFile().listFiles()) {
            // ISO-8859-1 maps each byte to one character, so any file decodes without error and
            // ASCII text in it is found as is.
            assertFalse(file.getName(), file.isFile() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains(PASSWORD));
        }
    }

    @Test
    public void salesAndAuthTakenWhileTheGatewayIsStoppedAreStoredAndListed() throws IOException {
        gateway.close();
        TransactionResponse first = storeSale(1000);
        assertEquals(TransactionResponseCode.SUCCESS, (int) first.getResponseCode());
        assertEquals(POSEntryMode.Chip, first.getPosEntryMode());
        storeSale(2000);
        Result auth = run(callback -> storeAndForward.processStoreAndForwardCreditAuthTransactionWithCardReader(
                new StoreAndForwardCreditAuthTransactionRequest(amount(3000), null, null, null, null, null, null, null, null, null, null), callback));
        assertEquals(TransactionResponseCode.SUCCESS, auth.status);

        // Stored entries list in the order they were taken: the 1000 sale, the 2000 sale, then the
        // auth.
        List<StoredTransactionSummary> mine = list(false);
        assertEquals(3, mine.size());
        assertEquals(first.getClientTransactionId(), mine.get(0).getClientTransactionId());
        assertEquals(Integer.valueOf(2000), mine.get(1).getAmount().getTotal());
        assertEquals(TransactionType.CreditAuth, mine.get(2).getTransactionType());
        assertEquals(auth.response.getClientTransactionId(), mine.get(2).getClientTransactionId());

        // Restarts on the saved port so the SDK's configured URL reaches the new gateway.
        gateway = startGateway(port);
        loginOnline("bob@example.com");
        // The second user sees none of the first user's stored transactions, while asking for all
        // users lists all three.
        assertEquals(0, list(false).size());
        assertEquals(3, list(true).size());
    }

    @Test
    public void storedSaleWithoutAmountIsListed() {
        gateway.close();
        // Every request field is null, amount included, and the sale is still stored and listed
        // with a null amount.
        Result sale = run(callback -> storeAndForward.processStoreAndForwardCreditSaleTransactionWithCardReader(
                new StoreAndForwardCreditSaleTransactionRequest(null, null, null, null, null, null, null, null, null, null, null), callback));
        assertEquals(TransactionResponseCode.SUCCESS, sale.status);
        assertNull(list(false).get(0).getAmount());
    }

    @Test
    public void getUpdateAndDeleteActOnTheNamedOne() {
        gateway.close();
        String first = storeSale(1000).getClientTransactionId();
        String second = storeSale(2000).getClientTransactionId();

        // Only the first stored sale is changed. The second is read back next to show that its
        // invoice id and cardholder info stay null.
        Integer updated = await(done -> storeAndForward.updateStoredTransaction(first,
                new CardholderInfo("Carl", "Holder", "carl@example.com", null, null, null, null, "12345"), "INV-7",
                true, false, "c2lnbmF0dXJl", done::accept));
        assertEquals(TransactionResponseCode.SUCCESS, (int) updated);
        StoredTransactionSummary named = get(first);
        assertEquals("INV-7", named.getMerchantInvoiceId());
        assertEquals("Carl", named.getCardholderInfo().getFirstName());
        assertEquals("c2lnbmF0dXJl", named.getSignatureImage());
        StoredTransactionSummary other = get(second);
        assertNull(other.getMerchantInvoiceId());
        assertNull(other.getCardholderInfo());

        // Deleting the first stored sale leaves only the second in the list.
        Integer deleted = await(done -> storeAndForward.deleteStoredTransactionWithClientTransactionID(first, done::accept));
        assertEquals(TransactionResponseCode.SUCCESS, (int) deleted);
        List<StoredTransactionSummary> left = list(false);
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).getClientTransactionId());
    }

    @Test
    public void voidRemovesAStoredOne() {
        gateway.close();
        String stored = storeSale(1000).getClientTransactionId();

        Result voided = run(callback -> storeAndForward.processVoidStoredTransaction(
                new StoreAndForwardVoidTransactionRequest(stored, null, null, null), callback));
        assertEquals(TransactionResponseCode.SUCCESS, voided.status);
        assertEquals(stored, voided.response.getClientTransactionId());
        // A raw callback is used because get() would fail on the null summary for a removed entry
        // instead of returning it.
        Object[] gone = await(done -> storeAndForward.getStoredTransactionWithClientTransactionID(stored,
                (status, summary) -> done.accept(new Object[]{status, summary})));
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, gone[0]);
    }

    @Test
    public void uploadWaitsForTheGatewayThenSendsItAndTakesItOff() throws IOException {
        gateway.close();
        String stored = storeSale(1250).getClientTransactionId();

        // While the gateway is down, the upload fails with the connectivity status and the entry's
        // retry count rises from 0 to 1.
        Result offline = run(callback -> storeAndForward.uploadStoredTransaction(stored, callback));
        assertEquals(TransactionResponseCode.NETWORK_CONNECTIVITY_ISSUE, offline.status);
        assertEquals(Integer.valueOf(1), get(stored).getRetryCount());

        gateway = startGateway(port);
        // A new gateway knows no session, so the user logs in again before uploading.
        loginOnline(USER);
        Result uploaded = run(callback -> storeAndForward.uploadStoredTransaction(stored, callback));
        assertEquals(TransactionResponseCode.SUCCESS, uploaded.status);
        TransactionResponse response = uploaded.response;
        assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Approved, response.getTransactionResponseCode());
        assertNotNull(response.getTransactionId());
        assertEquals(stored, response.getClientTransactionId());
        assertEquals(Integer.valueOf(1250), response.getAuthorizedAmount());
        assertEquals("************1111", response.getRedactedCardNumber());
        assertEquals(POSEntryMode.Chip, response.getPosEntryMode());
        // A successful upload removes the entry for all users.
        assertTrue(list(true).isEmpty());
    }

    @Test
    public void uploadOfASaleWhoseAnswerWasLostAnswersTheSaleTheGatewayHolds() {
        // The gateway is running but drops its answers, so the sale reaches it and is still stored
        // on the device.
        gateway.loseAnswers(true);
        String stored = storeSale(3390).getClientTransactionId();
        gateway.loseAnswers(false);
        Result uploaded = run(callback -> storeAndForward.uploadStoredTransaction(stored, callback));
        assertEquals(TransactionResponseCode.SUCCESS, uploaded.status);
        List<TransactionHistorySummary> held = PaymentTestSupport.history();
        // The gateway holds exactly one sale. The upload returns that sale's id rather than
        // creating a second one.
        assertEquals(1, held.size());
        assertEquals(held.get(0).getTransactionId(), uploaded.response.getTransactionId());
        assertEquals(stored, uploaded.response.getClientTransactionId());
    }

    @Test
    public void unknownClientTransactionIdIsNotFound() {
        // Each of the four calls must give ERROR_NOT_FOUND for an id never stored, and get's
        // summary must be null.
        Object[] got = await(done -> storeAndForward.getStoredTransactionWithClientTransactionID("nope",
                (status, stored) -> done.accept(new Object[]{status, stored})));
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, got[0]);
        assertNull(got[1]);
        // The explicit Integer type argument is needed here too, so that the int cast after await
        // compiles.
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, (int) StoreAndForwardTest.<Integer>await(done ->
                storeAndForward.updateStoredTransaction("nope", null, "INV", false, false, null, done::accept)));
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, (int) StoreAndForwardTest.<Integer>await(done ->
                storeAndForward.deleteStoredTransactionWithClientTransactionID("nope", done::accept)));
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND,
                run(callback -> storeAndForward.uploadStoredTransaction("nope", callback)).status);
    }

    /**
     * Port 0 is passed in setUp. Later restarts pass the saved port and must add the same users
     * again, because each gateway starts empty.
     */
    private static PaymentGateway startGateway(int port) throws IOException {
        PaymentGateway gateway = new PaymentGateway(port);
        gateway.addUser(USER, PASSWORD, "Mary", "Merchant");
        gateway.addUser("bob@example.com", PASSWORD, "Bob", "Clerk");
        gateway.setStoreAndForwardEnabled(USER, true);
        return gateway;
    }

    private void loginOnline(String user) {
        // Keeps only the status, so the profile may be null without failing await.
        Integer status = await(done -> sdk.user().login(user, PASSWORD, (code, profile) -> done.accept(code)));
        assertEquals(TransactionResponseCode.SUCCESS, (int) status);
    }

    /** A store-and-forward sale of the inserted card, stored as the gateway can't be reached. */
    private TransactionResponse storeSale(int total) {
        // This sale is stored whenever the gateway cannot answer, either because it is stopped or
        // because it drops answers. The status must be SUCCESS either way.
        Result sale = run(callback -> storeAndForward.processStoreAndForwardCreditSaleTransactionWithCardReader(
                new StoreAndForwardCreditSaleTransactionRequest(amount(total), null, null, null, null, null, null, null, null, null, null), callback));
        assertEquals(TransactionResponseCode.SUCCESS, sale.status);
        return sale.response;
    }

    private List<StoredTransactionSummary> list(boolean allUsers) {
        // The status is ignored, and a null list fails await with "no callback".
        return await(done -> storeAndForward.getStoredTransactions(allUsers, (status, list) -> done.accept(list)));
    }

    private StoredTransactionSummary get(String clientTransactionId) {
        // Fails through await when the summary is null, so callers use this only for ids they
        // expect to be stored.
        return await(done -> storeAndForward.getStoredTransactionWithClientTransactionID(clientTransactionId, (status, stored) -> done.accept(stored)));
    }

    /** Runs the main looper until the callback has answered. */
    private static <T> T await(Consumer<Consumer<T>> start) {
        // start receives a setter for this reference and passes it to the SDK call as its
        // callback. SdkTestSupport.await then pumps the looper until that setter has been given a
        // non-null value.
        AtomicReference<T> result = new AtomicReference<>();
        start.accept(result::set);
        return SdkTestSupport.await(result);
    }
}
