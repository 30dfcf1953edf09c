// Stand-in for the Airship SDK's broadcast receiver (see stubs/airship/README.md).
package com.urbanairship

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.urbanairship.push.PushMessage

abstract class AirshipReceiver : BroadcastReceiver() {

    class NotificationInfo(val message: PushMessage)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_NOTIFICATION_OPENED) {
            val info = NotificationInfo(PushMessage(intent.extras ?: Bundle()))
            if (!onNotificationOpened(context, info)) {
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
    }

    /** Returns true when the open was handled; false lets the default handling open the app. */
    open fun onNotificationOpened(context: Context, notificationInfo: NotificationInfo): Boolean = false

    companion object {
        const val ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED"
    }
}
