package com.belnevio.navi.base.messages

/**
 * Texts of the failure responses sent back to the requester.
 */
object ResponseMessages {

    @JvmStatic
    fun tripCardProcessing(): String = "A card payment is processing for this trip"

    @JvmStatic
    fun paymentInProgress(): String = "A payment is already in progress"

    @JvmStatic
    fun haveCompletedPayments(): String = "The trip already has completed payments"
}
