package com.belnevio.navi.base.storage

/** Reads of expected_payment_table. */
interface ExpectedPaymentQueries {
    /** The trip's tips in cents; 0 when the trip has no expected payment. */
    fun tipsAmount(tripId: String): Long
}
