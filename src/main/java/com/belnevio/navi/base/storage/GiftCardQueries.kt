package com.belnevio.navi.base.storage

/** Reads of gift_card. */
interface GiftCardQueries {
    /** Whether the trip's gift card is authorized; false when the trip has none. */
    fun isAuthorized(tripId: String): Boolean
}
