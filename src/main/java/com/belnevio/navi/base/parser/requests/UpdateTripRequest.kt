package com.belnevio.navi.base.parser.requests

/**
 * New amounts of a started trip, in cents.
 */
class UpdateTripRequest(timeStamp: Long,
                        val tripId: String,
                        val fare: Long,
                        val extras: Long,
                        val tax: Long,
                        val total: Long) : BaseRequest(timeStamp)
