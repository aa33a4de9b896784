/*
 * A trip_table row, holding a tripId and an integer status; STATUS_STARTED is 1.
 */
package com.belnevio.navi.base.storage

/** Row of trip_table. */
class Trip(val tripId: String, val status: Int) {
    companion object {
        const val STATUS_STARTED = 1
    }
}
