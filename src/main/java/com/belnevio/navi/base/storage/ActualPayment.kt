package com.belnevio.navi.base.storage

/** Row of actual_payment_table: the part of the trip the passenger pays in cash, in cents. */
class ActualPayment(val tripId: String, val cashAmount: Long)
