/*
 * Carries out device admin actions through the system services; each Completable does its work
 * only when subscribed to, so a refusal or failure reaches the subscriber as an error.
 */
package com.belnevio.navi.base.device.info

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager

import io.reactivex.Completable

/**
 * Device admin actions through the system services.
 */
class DeviceInfoImpl(private val context: Context) : DeviceInfoProvider {

    override fun clearAppData(): Completable = Completable.fromAction {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // False means the system did not clear the data; throwing makes the Completable fail
        // instead of completing.
        if (!activityManager.clearApplicationUserData()) {
            throw IllegalStateException("Application data was not cleared")
        }
    }

    override fun rebootRequests(): Completable = Completable.fromAction {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).reboot(REBOOT_REASON)
    }

    override fun release() {
        // Nothing is held between calls.
    }

    companion object {
        private const val REBOOT_REASON = "admin"
    }
}
