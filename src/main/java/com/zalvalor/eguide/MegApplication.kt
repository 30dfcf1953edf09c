/*
 * Builds the app's shared objects once, when the process starts, and keeps them in lateinit fields
 * that activities and tests read; tests also swap institutionManager for a new instance. onCreate
 * plants the Timber tree and starts UAirship first. It then creates the managers in dependency
 * order: preferences and EGuideManager feed AccountManager, which with AnalyticsManager feeds
 * EGuideLoader, and the Room database feeds BookmarkManager. On Android O and later it also
 * registers the low-importance notification channel for downloads.
 */
package com.zalvalor.eguide

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.room.Room
import com.urbanairship.UAirship
import com.zalvalor.eguide.analytics.AnalyticsManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.bookmarks.BookmarkManager
import com.zalvalor.eguide.db.MIGRATION_1_2
import com.zalvalor.eguide.db.MegDatabase
import com.zalvalor.eguide.eguide.EGuideLoader
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide.InstitutionManager
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.push.PushMessageManager
import com.zalvalor.eguide.utils.BreadcrumbLogger
import com.zalvalor.eguide.utils.getSharedPreferences
import timber.log.Timber

/**
 * Creates the app-wide managers once and joins them; activities reach them through
 * BaseActivity.megApplication.
 */
class MegApplication : Application() {

    /**
     * Reading any of these fields before onCreate has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var eGuideManager: EGuideManager
    lateinit var accountManager: AccountManager
    lateinit var analytics: AnalyticsManager
    lateinit var eGuideLoader: EGuideLoader
    lateinit var volley: VolleySingleton
    lateinit var database: MegDatabase
    lateinit var bookmarks: BookmarkManager
    lateinit var institutionManager: InstitutionManager
    lateinit var pushManager: PushMessageManager

    /** Set by WalkthroughActivity.complete(). */
    val isWalkthroughComplete: Boolean
        get() = getSharedPreferences("walkthrough", Context.MODE_PRIVATE).getBoolean("walkthrough-complete", false)

    override fun onCreate() {
        super.onCreate()
        // Planted before anything else so that log lines from the rest of start-up already pass
        // through BreadcrumbLogger.
        Timber.plant(BreadcrumbLogger())
        UAirship.takeOff(this)

        sharedPreferences = getSharedPreferences()
        eGuideManager = EGuideManager(this)
        accountManager = AccountManager(sharedPreferences, eGuideManager)
        analytics = AnalyticsManager(this)
        // The loader builds the VolleySingleton instance; the app shares its queue.
        eGuideLoader = EGuideLoader(this, accountManager, analytics, eGuideManager)
        volley = VolleySingleton.getInstance(this)
        // Room refuses to open a version 1 database without a matching migration, so MIGRATION_1_2
        // lets an existing file be upgraded instead of failing to open.
        database = Room.databaseBuilder(this, MegDatabase::class.java, "meg-database")
            .addMigrations(MIGRATION_1_2)
            .build()
        bookmarks = BookmarkManager(database.bookmarkDao)
        institutionManager = InstitutionManager(this)
        pushManager = PushMessageManager(this)

        // NotificationChannel exists only from API 26; older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOADER, getString(R.string.downloading_eguide), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        const val NOTIFICATION_CHANNEL_DOWNLOADER = "downloader"
        const val MAX_EGUIDE_SHORTCUTS = 4
    }
}
