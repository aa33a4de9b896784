/*
 * Handles trip, payment and status requests by combining a payment-status provider, a storage
 * helper and a router into RxJava Singles. Payment and start-trip requests go through
 * handleRouterRequest, so the router's route call must succeed before any local checks or storage
 * writes run. The payment status acts as shared state: startTrip resets it to UNDEFINED, payment
 * proceeds only while it is UNDEFINED, and trip start or finish is refused while it is
 * PROCESSING_CARD. Clear-data and reboot subscriptions are kept in one CompositeDisposable that
 * release empties.
 */
package com.belnevio.navi.base.request

import android.os.Bundle

import com.belnevio.navi.App
import com.belnevio.navi.base.messages.ResponseMessages
import com.belnevio.navi.base.device.info.DeviceInfoImpl
import com.belnevio.navi.base.device.info.DeviceInfoProvider
import com.belnevio.navi.base.device.status.DeviceStatusProvider
import com.belnevio.navi.base.util.RequestFormatter
import com.belnevio.navi.base.util.RxUtils
import com.belnevio.navi.base.logging.Logger2
import com.belnevio.navi.base.logging.impl.LoggerFactory
import com.belnevio.navi.base.core.router.Router
import com.belnevio.navi.base.core.bundle.BundleFactory
import com.belnevio.navi.base.core.payment.PaymentStatus
import com.belnevio.navi.base.core.payment.PaymentStatusProvider
import com.belnevio.navi.base.core.payment.provider.PaymentStatusProviderFactory
import com.belnevio.navi.base.parser.requests.BaseRequest
import com.belnevio.navi.base.parser.requests.FinishTripRequest
import com.belnevio.navi.base.parser.requests.PaymentRequest
import com.belnevio.navi.base.parser.requests.PaymentStatusRequest
import com.belnevio.navi.base.parser.requests.PimStatusRequest
import com.belnevio.navi.base.parser.requests.StartTripRequest
import com.belnevio.navi.base.parser.requests.UpdateTripRequest
import com.belnevio.navi.base.parser.responses.BaseResponse
import com.belnevio.navi.base.parser.responses.PaymentStatusPaymentFabric
import com.belnevio.navi.base.parser.responses.PaymentStatusResponse
import com.belnevio.navi.base.parser.responses.PimStatusResponse

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

