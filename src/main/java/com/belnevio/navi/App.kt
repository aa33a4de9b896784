package com.belnevio.navi

import android.app.Application
import android.content.Context

/**
 * The app's Application. It keeps itself so that parts built outside an Android component (such as the request
 * handler's device info) can reach a Context.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun deviceContext(): Context = instance.applicationContext
    }
}
