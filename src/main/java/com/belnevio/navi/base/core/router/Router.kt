package com.belnevio.navi.base.core.router

import android.os.Bundle

import com.belnevio.navi.base.parser.requests.BaseRequest
import com.belnevio.navi.base.parser.requests.PaymentRequest
import com.belnevio.navi.base.parser.requests.StartTripRequest
import com.belnevio.navi.base.parser.responses.BaseResponse

import io.reactivex.Single

/**
 * The app's screens and flows. Handed in by the app: [route] says whether the app takes a request at all, the
 * others start the trip and the payment in the app.
 */
interface Router {
    fun route(request: BaseRequest): Single<BaseResponse>

    fun startTrip(request: StartTripRequest): Single<BaseResponse>

    /** [extra] carries the callback the payment flow calls, or nothing. */
    fun payment(request: PaymentRequest, extra: Bundle): Single<BaseResponse>
}
