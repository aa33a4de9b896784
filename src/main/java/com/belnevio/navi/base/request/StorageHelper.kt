package com.belnevio.navi.base.request

import com.belnevio.navi.base.parser.requests.PaymentRequest
import com.belnevio.navi.base.parser.requests.StartTripRequest
import com.belnevio.navi.base.parser.requests.UpdateTripRequest
import com.belnevio.navi.base.storage.ActualPayment
import com.belnevio.navi.base.storage.Cassandra
import com.belnevio.navi.base.storage.CurrentTripId
import com.belnevio.navi.base.storage.ExpectedPayment
import com.belnevio.navi.base.storage.Trip

import io.reactivex.Completable
import io.reactivex.Single

/**
 * The trip and payment state kept in the Cassandra database. The current trip is the one that markTripStarted
 * stored last; the reads without a trip id are about it. Each call runs when subscribed to.
 */
class StorageHelper(private val db: Cassandra) {

    val paymentStatus: Single<StoredPaymentStatus>
        get() = Single.fromCallable {
            val tripId = currentTripId()
            StoredPaymentStatus(db.expectedPaymentQueries().tipsAmount(tripId),
                    db.creditPaymentQueries().byTrip(tripId),
                    db.giftPaymentQueries().byTrip(tripId),
                    db.cashPaymentQueries().byTrip(tripId))
        }

    fun isNewTrip(request: StartTripRequest): Single<Boolean> =
            Single.fromCallable { db.currentTripQueries().currentTripId() != request.tripId }

    /** Drops the previous trip's payments. */
    fun prepareStartTrip(): Completable = Completable.fromAction {
        db.runInTransaction {
            db.cashPaymentDao().deleteAll()
            db.creditPaymentDao().deleteAll()
            db.giftPaymentDao().deleteAll()
            db.giftCardDao().deleteAll()
            db.actualPaymentDao().deleteAll()
        }
    }

    /** Drops the previous trip itself, so that no trip is current until the new one is marked started. */
    fun finishStartTrip(): Completable = Completable.fromAction {
        db.runInTransaction {
            db.currentTripDao().deleteAll()
            db.tripDao().deleteAll()
            db.expectedPaymentDao().deleteAll()
        }
    }

    /** Stores the trip as the current, started one with its amounts. */
    fun markTripStarted(request: StartTripRequest): Completable = Completable.fromAction {
        db.runInTransaction {
            db.currentTripDao().insert(CurrentTripId(request.tripId, System.currentTimeMillis()))
            db.tripDao().insert(Trip(request.tripId, Trip.STATUS_STARTED))
            insertExpectedPayment(request)
        }
    }

    /** Stores the amounts of a trip sent again; the passenger's choice stays. */
    fun saveTrip(request: StartTripRequest): Completable = Completable.fromAction {
        db.expectedPaymentDao().updateFare(request.tripId, request.fare, request.extras, request.tax, request.total)
    }

    fun updateTrip(request: UpdateTripRequest): Completable = Completable.fromAction {
        val updated = db.expectedPaymentDao().updateFare(request.tripId, request.fare, request.extras, request.tax, request.total)
        check(updated > 0) { "Trip ${request.tripId} is not started" }
    }

    /** Stores the passenger's choice: the payment method, the tips and the part paid in cash. */
    fun savePayment(request: PaymentRequest): Completable = Completable.fromAction {
        db.runInTransaction {
            val updated = db.expectedPaymentDao().updateTips(request.tripId, request.tipsAmount, request.tipsPercent, request.paymentMethod)
            check(updated > 0) { "Trip ${request.tripId} is not started" }
            db.actualPaymentDao().insert(ActualPayment(request.tripId, request.cashAmount))
        }
    }

    fun isGiftCardAuthorized(): Single<Boolean> = Single.fromCallable { db.giftCardQueries().isAuthorized(currentTripId()) }

    fun hasCompletedPayments(): Single<Boolean> = Single.fromCallable {
        val tripId = currentTripId()
        db.cashPaymentQueries().byTrip(tripId).isNotEmpty()
                || db.creditPaymentQueries().byTrip(tripId).isNotEmpty()
                || db.giftPaymentQueries().byTrip(tripId).isNotEmpty()
    }

    private fun insertExpectedPayment(request: StartTripRequest) {
        db.expectedPaymentDao().insert(ExpectedPayment(request.tripId, request.fare, request.extras, request.total,
                0, 0, request.tax, request.paymentMethod))
    }

    /** "" when there is no current trip: it matches no row. */
    private fun currentTripId(): String = db.currentTripQueries().currentTripId() ?: ""
}
