package com.belnevio.navi.base.parser.responses

/**
 * One payment made on the trip, as the payment status lists it.
 */
class PaymentStatusPayment(val type: String, val amount: Long)
