package com.belnevio.navi.base.storage

/** Row of current_trip_table: the trip the device is on and when it started (epoch milliseconds). */
class CurrentTripId(val tripId: String, val date: Long)
