/*
 * Payment stages; the shared status provider starts at UNDEFINED.
 */
package com.belnevio.navi.base.core.payment

enum class PaymentStatus {
    UNDEFINED,
    PROCESSING_CARD
}
