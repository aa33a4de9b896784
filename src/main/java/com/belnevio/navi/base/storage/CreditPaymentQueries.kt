package com.belnevio.navi.base.storage

/** Reads of the completed credit payments. */
interface CreditPaymentQueries {
    fun byTrip(tripId: String): List<CreditPayment>
}
