package com.belnevio.navi.base.device.info

import io.reactivex.Completable

/**
 * Admin actions on the device itself.
 */
interface DeviceInfoProvider {
    /** Clears this app's data; completes once the system accepted it. */
    fun clearAppData(): Completable

    /** Reboots the device. */
    fun rebootRequests(): Completable

    fun release()
}
