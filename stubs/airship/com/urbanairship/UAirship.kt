// Stand-in for the Airship SDK's entry point (see stubs/airship/README.md).
package com.urbanairship

import android.app.Application
import com.urbanairship.push.PushManager

class UAirship private constructor(application: Application) {

    val pushManager = PushManager(application)

    fun interface OnReadyCallback {
        fun onAirshipReady(airship: UAirship)
    }

    companion object {
        private var instance: UAirship? = null

        @JvmStatic
        fun takeOff(application: Application) {
            instance = UAirship(application)
        }

        @JvmStatic
        fun shared(): UAirship = instance ?: throw IllegalStateException("takeOff must be called first")

        /** The stand-in is ready as soon as it has taken off, so the callback runs at once. */
        @JvmStatic
        fun shared(callback: OnReadyCallback) = callback.onAirshipReady(shared())
    }
}
