/*
 * Runs the navi RequestHandler with an app router, an app PIM status provider and a Room-built
 * Cassandra database through one trip: it starts the trip, takes a payment and then asks for the
 * payment status. Each handler call returns an RxJava Single, and the test blocks on it with a
 * 5-second timeout. AppRouter.payment sets the status from PaymentStatusProviderFactory to
 * PROCESSING_CARD, and the later status query must report that status with tips of 200, so the
 * order start, pay, query is required. After each test the database is closed and the status is
 * reset to UNDEFINED.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.os.Bundle;

import com.belnevio.navi.App;
import com.belnevio.navi.base.core.payment.PaymentStatus;
import com.belnevio.navi.base.core.payment.PaymentStatusProvider;
import com.belnevio.navi.base.core.payment.provider.PaymentStatusProviderFactory;
import com.belnevio.navi.base.core.router.Router;
import com.belnevio.navi.base.device.info.DeviceInfoImpl;
import com.belnevio.navi.base.device.status.DeviceStatusProvider;
import com.belnevio.navi.base.logging.impl.LoggerFactory;
import com.belnevio.navi.base.parser.requests.BaseRequest;
import com.belnevio.navi.base.parser.requests.PaymentRequest;
import com.belnevio.navi.base.parser.requests.PaymentStatusRequest;
import com.belnevio.navi.base.parser.requests.StartTripRequest;
import com.belnevio.navi.base.parser.responses.BaseResponse;
import com.belnevio.navi.base.parser.responses.PaymentStatusResponse;
import com.belnevio.navi.base.parser.responses.PimStatusResponse;
import com.belnevio.navi.base.request.RequestHandler;
import com.belnevio.navi.base.request.StorageHelper;
import com.belnevio.navi.base.storage.Cassandra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The navi request handler as a taxi app uses it: the app hands in its router and its PIM status, the handler
 * keeps the trip in the Cassandra database. Run: mvn -B test -Dtest=examples.NaviRequestExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NaviRequestExample {

    /** The app's screens: takes every request unless told to refuse, and starts a card payment when asked. */
    public static class AppRouter implements Router {
        /**
         * Holds every request passed to route, in the order the calls were made.
         */
        public final List<BaseRequest> routed = new ArrayList<>();
        public final List<StartTripRequest> startedTrips = new ArrayList<>();
        public final List<Bundle> paymentExtras = new ArrayList<>();
        /** When set, the app refuses every request with this message. */
        public String refusal;
        /**
         * This provider comes from the same factory as the one given to the handler, and the test
         * expects the status set here to be the one getPaymentStatus reports.
         */
        private final PaymentStatusProvider paymentStatus = PaymentStatusProviderFactory.create();

        @Override
        public Single<BaseResponse> route(BaseRequest request) {
            routed.add(request);
            // When refusal is null the request succeeds. Otherwise the response carries false and
            // the refusal text. Either way it keeps the request's timestamp.
            return Single.just(refusal == null ? BaseResponse.success(request.getTimeStamp())
                    : new BaseResponse(request.getTimeStamp(), false, refusal));
        }

        @Override
        public Single<BaseResponse> startTrip(StartTripRequest request) {
            startedTrips.add(request);
            return Single.just(BaseResponse.success(request.getTimeStamp()));
        }

        @Override
        public Single<BaseResponse> payment(PaymentRequest request, Bundle extra) {
            paymentExtras.add(extra);
            // The payment is only marked as processing by card. Nothing here moves it on, so it
            // stays PROCESSING_CARD until the reset after the test.
            paymentStatus.updateStatus(PaymentStatus.PROCESSING_CARD);
            return Single.just(BaseResponse.success(request.getTimeStamp()));
        }
    }

    /** The app's PIM: answers with its connection state and counts the questions. */
    public static class AppPimStatus implements DeviceStatusProvider {
        /**
         * Starts as true. Set it to false and pimStatus answers "PIM not connected", with an empty
         * message otherwise.
         */
        public boolean connected = true;
        public int asked;

        @Override
        public Single<PimStatusResponse> pimStatus(BaseRequest request) {
            asked++;
            return Single.just(new PimStatusResponse(request.getTimeStamp(), connected, connected ? "" : "PIM not connected"));
        }
    }

    /**
     * The database is built for each test instance from the app's device context under the name
     * "cassandra", with the TRUNCATE journal mode.
     */
    private final Cassandra db = Room.databaseBuilder(App.deviceContext(), Cassandra.class, "cassandra")
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .build();

    @After
    public void closeDatabase() {
        db.close();
        // Puts the payment status back to UNDEFINED after each test, undoing the PROCESSING_CARD
        // that AppRouter.payment sets.
        PaymentStatusProviderFactory.create().updateStatus(PaymentStatus.UNDEFINED);
    }

    @Test
    public void startTripTakePaymentAndReadItsStatus() {
        AppRouter router = new AppRouter();
        // The handler gets the router and PIM provider above, storage over this test's database,
        // device info from the app's context, a payment status provider and a logger.
        RequestHandler handler = new RequestHandler(router, new AppPimStatus(), new StorageHelper(db),
                new DeviceInfoImpl(App.deviceContext()), PaymentStatusProviderFactory.create(), LoggerFactory.create());

        // fare 12.00 + extras 1.50 + tax 0.80, payment method 1
        BaseResponse started = handler.startTrip(new StartTripRequest(1L, "trip-7", 1200, 150, 80, 1430, 1))
                .timeout(5, TimeUnit.SECONDS).blockingGet();
        // The trip must start, and the total of 1430 passed after the three amounts is their sum:
        // 1200 + 150 + 80.
        assertTrue(started.getSuccess());

        // 5.00 in cash, 2.00 tips, the rest by card
        BaseResponse payment = handler.payment(new PaymentRequest(2L, "trip-7", 1, 500, 200, 14))
                .timeout(5, TimeUnit.SECONDS).blockingGet();
        // With the trip total of 1430 and 500 paid in cash, 930 is left for the card part.
        assertTrue(payment.getSuccess());

        PaymentStatusResponse status = handler.getPaymentStatus(new PaymentStatusRequest(3L))
                .timeout(5, TimeUnit.SECONDS).blockingGet();
        // The status is compared as the name string of the PROCESSING_CARD value.
        assertEquals("PROCESSING_CARD", status.getStatus());
        // The tips reported must match the 200 passed in the payment request.
        assertEquals(200, status.getTips());
        handler.release();
    }
}