class RequestHandler(private val router: Router,
                     private val deviceStatusProvider: DeviceStatusProvider,
                     private val storageHelper: StorageHelper,
                     private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoImpl(App.deviceContext()),
                     private val paymentStatusProvider: PaymentStatusProvider = PaymentStatusProviderFactory.create(),
                     private val logger: Logger2 = LoggerFactory.create()) : RequestContract.Handler {
    /**
     * Holds the clear-data and reboot subscriptions so release can cancel them; clear() leaves the
     * container usable for later adds.
     */
    private val disposables = CompositeDisposable()

    override fun onStart() {

    }

    override fun onTimeUpdate(time: Long?) {

    }

    override fun onMessage(message: String?) {

    }

    override fun onClearAppData() {
        // The result is only logged, and nothing is returned to the caller.
        disposables.add(deviceInfoProvider.clearAppData()
                .subscribe({
                    logger.info(RequestContract.tag(), "Clear application data success")
                }, { exception ->
                    logger.error(RequestContract.tag(), exception)
                }))

    }

    override fun onError(message: String?) {

    }

    override fun release() {
        // The provider is released before the pending subscriptions are cleared.
        deviceInfoProvider.release()
        disposables.clear()
    }


    override fun onRebootRequested() {
        disposables.add(deviceInfoProvider.rebootRequests()
                .subscribe({
                    logger.info(RequestContract.tag(), "Device is going to be rebooted from admin.")
                }, { exception ->
                    logger.error(RequestContract.tag(), exception)
                }))

    }

    override fun onStop() {

    }

    override fun onDestroy() {

    }

    /**
     * The status is read when this method is called, not when the returned Single is subscribed,
     * and this path skips handleRouterRequest.
     */
    override fun finishTrip(request: FinishTripRequest): Single<BaseResponse> {
        // a trip cannot be finished while a card payment is processing
        return if (paymentStatusProvider.getCurrentStatus() === PaymentStatus.PROCESSING_CARD) {
            Single.just(BaseResponse(request.timeStamp, false, ResponseMessages.tripCardProcessing()))
        } else router.route(request)
    }

    override fun payment(request: PaymentRequest): Single<BaseResponse> {
        // fromCallable defers the status read until the router has answered with success, so the
        // read reflects the state after routing.
        return handleRouterRequest(request) {
            Single.fromCallable { paymentStatusProvider.getCurrentStatus() }
                    .flatMap { paymentStatus: PaymentStatus ->
                        if (paymentStatus === PaymentStatus.UNDEFINED) {
                            // The payment is saved before gift-card authorization is queried, and
                            // any failure in either step ends the chain.
                            val saveAndCheckGiftCard = storageHelper.savePayment(request)
                                    .andThen(storageHelper.isGiftCardAuthorized())
                            return@flatMap RxUtils.wrap(saveAndCheckGiftCard).flatMap { isGiftCardAuthorized: Boolean ->
                                val extra: Bundle
                                // Only an authorized gift card adds a bundle built from
                                // callbackName; otherwise the router gets an empty Bundle.
                                extra = if (isGiftCardAuthorized) {
                                    BundleFactory.create(callbackName)
                                } else {
                                    Bundle()
                                }
                                router.payment(request, extra)
                            }
                        } else {
                            // Every status other than UNDEFINED, PROCESSING_CARD included, makes
                            // the request fail with the payment-in-progress message.
                            return@flatMap Single.just(BaseResponse(request.timeStamp, false, ResponseMessages.paymentInProgress()))
                        }
                    }
        }
    }

    /**
     * Skips the router and always reports success true; payments are listed credit first, then
     * gift, then cash.
     */
    override fun getPaymentStatus(request: PaymentStatusRequest): Single<PaymentStatusResponse> {
        val paymentStatusSingle = storageHelper.paymentStatus
                .map {
                    val response = PaymentStatusResponse(request.timeStamp, true)
                    response.status = paymentStatusProvider.getCurrentStatus().name
                    response.tips = it.tips
                    response.payments.addAll(it.creditPayments.map { PaymentStatusPaymentFabric.fromCreditPayment(it) })
                    response.payments.addAll(it.giftPayments.map { PaymentStatusPaymentFabric.fromGiftPayment(it) })
                    response.payments.addAll(it.cashPayments.map { PaymentStatusPaymentFabric.fromCashPayment(it) })
                    response
                }
        return RxUtils.wrap(paymentStatusSingle)
    }

    override fun getPimStatus(request: PimStatusRequest): Single<PimStatusResponse> {
        return deviceStatusProvider.pimStatus(request)
    }

    override fun startTrip(request: StartTripRequest): Single<BaseResponse> {
        // This runs eagerly on the call, before the router is consulted, so the status is reset
        // even if routing later fails.
        paymentStatusProvider.updateStatus(PaymentStatus.UNDEFINED)
        return handleRouterRequest(request) {
            // New trips are checked against the PIM status, while repeat requests for an existing
            // trip are checked against payments already made.
            val newTripSingle = storageHelper.isNewTrip(request)
                    .flatMap { newTrip ->
                        if (newTrip) {
                            // Errors from preparing or finishing the trip start are logged and
                            // swallowed so the PIM check still runs. A failed PIM response is
                            // passed on unchanged. A failure to mark the trip started becomes an
                            // unsuccessful response with an empty message.
                            RxUtils.completeWith(storageHelper.prepareStartTrip()) { storageHelper.finishStartTrip() }
                                    .doOnError { e -> logger.error(RequestContract.tag(), e) }
                                    .onErrorComplete()
                                    .andThen(Single.defer { deviceStatusProvider.pimStatus(request) })
                                    .flatMap { pimStatusResponse ->
                                        return@flatMap if (pimStatusResponse.success) storageHelper.markTripStarted(request)
                                                .toSingle { BaseResponse.success(request.timeStamp) }
                                                .doOnError { e -> logger.error(RequestContract.tag(), e) }
                                                .onErrorReturn { BaseResponse(request.timeStamp, false, "") } else Single.just(pimStatusResponse)
                                    }
                        } else {
                            // Completed payments block the restart before the card-processing
                            // status is even checked.
                            return@flatMap storageHelper.hasCompletedPayments()
                                    .flatMap { hasCompletedPayments ->
                                        if (hasCompletedPayments) Single.just(BaseResponse(request.timeStamp, false, ResponseMessages.haveCompletedPayments()))
                                        else if (paymentStatusProvider.getCurrentStatus() !== PaymentStatus.PROCESSING_CARD) {
                                            // Save errors are logged but still reported as
                                            // success, unlike a failed markTripStarted in the
                                            // new-trip branch.
                                            return@flatMap storageHelper.saveTrip(request)
                                                    .toSingle { BaseResponse.success(request.timeStamp) }
                                                    .doOnError { e -> logger.error(RequestContract.tag(), e) }
                                                    .onErrorReturn { BaseResponse.success(request.timeStamp) }
                                        } else {
                                            return@flatMap Single.just(BaseResponse(request.timeStamp, false, ResponseMessages.tripCardProcessing()))
                                        }
                                    }
                        }
                    }
            // The router is consulted twice for a start: route in handleRouterRequest, then
            // startTrip here, and only when every earlier check passed.
            RxUtils.wrap(newTripSingle)
                    .flatMap { baseResponse: BaseResponse ->
                        if (baseResponse.success) {
                            logger.debug(RequestContract.tag(), "router.handleStartTripRequest : " + RequestFormatter.format(request))
                            return@flatMap router.startTrip(request)
                        } else {
                            return@flatMap Single.just(baseResponse)
                        }
                    }
        }
    }

    /**
     * No router call or payment-status check happens here, and a storage error is not converted
     * into a response in this method.
     */
    override fun updateTrip(request: UpdateTripRequest): Single<BaseResponse> {
        val updateTripRequest = storageHelper.updateTrip(request)
                .andThen(Single.just(BaseResponse(request.timeStamp, true)))
        return RxUtils.wrap(updateTripRequest)
    }

    /**
     * The router's response is returned as-is when unsuccessful; function runs only after a
     * successful route.
     */
    private fun handleRouterRequest(request: BaseRequest, function: () -> Single<BaseResponse>): Single<BaseResponse> {
        return router.route(request)
                .flatMap(SuccessContinuation(function))
    }

    companion object {
        /**
         * Passed to BundleFactory when a gift card is authorized during payment.
         */
        private val callbackName = "onGiftCardAuthorized"
    }
}
