package com.belnevio.navi.base.storage

/** Writes of expected_payment_table; an insert replaces the trip's row. */
interface ExpectedPaymentDao {
    fun insert(expectedPayment: ExpectedPayment)

    /** Gives the number of rows changed: 0 when the trip has no expected payment. */
    fun updateFare(tripId: String, fare: Long, extras: Long, tax: Long, total: Long): Int

    /** Gives the number of rows changed: 0 when the trip has no expected payment. */
    fun updateTips(tripId: String, tipsAmount: Long, tipsPercent: Long, paymentMethod: Int): Int

    fun deleteAll()
}
