package com.belnevio.navi.base.storage

/** Writes of cash_payment. */
interface CashPaymentDao {
    fun deleteAll()
}
