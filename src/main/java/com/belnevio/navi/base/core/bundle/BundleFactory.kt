package com.belnevio.navi.base.core.bundle

import android.os.Bundle

object BundleFactory {
    const val KEY_CALLBACK = "callback"

    /** A Bundle naming the callback that the receiving flow calls. */
    @JvmStatic
    fun create(callbackName: String): Bundle {
        val bundle = Bundle()
        bundle.putString(KEY_CALLBACK, callbackName)
        return bundle
    }
}
