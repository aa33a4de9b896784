/*
 * A finish-trip request carrying only its time stamp, no trip id.
 */
package com.belnevio.navi.base.parser.requests

class FinishTripRequest(timeStamp: Long) : BaseRequest(timeStamp)
