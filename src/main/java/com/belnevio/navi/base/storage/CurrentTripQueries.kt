package com.belnevio.navi.base.storage

/** Reads of current_trip_table. */
interface CurrentTripQueries {
    /** The id of the trip the device is on, or null when there is none. */
    fun currentTripId(): String?
}
