package com.belnevio.navi.base.request

import com.belnevio.navi.base.storage.CashPayment
import com.belnevio.navi.base.storage.CreditPayment
import com.belnevio.navi.base.storage.GiftPayment

/**
 * The current trip's tips and completed payments, as stored.
 */
class StoredPaymentStatus(val tips: Long,
                          val creditPayments: List<CreditPayment>,
                          val giftPayments: List<GiftPayment>,
                          val cashPayments: List<CashPayment>)
