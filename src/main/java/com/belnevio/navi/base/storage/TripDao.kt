package com.belnevio.navi.base.storage

/** Writes of trip_table; an insert replaces the trip's row. */
interface TripDao {
    fun insert(trip: Trip)

    fun deleteAll()
}
