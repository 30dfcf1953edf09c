/*
 * Starts the app through the manifest's launcher entry and checks the wiring the application does
 * at start: its managers, the shared Volley instance, the database, the downloader's notification
 * channel and a BreadcrumbLogger planted in Timber. It then waits for the default eGuide's
 * sections on the home grid, checks that a first run opens the terms next, and that a Timber log
 * line becomes a Sentry breadcrumb.
 */
package com.zalvalor.eguide

import android.app.NotificationManager
import android.widget.GridView
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.stubs.launcherIntent
import com.zalvalor.eguide.stubs.waitFor
import com.zalvalor.eguide.utils.BreadcrumbLogger
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import timber.log.Timber

/** J1: the app starts from the launcher intent and loads the default eGuide. */
class StartTest : ServerTest() {
    @Test
    fun launcherIntentStartsHomeWithTheManagersJoinedAndLoadsTheDefaultEGuide() {
        // No returningUser() call comes first, so this is the first-run path that sends the user
        // to the terms.
        val home = Robolectric.buildActivity(HomeActivity::class.java, launcherIntent()).setup().get()
        val application = home.application as MegApplication
        assertNotNull(application.eGuideManager)
        // This checks identity, not equality: the application must hold the very VolleySingleton
        // instance.
        assertTrue(application.volley === VolleySingleton.instance)
        assertNotNull(application.database.bookmarkDao)
        assertNotNull(home.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER))
        assertTrue(Timber.forest().any { it is BreadcrumbLogger })

        val grid = home.findViewById<GridView>(R.id.grid)
        waitFor { grid.adapter != null }
        assertEquals("Dairy Guide", home.supportActionBar!!.title)
        // rows() reads each grid item's toString(), so the adapter's items must render as their
        // section names.
        assertEquals(listOf("Nutrition", "Storage"), rows(grid))
        // first run: the terms come first
        assertEquals(DisclaimerActivity::class.java.name, started(home)!!.component!!.className)

        Timber.i("a log line")
        // Only the newest breadcrumb is checked, so the log line must reach Sentry through the
        // logger planted in Timber before anything else adds one.
        assertEquals("a log line", Sentry.getContext().breadcrumbs.last().message)
    }
}
