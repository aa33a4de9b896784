package com.belnevio.navi.base.storage

/** Reads of the completed gift payments. */
interface GiftPaymentQueries {
    fun byTrip(tripId: String): List<GiftPayment>
}
