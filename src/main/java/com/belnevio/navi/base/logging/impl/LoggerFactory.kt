/*
 * Builds a Logger2 that sends each level to the matching logcat call under the caller's tag.
 */
package com.belnevio.navi.base.logging.impl

import android.util.Log

import com.belnevio.navi.base.logging.Logger2

object LoggerFactory {

    /** A logger writing to logcat. */
    @JvmStatic
    fun create(): Logger2 = object : Logger2 {
        override fun debug(tag: String, message: String) {
            Log.d(tag, message)
        }

        override fun info(tag: String, message: String) {
            Log.i(tag, message)
        }

        override fun error(tag: String, throwable: Throwable) {
            // Log.e prints the message and then the throwable's stack trace.
            Log.e(tag, throwable.message, throwable)
        }
    }
}
