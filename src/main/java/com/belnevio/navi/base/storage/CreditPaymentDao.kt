package com.belnevio.navi.base.storage

/** Writes of credit_payment. */
interface CreditPaymentDao {
    fun deleteAll()
}
