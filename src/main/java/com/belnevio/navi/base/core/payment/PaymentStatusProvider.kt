package com.belnevio.navi.base.core.payment

/**
 * The status of the payment under way, shared by the request handler and the app's payment flow.
 */
interface PaymentStatusProvider {
    fun getCurrentStatus(): PaymentStatus

    fun updateStatus(status: PaymentStatus)
}
