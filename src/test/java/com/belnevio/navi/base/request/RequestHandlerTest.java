/*
 * Tests RequestHandler, which handles trip and payment requests, consults AppRouter and
 * AppPimStatus, and keeps trip state in a Room database through StorageHelper. Starting a trip
 * asks the router first, then the PIM, then stores the trip before the router starts it; a refusal
 * at any step ends the chain with that response. Each test gets an in-memory database, and handler
 * calls return RxJava Singles that await blocks on. exec and longs seed and read tables with raw
 * SQL, bypassing the handler. The payment status provider is shared with the handler, so tests set
 * it and tearDown resets it.
 */
package com.belnevio.navi.base.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;

import com.belnevio.navi.App;
import com.belnevio.navi.base.core.bundle.BundleFactory;
import com.belnevio.navi.base.core.payment.PaymentStatus;
import com.belnevio.navi.base.core.payment.PaymentStatusProvider;
import com.belnevio.navi.base.core.payment.provider.PaymentStatusProviderFactory;
import com.belnevio.navi.base.device.info.DeviceInfoImpl;
import com.belnevio.navi.base.logging.impl.LoggerFactory;
import com.belnevio.navi.base.messages.ResponseMessages;
import com.belnevio.navi.base.parser.requests.FinishTripRequest;
import com.belnevio.navi.base.parser.requests.PaymentRequest;
import com.belnevio.navi.base.parser.requests.PaymentStatusRequest;
import com.belnevio.navi.base.parser.requests.StartTripRequest;
import com.belnevio.navi.base.parser.requests.UpdateTripRequest;
import com.belnevio.navi.base.parser.responses.BaseResponse;
import com.belnevio.navi.base.parser.responses.PaymentStatusPayment;
import com.belnevio.navi.base.parser.responses.PaymentStatusResponse;
import com.belnevio.navi.base.storage.Cassandra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;

