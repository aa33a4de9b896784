package com.belnevio.navi.base.storage

/** Writes of current_trip_table; an insert replaces the trip's row. */
interface CurrentTripDao {
    fun insert(currentTripId: CurrentTripId)

    fun deleteAll()
}
