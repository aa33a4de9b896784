/*
 * Tests that each card-reader payment call reaches the gateway and finishes with its decision. In
 * setUp every test gets a fresh gateway, a login and its own ReaderStandIn at a new MAC address.
 * The test then pairs that reader, opens a Bluetooth end that logs each command's leading bytes
 * and forwards the command to the reader, and waits for the SDK to connect and set up the device.
 * Tests put a card on the reader (inserted, swiped or keyed in), run a payment call through
 * PaymentTestSupport.run, and check the response, the progress codes and the logged reader
 * commands.
 */
package com.alnolix.mpos.sdk;

import android.app.Application;

import com.alnolix.mpos.sdk.PaymentTestSupport.Result;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.TokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.BluetoothReaderEnd;
import standin.PaymentGateway;
import standin.ReaderStandIn;

import static com.alnolix.mpos.sdk.PaymentTestSupport.amount;
import static com.alnolix.mpos.sdk.SdkTestSupport.await;
import static com.alnolix.mpos.sdk.SdkTestSupport.awaitUntil;
import static com.alnolix.mpos.sdk.PaymentTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Payment's jobs with the card on the reader stand-in (a MOBY 8500 on Bluetooth, set up with the gateway's profile). */
@RunWith(RobolectricTestRunner.class)
public class PaymentWithCardReaderTest {
    /**
     * Shared by all tests in this class, so each test derives a MAC address and serial that no
     * earlier test used.
     */
    private static final AtomicInteger READERS = new AtomicInteger();
    private static final String VISA_AID = "A0000000031010";
    private static final String MASTERCARD_AID = "A0000000041010";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Payment payment = Ingenico.getInstance().payment();
    private final PaymentDevice device = Ingenico.getInstance().device();
    /**
     * Hex prefixes of the commands the reader receives, in arrival order. A CopyOnWriteArrayList
     * lets awaitUntil read it while commands are still being added.
     */
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private PaymentGateway gateway;
    private ReaderStandIn reader;

    @Before
    public void setUp() throws Exception {
        gateway = PaymentTestSupport.startAndLogIn();
        // a reader of its own for each test, with a keypad
        String mac = String.format("00:11:22:33:11:%02X", READERS.incrementAndGet());
        reader = new ReaderStandIn("MOBY8500", "SN" + mac.substring(15), mac);
        // Pairing and the Bluetooth end are in place before initialize, so the connection awaited
        // below has a bonded device that answers.
        SdkTestSupport.pairReader(mac);
        new BluetoothReaderEnd(mac, command -> {
            // Logs byte 0 and byte 1 as four hex digits, plus byte 2 if there is one. A command
            // starting 0xFF 0x81 0x15 logs "FF8115". A command of fewer than two bytes logs
            // "0000".
            commands.add(String.format("%02X%02X", command.length > 1 ? command[0] : 0, command.length > 1 ? command[1] : 0)
                    + (command.length > 2 ? String.format("%02X", command[2]) : ""));
            return reader.answer(command);
        });
        device.setDeviceType(DeviceType.MOBY8500);
        device.select(new Device(DeviceType.MOBY8500, CommunicationType.Bluetooth, "Reader", mac));
        device.initialize(app);
        awaitUntil(device::connected);
        // setup answers with a status, and every test needs it to be 0 before it starts.
        AtomicReference<Integer> setup = new AtomicReference<>();
        device.setup(setup::set);
        assertEquals(0, (int) await(setup));
    }

    @After
    public void tearDown() {
        // Skipped when the device is no longer initialized, for example after
        // saleAfterReleaseIsAReaderError has already released it.
        if (device.initialized()) {
            AtomicReference<Boolean> released = new AtomicReference<>();
            device.release(() -> released.set(true));
            await(released);
        }
        gateway.close();
    }