import examples.NaviRequestExample.AppPimStatus;
import examples.NaviRequestExample.AppRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class RequestHandlerTest {
    /**
     * Handed to the handler in setUp. Tests set it to steer finishTrip and getPaymentStatus, and
     * payments change it.
     */
    private final PaymentStatusProvider paymentStatus = PaymentStatusProviderFactory.create();
    /**
     * Records the trips it starts, the extras of each payment and what it routes. Setting refusal
     * makes it turn down a trip.
     */
    private final AppRouter router = new AppRouter();
    /**
     * Counts how often it is asked in asked. Clearing connected makes it report the PIM as not
     * connected.
     */
    private final AppPimStatus pim = new AppPimStatus();
    private Cassandra db;
    private RequestHandler handler;

    @Before
    public void setUp() {
        // In-memory, so each test starts from empty tables. Main-thread queries are allowed so the
        // direct SQL and DAO reads can run on the test thread.
        db = Room.inMemoryDatabaseBuilder(App.deviceContext(), Cassandra.class)
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .allowMainThreadQueries()
                .build();
        handler = new RequestHandler(router, pim, new StorageHelper(db), new DeviceInfoImpl(App.deviceContext()),
                paymentStatus, LoggerFactory.create());
    }

    @After
    public void tearDown() {
        db.close();
        // Put back to UNDEFINED, because payments and some tests leave it at another status.
        paymentStatus.updateStatus(PaymentStatus.UNDEFINED);
    }

    private static <T> T await(Single<T> single) {
        // Fails after five seconds instead of hanging. blockingGet rethrows runtime errors as they
        // are, so a test can catch the handler's IllegalStateException.
        return single.timeout(5, TimeUnit.SECONDS).blockingGet();
    }

    private BaseResponse start(String tripId) {
        // The fourth amount equals the sum of the first three (1000 + 100 + 50 = 1150), and it is
        // stored as expected_payment_table.total.
        return await(handler.startTrip(new StartTripRequest(1L, tripId, 1000, 100, 50, 1150, 1)));
    }

    private void exec(String sql, Object... args) {
        db.getOpenHelper().getWritableDatabase().execSQL(sql, args);
    }

    /**
     * Collects the first column of each result row as a long. An empty result gives an empty list.
     */
    private List<Long> longs(String sql, String... args) {
        List<Long> values = new ArrayList<>();
        try (Cursor cursor = db.getOpenHelper().getReadableDatabase().query(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getLong(0));
            }
        }
        return values;
    }

    @Test
    public void newTripIsStoredAfterThePimAnswersThenTheRouterStartsIt() {
        assertTrue(start("t1").getSuccess());

        assertEquals("t1", db.currentTripQueries().currentTripId());
        assertEquals(List.of(1150L), longs("SELECT total FROM expected_payment_table WHERE tripId = ?", "t1"));
        // The PIM is asked once and the router starts the trip once, after the trip has been
        // stored.
        assertEquals(1, pim.asked);
        assertEquals(1, router.startedTrips.size());
    }

    @Test
    public void failedPimStatusIsReturnedAndTheTripIsNotStarted() {
        // With the PIM disconnected, its message is returned as the response, and nothing is
        // stored or started.
        pim.connected = false;

        BaseResponse response = start("t1");

        assertFalse(response.getSuccess());
        assertEquals("PIM not connected", response.getMessage());
        assertNull(db.currentTripQueries().currentTripId());
        assertTrue(router.startedTrips.isEmpty());
    }

    @Test
    public void newTripDropsThePreviousTripsState() {
        start("t1");
        // Seeds a cash payment on t1 to check that starting another trip clears it.
        exec("INSERT INTO cash_payment (tripId, amount) VALUES (?, ?)", "t1", 300);

        assertTrue(start("t2").getSuccess());

        // Starting t2 removed t1's cash payment and expected total, and made t2 the current trip.
        assertEquals(List.of(), longs("SELECT amount FROM cash_payment"));
        assertEquals(List.of(), longs("SELECT total FROM expected_payment_table WHERE tripId = ?", "t1"));
        assertEquals("t2", db.currentTripQueries().currentTripId());
    }

    @Test
    public void startedTripSentAgainIsRefusedOnceItHasCompletedPayments() {
        start("t1");
        // Restarting the same trip before any payment succeeds. The router starts it again, but
        // the PIM is not asked again.
        assertTrue(start("t1").getSuccess());
        exec("INSERT INTO credit_payment VALUES (?, ?, ?, ?, ?, ?)", "t1", 500, "4242", "VISA", "tx1", "A1");

        // Once a completed credit payment exists, a restart is refused before reaching the router,
        // so startedTrips stays at two and asked at one.
        BaseResponse response = start("t1");

        assertFalse(response.getSuccess());
        assertEquals(ResponseMessages.haveCompletedPayments(), response.getMessage());
        assertEquals(2, router.startedTrips.size());
        assertEquals(1, pim.asked);
    }

    @Test
    public void startedTripSentAgainStoresItsAmountsAndKeepsThePassengersTips() {
        start("t1");
        // A card payment on t1 with tips 300 and tips percent 7.
        await(handler.payment(new PaymentRequest(2L, "t1", 2, 0, 300, 7)));
        paymentStatus.updateStatus(PaymentStatus.UNDEFINED); // the card payment ended without a payment

        // The restart replaces the amounts, with total 2100, but keeps the tips percent 7 and tips
        // 300 from the earlier payment.
        assertTrue(await(handler.startTrip(new StartTripRequest(3L, "t1", 2000, 0, 100, 2100, 1))).getSuccess());

        assertEquals(List.of(2100L), longs("SELECT total FROM expected_payment_table WHERE tripId = ?", "t1"));
        assertEquals(List.of(7L), longs("SELECT tipsPercent FROM expected_payment_table WHERE tripId = ?", "t1"));
        assertEquals(300, await(handler.getPaymentStatus(new PaymentStatusRequest(4L))).getTips());
    }

    @Test
    public void routerRefusalStopsTheChainWithItsResponse() {
        // A router refusal ends the chain first: the PIM is never asked and no trip is stored or
        // started.
        router.refusal = "Meter is off";

        BaseResponse response = start("t1");

        assertEquals("Meter is off", response.getMessage());
        assertEquals(0, pim.asked);
        assertNull(db.currentTripQueries().currentTripId());
        assertTrue(router.startedTrips.isEmpty());
    }

    @Test
    public void updateTripStoresTheNewAmounts() {
        start("t1");

        // Replaces the stored total with 2100, the sum of 2000, 0 and 100.
        assertTrue(await(handler.updateTrip(new UpdateTripRequest(2L, "t1", 2000, 0, 100, 2100))).getSuccess());

        assertEquals(List.of(2100L), longs("SELECT total FROM expected_payment_table WHERE tripId = ?", "t1"));
    }

    @Test
    public void updateOfATripNotStartedFailsWithTheStorageError() {
        try {
            // The storage error for an unknown trip surfaces as an IllegalStateException through
            // await, instead of as a failed response.
            await(handler.updateTrip(new UpdateTripRequest(2L, "t9", 2000, 0, 100, 2100)));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Trip t9 is not started", e.getMessage());
        }
    }

    @Test
    public void paymentIsStoredAndASecondOneUnderWayIsRefused() {
        start("t1");

        // The first payment is stored with cash amount 400. The identical second one arrives while
        // the first is still under way.
        assertTrue(await(handler.payment(new PaymentRequest(2L, "t1", 2, 400, 150, 10))).getSuccess());
        BaseResponse second = await(handler.payment(new PaymentRequest(3L, "t1", 2, 400, 150, 10)));

        assertEquals(List.of(400L), longs("SELECT cashAmount FROM actual_payment_table WHERE tripId = ?", "t1"));
        assertFalse(second.getSuccess());
        assertEquals(ResponseMessages.paymentInProgress(), second.getMessage());
        // Only the first payment reached the router, and it carried no extras.
        assertEquals(1, router.paymentExtras.size());
        assertTrue(router.paymentExtras.get(0).isEmpty());
    }

    @Test
    public void authorizedGiftCardGivesThePaymentItsCallback() {
        start("t1");
        // Seeds a gift card on t1 before a type-3 payment.
        exec("INSERT INTO gift_card VALUES (?, ?, ?, ?, ?)", "t1", 1, "6006001", 1, 2500);

        await(handler.payment(new PaymentRequest(2L, "t1", 3, 0, 0, 0)));

        // With that gift card present, the payment extras name onGiftCardAuthorized as the
        // callback.
        assertEquals("onGiftCardAuthorized", router.paymentExtras.get(0).getString(BundleFactory.KEY_CALLBACK));
    }

    @Test
    public void paymentStatusListsCreditThenGiftThenCashFromStorage() {
        start("t1");
        // A type-2 payment leaves the status at PROCESSING_CARD, and its tips of 120 are what
        // getPaymentStatus reports.
        await(handler.payment(new PaymentRequest(2L, "t1", 2, 300, 120, 10)));
        exec("INSERT INTO cash_payment VALUES (?, ?)", "t1", 300);
        exec("INSERT INTO gift_payments (tripId, cardNumber, expirationDate, amount) VALUES (?, ?, ?, ?)", "t1", "6006001", "12/28", 200);
        exec("INSERT INTO gift_payments (tripId, cardNumber, expirationDate, amount) VALUES (?, ?, ?, ?)", "t1", "6006002", "01/29", 100);
        exec("INSERT INTO credit_payment VALUES (?, ?, ?, ?, ?, ?)", "t1", 670, "4242", "VISA", "tx1", "A1");

        PaymentStatusResponse status = await(handler.getPaymentStatus(new PaymentStatusRequest(3L)));

        assertEquals("PROCESSING_CARD", status.getStatus());
        assertEquals(120, status.getTips());
        List<String> listed = new ArrayList<>();
        for (PaymentStatusPayment payment : status.getPayments()) {
            listed.add(payment.getType() + payment.getAmount());
        }
        // Credit comes first, then gifts in insertion order, then cash, even though the rows were
        // inserted cash first and credit last.
        assertEquals(List.of("CREDIT670", "GIFT200", "GIFT100", "CASH300"), listed);
    }

    @Test
    public void tripIsNotFinishedWhileACardPaymentIsProcessing() {
        // While a card payment is processing, finishTrip answers with the card-processing message
        // and routes nothing.
        paymentStatus.updateStatus(PaymentStatus.PROCESSING_CARD);

        BaseResponse response = await(handler.finishTrip(new FinishTripRequest(5L)));

        assertEquals(ResponseMessages.tripCardProcessing(), response.getMessage());
        assertTrue(router.routed.isEmpty());
    }

    @Test
    public void adminClearsAppDataAndReboots() {
        Context context = App.deviceContext();

        // Robolectric shadows record both effects: the app's user data is cleared and a reboot is
        // requested with reason "admin".
        handler.onClearAppData();
        handler.onRebootRequested();

        assertTrue(shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
        assertEquals(List.of("admin"), shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).getRebootReasons());
    }
}
