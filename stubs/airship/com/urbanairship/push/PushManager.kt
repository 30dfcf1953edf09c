// Stand-in for the Airship SDK's push manager (see stubs/airship/README.md).
package com.urbanairship.push

import android.content.Context
import java.util.UUID

class PushManager(context: Context) {
    private val preferences = context.getSharedPreferences("airship", Context.MODE_PRIVATE)

    /** The tags this device is registered with. */
    val tags: Set<String>
        get() = preferences.getStringSet(KEY_TAGS, emptySet())!!.toSet()

    /** Identifies this device's push channel; made on first use. */
    val channelId: String
        get() = preferences.getString(KEY_CHANNEL_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_CHANNEL_ID, it).apply() }

    fun editTags() = TagEditor { add, remove ->
        preferences.edit().putStringSet(KEY_TAGS, tags - remove + add).apply()
    }

    private companion object {
        const val KEY_TAGS = "tags"
        const val KEY_CHANNEL_ID = "channel-id"
    }
}
