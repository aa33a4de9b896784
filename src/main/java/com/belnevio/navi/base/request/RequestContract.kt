/*
 * Declares the request handler: callbacks through which its host reports lifecycle, time,
 * messages, errors and admin requests, and one method per request type, each answering with an
 * RxJava Single of its response.
 */
package com.belnevio.navi.base.request

import com.belnevio.navi.base.parser.requests.FinishTripRequest
import com.belnevio.navi.base.parser.requests.PaymentRequest
import com.belnevio.navi.base.parser.requests.PaymentStatusRequest
import com.belnevio.navi.base.parser.requests.PimStatusRequest
import com.belnevio.navi.base.parser.requests.StartTripRequest
import com.belnevio.navi.base.parser.requests.UpdateTripRequest
import com.belnevio.navi.base.parser.responses.BaseResponse
import com.belnevio.navi.base.parser.responses.PaymentStatusResponse
import com.belnevio.navi.base.parser.responses.PimStatusResponse

import io.reactivex.Single

/**
 * What the app's requests are answered by: trip and payment requests, admin requests and the host's lifecycle.
 */
interface RequestContract {

    interface Handler {
        fun onStart()

        fun onTimeUpdate(time: Long?)

        /**
         * The time, message and error texts may be null, so implementations must check them before
         * use.
         */
        fun onMessage(message: String?)

        fun onClearAppData()

        fun onError(message: String?)

        fun release()

        fun onRebootRequested()

        fun onStop()

        fun onDestroy()

        fun finishTrip(request: FinishTripRequest): Single<BaseResponse>

        fun payment(request: PaymentRequest): Single<BaseResponse>

        /**
         * The two status requests get response subclasses; the others answer with a plain
         * BaseResponse.
         */
        fun getPaymentStatus(request: PaymentStatusRequest): Single<PaymentStatusResponse>

        fun getPimStatus(request: PimStatusRequest): Single<PimStatusResponse>

        fun startTrip(request: StartTripRequest): Single<BaseResponse>

        fun updateTrip(request: UpdateTripRequest): Single<BaseResponse>
    }

    companion object {
        /**
         * The tag string naming the request handler, reachable without an instance.
         */
        fun tag(): String = "RequestHandler"
    }
}
