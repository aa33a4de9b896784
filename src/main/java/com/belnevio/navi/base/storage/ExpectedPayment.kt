package com.belnevio.navi.base.storage

/** Row of expected_payment_table: what the trip costs, in cents. */
class ExpectedPayment(val tripId: String,
                      val fare: Long,
                      val extras: Long,
                      val total: Long,
                      val tipsAmount: Long,
                      val tipsPercent: Long,
                      val tax: Long,
                      val paymentMethod: Int)
