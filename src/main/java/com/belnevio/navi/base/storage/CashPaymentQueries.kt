package com.belnevio.navi.base.storage

/** Reads of the completed cash payments. */
interface CashPaymentQueries {
    fun byTrip(tripId: String): List<CashPayment>
}
