package com.belnevio.navi.base.storage

/** Writes of gift_payments. */
interface GiftPaymentDao {
    fun deleteAll()
}
