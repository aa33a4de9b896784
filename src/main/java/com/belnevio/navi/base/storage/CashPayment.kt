package com.belnevio.navi.base.storage

/** Row of cash_payment: a completed cash payment. */
class CashPayment(val tripId: String, val amount: Long)
