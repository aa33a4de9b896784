package com.belnevio.navi.base.storage

/** Row of gift_payments: a completed gift card payment; a trip may have several. */
class GiftPayment(val id: Long,
                  val tripId: String,
                  val cardNumber: String,
                  val expirationDate: String,
                  val amount: Long)
