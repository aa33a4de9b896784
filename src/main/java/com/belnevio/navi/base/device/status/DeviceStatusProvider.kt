package com.belnevio.navi.base.device.status

import com.belnevio.navi.base.parser.requests.BaseRequest
import com.belnevio.navi.base.parser.responses.PimStatusResponse

import io.reactivex.Single

/**
 * The PIM (payment terminal) status, as the app reads it from its device. Handed in by the app.
 */
interface DeviceStatusProvider {
    fun pimStatus(request: BaseRequest): Single<PimStatusResponse>
}
