package com.belnevio.navi.base.core.payment.provider

import com.belnevio.navi.base.core.payment.PaymentStatus
import com.belnevio.navi.base.core.payment.PaymentStatusProvider

object PaymentStatusProviderFactory {

    private val shared = object : PaymentStatusProvider {
        @Volatile
        private var status = PaymentStatus.UNDEFINED

        override fun getCurrentStatus(): PaymentStatus = status

        override fun updateStatus(status: PaymentStatus) {
            this.status = status
        }
    }

    /** The one provider of the process, so that a status set by one party is seen by the others. */
    @JvmStatic
    fun create(): PaymentStatusProvider = shared
}
