/*
 * Asks for the current trip's payment status; carries only its time stamp.
 */
package com.belnevio.navi.base.parser.requests

class PaymentStatusRequest(timeStamp: Long) : BaseRequest(timeStamp)
