/*
 * Keeps track of push subscriptions per eguide. A subscription is an Airship device tag equal to
 * the eguide slug, and a private SharedPreferences file records which slugs have been configured
 * at least once. Whether push is enabled is read from the tags, not from the preference.
 */
package com.zalvalor.eguide.push

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.urbanairship.UAirship

class PushMessageManager(val context: Context) {

    private val pushPreferences = context.getSharedPreferences("push", Context.MODE_PRIVATE)

    fun setPushConfigured(eGuideSlug: String) {
        pushPreferences.edit().putBoolean(eGuideSlug, true).apply()
    }

    fun isPushConfigured(eGuideSlug: String): Boolean {
        return pushPreferences.getBoolean(eGuideSlug, false)
    }

    /**
     * Waits for Airship to become ready, then adds or removes the tag in one batched edit. The
     * slug is marked as configured whether push was enabled or disabled.
     */
    fun configurePush(eGuideSlug: String, enable: Boolean) {
        UAirship.shared { airship ->
            airship.pushManager.editTags().run {
                if (enable) {
                    addTag(eGuideSlug)
                } else {
                    removeTag(eGuideSlug)
                }
                apply()
            }
            setPushConfigured(eGuideSlug)
        }
    }

    fun isPushEnabledForEGuide(eGuideSlug: String): Boolean {
        return UAirship.shared().pushManager.tags.contains(eGuideSlug)
    }

    /**
     * Reports the system-wide notification permission for the app, which is separate from any
     * eguide tag.
     */
    fun areNotificationAllowed(): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

}
