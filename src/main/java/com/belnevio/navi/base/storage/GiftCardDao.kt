package com.belnevio.navi.base.storage

/** Writes of gift_card. */
interface GiftCardDao {
    fun deleteAll()
}
