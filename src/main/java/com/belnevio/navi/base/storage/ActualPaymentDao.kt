package com.belnevio.navi.base.storage

/** Writes of actual_payment_table; an insert replaces the trip's row. */
interface ActualPaymentDao {
    fun insert(actualPayment: ActualPayment)

    fun deleteAll()
}
