/*
 * Turns stored credit, gift and cash payments into status list entries, each tagged with its kind
 * and keeping only its amount.
 */
package com.belnevio.navi.base.parser.responses

import com.belnevio.navi.base.storage.CashPayment
import com.belnevio.navi.base.storage.CreditPayment
import com.belnevio.navi.base.storage.GiftPayment

object PaymentStatusPaymentFabric {
    /**
     * These strings become the type of each listed payment.
     */
    const val CREDIT = "CREDIT"
    const val GIFT = "GIFT"
    const val CASH = "CASH"

    @JvmStatic
    fun fromCreditPayment(payment: CreditPayment) = PaymentStatusPayment(CREDIT, payment.amount)

    @JvmStatic
    fun fromGiftPayment(payment: GiftPayment) = PaymentStatusPayment(GIFT, payment.amount)

    @JvmStatic
    fun fromCashPayment(payment: CashPayment) = PaymentStatusPayment(CASH, payment.amount)
}
