/*
 * Turns a deferred Single supplier into an RxJava flatMap function: a successful BaseResponse
 * starts the supplier, while a failed response is re-emitted unchanged, so the chain stops there.
 */
package com.belnevio.navi.base.request

import com.belnevio.navi.base.parser.responses.BaseResponse

import io.reactivex.Single
import io.reactivex.functions.Function

internal class SuccessContinuation(private val function: () -> Single<BaseResponse>) : Function<BaseResponse, Single<BaseResponse>> {

    @Throws(Exception::class)
    override fun apply(baseResponse: BaseResponse): Single<BaseResponse> {
        return continueIfSuccess(baseResponse)
    }

    private fun continueIfSuccess(baseResponse: BaseResponse): Single<BaseResponse> {
        return if (baseResponse.success) function() else Single.just(baseResponse)
    }

}
