package com.belnevio.navi.base.parser.responses

/**
 * The status of the payment under way, the tips and the payments made on the trip.
 */
class PaymentStatusResponse(timeStamp: Long, success: Boolean) : BaseResponse(timeStamp, success) {
    var status: String = ""
    var tips: Long = 0
    val payments: MutableList<PaymentStatusPayment> = ArrayList()
}