    @Test
    public void chipSaleIsDecidedByTheGatewayAndCompletedOnTheCard() {
        // The card holds a single application, so the applicationSelection callback is not needed
        // here.
        reader.insertCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "201").withApplication(VISA_AID, "VISA"));
        Result sale = run(cb -> payment.processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(amount(2500), false), cb));
        TransactionResponse response = sale.approved();
        assertEquals(2500, (int) response.getAuthorizedAmount());
        assertEquals("************1111", response.getRedactedCardNumber());
        assertEquals(POSEntryMode.Chip, response.getPosEntryMode());
        // The progress codes must include the online-processing step, and the earlier check on
        // onMainThread shows every callback came on the main looper.
        assertTrue(sale.progress.contains(TransactionResponseCode.PROGRESS_PROCESSING_ONLINE));
        assertTrue(sale.onMainThread);
        assertTrue("the chip completes the transaction", commands.contains("FF8115"));
        assertEquals("3030", response.getEmvData().getArc());
        assertNotNull(response.getEmvData().getAppCryptogram());
        // The cryptogram in the sale's response must equal the one the gateway stored, which is
        // fetched again by transaction id.
        assertEquals(response.getEmvData().getAppCryptogram(),
                PaymentTestSupport.details(response.getTransactionId()).getEmvData().getAppCryptogram());
    }

    @Test
    public void cardWithSeveralApplicationsUsesTheOneTheAppSelects() {
        reader.insertCard(new ReaderStandIn.Card("5555555555554444", "HOLDER/CARD", "3012", "201")
                .withApplication(VISA_AID, "VISA").withApplication(MASTERCARD_AID, "MASTERCARD"));
        AtomicReference<List<ApplicationIdentifier>> offered = new AtomicReference<>();
        // A Result subclass that records the offered applications and picks the one at index 1,
        // the second application added to the card.
        Result sale = new Result() {
            @Override
            public void applicationSelection(List<ApplicationIdentifier> identifiers, ApplicationSelectionCallback callback) {
                offered.set(identifiers);
                callback.done(identifiers.get(1));
            }
        };
        // This is started by hand rather than through run, because run would build its own plain
        // Result and lose the override.
        payment.processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(amount(1800), false), sale);
        await(sale.done);
        assertEquals(2, offered.get().size());
        assertEquals(MASTERCARD_AID, offered.get().get(1).getAID());
        assertEquals("************4444", sale.approved().getRedactedCardNumber());
        // The card number and card type follow the chosen application, not the first one offered.
        assertEquals(CardType.MasterCard, sale.response.getCardType());
    }

    @Test
    public void swipedCardWithoutChipIsReadFromItsTrack() {
        reader.swipeCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "101"));
        TransactionResponse sale = run(cb -> payment.processCreditSaleTransactionWithCardReader(
                new CreditSaleTransactionRequest(amount(900), false), cb)).approved();
        assertEquals(POSEntryMode.Swipe, sale.getPosEntryMode());
        assertEquals(900, (int) sale.getAuthorizedAmount());
    }

    @Test
    public void expiredCardOnTheReaderIsDeclined() {
        reader.insertCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "2001", "201").withApplication(VISA_AID, "VISA"));
        Result sale = run(cb -> payment.processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(amount(2500), false), cb));
        // The call itself succeeds and the decline is only in the response code. The card still
        // receives the FF8115 command.
        assertEquals(TransactionResponseCode.SUCCESS, sale.status);
        assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Declined, sale.response.getTransactionResponseCode());
        assertTrue(commands.contains("FF8115"));
    }

    @Test
    public void everyCardReaderKindGivesTheGatewaysDecision() {
        // One inserted card serves all seven jobs and the void. They run one after another, and
        // each waits for its own done before the next starts.
        reader.insertCard(new ReaderStandIn.Card("4111111111111111", "HOLDER/CARD", "3012", "201").withApplication(VISA_AID, "VISA"));
        TransactionResponse debit = run(cb -> payment.processDebitSaleTransactionWithCardReader(
                new DebitSaleTransactionRequest(amount(1000), null, null, null, null), cb)).approved();
        TransactionResponse auth = run(cb -> payment.processCreditAuthTransactionWithCardReader(
                new CreditAuthTransactionRequest(amount(800), false), cb)).approved();
        TransactionResponse force = run(cb -> payment.processCreditForceSaleTransactionWithCardReader(
                new CreditForceSaleTransactionRequest(amount(700), null, null, null, null, null, "OFF777", 12), cb)).approved();
        TransactionResponse creditRefund = run(cb -> payment.processCreditRefundWithCardReader(
                new CreditCardRefundTransactionRequest(amount(300), null, null), cb)).approved();
        TransactionResponse debitRefund = run(cb -> payment.processDebitRefundWithCardReader(
                new DebitCardRefundTransactionRequest(amount(200), null, null, null), cb)).approved();
        TransactionResponse balance = run(cb -> payment.processCreditBalanceInquiryWithCardReader(
                new CreditBalanceInquiryTransactionRequest(null, null, null), cb)).approved();
        TransactionResponse token = run(cb -> payment.processTokenEnrollmentWithCardReader(new TokenEnrollmentTransactionRequest(
                new TokenRequestParameters.Builder().createTokenEnrollmentRequestParameters(), null, null), cb)).approved();
        assertEquals(1000, (int) debit.getAuthorizedAmount());
        assertEquals(800, (int) auth.getAuthorizedAmount());
        assertEquals("OFF777", force.getAuthCode());
        assertEquals(300, (int) creditRefund.getAuthorizedAmount());
        assertEquals(200, (int) debitRefund.getAuthorizedAmount());
        // The expected balance is 500000 - 1000 - 700 + 300 + 200 = 498800. The 800 auth is not
        // subtracted.
        assertEquals(500000 - 1000 - 700 + 300 + 200, (int) balance.getAvailableBalance());
        assertEquals(com.alnolix.mpos.sdk.data.TokenResponseParameters.TokenResponseCode.Approved,
                token.getTokenResponseParameters().getTokenResponseCode());
        // The void names the debit sale by its gateway id and must report that sale's 1000.
        TransactionResponse debitVoid = run(cb -> payment.processDebitVoidTransaction(
                new DebitSaleVoidTransactionRequest(debit.getTransactionId(), null, null), cb)).approved();
        assertEquals(1000, (int) debitVoid.getAuthorizedAmount());
        // The history holds the eight transactions in the order they ran: debit, auth, force,
        // credit refund, debit refund, balance, token, void. So index 4 is the debit refund and
        // index 7 is the void.
        List<TransactionHistorySummary> history = PaymentTestSupport.history();
        assertEquals(TransactionType.DebitRefund, history.get(4).getTransactionType());
        assertEquals("************1111", history.get(4).getRedactedCardNumber());
        assertEquals(TransactionType.DebitSaleVoid, history.get(7).getTransactionType());
        assertEquals(debit.getTransactionId(), history.get(7).getOriginalTransactionId());
    }

    @Test
    public void keyedSaleTakesTheCardFromTheReadersKeypad() {
        reader.keyInCard("4111111111111111", "3012");
        TransactionResponse sale = run(cb -> payment.processKeyedTransactionWithCardReader(
                new KeyedCardSaleTransactionWithCardReaderRequest(amount(1300), false), cb)).approved();
        assertEquals(1300, (int) sale.getAuthorizedAmount());
        assertEquals(POSEntryMode.Keyed, sale.getPosEntryMode());
        assertEquals("************1111", sale.getRedactedCardNumber());
    }

    @Test
    public void abortEndsTheTransactionThatWaitsForTheCard() {
        // The reader is set to wait before answering. The abort is sent only once FF8110 has been
        // logged, so it arrives while the sale is still in progress.
        reader.setWaitMillis(500);
        Result sale = new Result();
        payment.processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(amount(2500), false), sale);
        awaitUntil(() -> commands.contains("FF8110"));
        payment.abortTransaction();
        await(sale.done);
        // An abort does not leave done uncalled: the sale still ends with a status, and that
        // status is the user-cancel code.
        assertEquals(TransactionResponseCode.ERROR_USER_CANCEL_ONGOING_OPERATION, sale.status);
    }

    @Test
    public void saleAfterReleaseIsAReaderError() {
        // The device is released before the sale, and tearDown then skips its own release.
        AtomicReference<Boolean> released = new AtomicReference<>();
        device.release(() -> released.set(true));
        await(released);
        Result sale = run(cb -> payment.processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(amount(2500), false), cb));
        assertEquals(TransactionResponseCode.ERROR_CARD_READER, sale.status);
    }
}
