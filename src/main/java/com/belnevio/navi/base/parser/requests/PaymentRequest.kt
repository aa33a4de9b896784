package com.belnevio.navi.base.parser.requests

/**
 * The passenger's payment of a trip: the method, the part paid in cash and the tips, in cents.
 */
class PaymentRequest(timeStamp: Long,
                     val tripId: String,
                     val paymentMethod: Int,
                     val cashAmount: Long,
                     val tipsAmount: Long,
                     val tipsPercent: Long) : BaseRequest(timeStamp)
