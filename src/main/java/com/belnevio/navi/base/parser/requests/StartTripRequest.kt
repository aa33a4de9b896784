package com.belnevio.navi.base.parser.requests

/**
 * Starts a trip, or sends a started trip again; the amounts are in cents.
 */
class StartTripRequest(timeStamp: Long,
                       val tripId: String,
                       val fare: Long,
                       val extras: Long,
                       val tax: Long,
                       val total: Long,
                       val paymentMethod: Int) : BaseRequest(timeStamp)
