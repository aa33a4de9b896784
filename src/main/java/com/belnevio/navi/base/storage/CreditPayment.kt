package com.belnevio.navi.base.storage

/** Row of credit_payment: a completed card payment. */
class CreditPayment(val tripId: String,
                    val amount: Long,
                    val lastFourDigits: String,
                    val scheme: String,
                    val transactionId: String,
                    val authCode: String)
