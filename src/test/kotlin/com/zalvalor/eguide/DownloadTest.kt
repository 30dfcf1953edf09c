/*
 * Runs EGuideDownloaderService under Robolectric against the test server and checks the files on
 * disk, the DownloadedContent rows, notifications and the requests the server saw. download()
 * registers a receiver for the finished broadcast, starts the service and blocks until that
 * broadcast sets the result. Its whileRunning hook first waits for the meta file, which is how a
 * cancel is sent mid-download. Database reads run on a joined worker thread because the Room
 * database is built without main-thread queries allowed.
 */
package com.zalvalor.eguide

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.getEGuideContentFile
import com.zalvalor.eguide.eguide.getEGuideMetaFile
import com.zalvalor.eguide.eguide.getImagesDir
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.stubs.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J18 offline download and delete, J19 update check. */
class DownloadTest : ServerTest() {
    private val slug = "national-dairy-council"
    /**
     * A getter, so the folder is resolved against the current app at each use; index 0 is logo.png
     * and index 3 is milk.png, which the delete test relies on.
     */
    private val images get() = listOf("media/logo.png", "media/images/banner.png", "media/sectionicons/leaf.png",
        "media/images/milk.png", "media/images/cheese.png", "media/sectionicons/box.png").map { File(getImagesDir(app), it) }

    /** Runs the download service for [eGuideSlug]; [whileRunning] may act once the meta is saved. */
    private fun download(eGuideSlug: String, skipExistingImages: Boolean = false, whileRunning: (() -> Unit)? = null): Boolean {
        // Stays null until the finished broadcast arrives, which tells an unfinished download from
        // a failed one.
        var success: Boolean? = null
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the success extra counts as a failure.
                success = intent.getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, false)
            }
        }, IntentFilter(EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED))
        Robolectric.buildService(EGuideDownloaderService::class.java,
            EGuideDownloaderService.createIntent(app, eGuideSlug, skipExistingImages)).create().startCommand(0, 1)
        // Waiting for the meta file runs the hook only after the download has written its first
        // file.
        whileRunning?.let { waitFor { getEGuideMetaFile(app, eGuideSlug).exists() }; it() }
        waitFor(30_000) { success != null }
        // Fails the test if no broadcast arrived within the wait.
        return success!!
    }

    private fun downloadedSlugs(): List<String> {
        var slugs: List<String>? = null
        // join() both waits for the query and makes the thread's assignment to slugs visible here.
        Thread { slugs = app.database.downloadedContentDao.getDownloadedEGuideSlugs() }.apply { start(); join() }
        return slugs!!
    }

    private fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun aDownloadSavesMetaContentAndImagesAndTheEGuideThenLoadsWithoutTheServer() {
        assertTrue(download(slug))
        assertTrue(getEGuideMetaFile(app, slug).exists() && getEGuideContentFile(app, slug).exists())
        images.forEach { assertTrue(it.path, it.exists()) }
        assertEquals(listOf(slug), downloadedSlugs())
        assertEquals("Dairy Guide is available offline", shadowOf(notification(2)).contentText.toString())
        // an image path leading out of the images folder is not fetched
        assertFalse(server.requests.any { "outside" in it })

        // again, skipping the images already saved
        server.requests.clear()
        assertTrue(download(slug, skipExistingImages = true))
        // The second run makes only two requests and none under /media/, so every image already on
        // disk was skipped.
        assertEquals(2, server.requests.size)
        assertFalse(server.requests.any { "/media/" in it })

        server.stop()
        // With the server stopped and the loader's cached copy dropped, the home grid can only
        // come from the saved files.
        app.eGuideLoader.removeFromCache(slug)
        returningUser()
        val home = launch<HomeActivity>()
        val grid = home.findViewById<GridView>(R.id.grid)
        waitFor { grid.adapter != null }
        // The same two sections HomeTest expects for this eGuide at the anonymous user level.
        assertEquals(2, grid.adapter.count)
    }

    @Test
    fun deletingRemovesOnlyTheFilesNoOtherEGuideRecorded() {
        assertTrue(download(slug))
        assertTrue(download("campus-map"))
        var deleted = false
        // Deletion runs asynchronously and reports through the callback, hence the wait.
        com.zalvalor.eguide.eguide.EGuideDownloader(app, app.accountManager, app.volley.requestQueue,
            app.database.downloadedContentDao).deleteEGuideContent(slug) { deleted = true }
        waitFor { deleted }
        assertFalse(getEGuideContentFile(app, slug).exists())
        // logo.png was recorded only by this eGuide, so getEGuideUniqueContent listed it for
        // deletion.
        assertFalse(images[0].exists())
        // campus-map shows milk.png too
        assertTrue(images[3].exists())
        assertTrue(getEGuideContentFile(app, "campus-map").exists())
    }

    @Test
    fun aCancelledDownloadIsDeletedAndAFailedOneNotifies() {
        assertFalse(download(slug) {
            app.sendBroadcast(EGuideDownloaderService.createCancelIntent(slug))
        })
        // The cancelled download's files may still be on disk when the result arrives, so the test
        // waits for the meta file to go.
        waitFor { !getEGuideMetaFile(app, slug).exists() }
        assertTrue(downloadedSlugs().isEmpty())

        // a login-required eGuide without a login
        assertFalse(download("clinical-handbook"))
        // The failure notification carries the error message.
        assertEquals("Unauthorized", shadowOf(notification(2)).contentText.toString())
    }

    @Test
    fun aNewerServerVersionOffersTheUpdateWhichDownloadsSkippingImages() {
        assertTrue(download(slug))
        // Replaces the saved meta with one whose version_number is 2; the home screen is then
        // expected to offer an update.
        getEGuideMetaFile(app, slug).writeText("""{"url": "", "version_number": 2, "user_level": 1, "changelog": ""}""")
        returningUser()
        val home = launch<HomeActivity>()
        waitFor { home.findViewById<TextView>(com.google.android.material.R.id.snackbar_action) != null }
        assertEquals("A newer version of this eGuide is available",
            home.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        home.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Added storage advice", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the dialog click posted to the main thread before the started service is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        shadowOf(app).nextStartedService.let {
            assertEquals(slug, it.getStringExtra(EGuideDownloaderService.EXTRA_EGUIDE_SLUG))
            // The update download is started with skipExistingImages set, like the second run in
            // the first test.
            assertTrue(it.getBooleanExtra(EGuideDownloaderService.EXTRA_SKIP_EXISTING_IMAGES, false))
        }
        assertEquals(View.GONE, home.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun turningOfflineAccessOffInSettingsDeletesTheContent() {
        assertTrue(download(slug))
        val settings = launch<com.zalvalor.eguide.settings.SettingsActivity>(com.zalvalor.eguide.settings.SettingsActivity.createIntent(app, slug))
        // PreferenceFragmentCompat is placed in android.R.id.content.
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as androidx.preference.PreferenceFragmentCompat
        val offline = fragment.findPreference<androidx.preference.SwitchPreferenceCompat>("offline-access")!!
        assertTrue(offline.isChecked)
        offline.performClick()
        // Deletion is asynchronous; the file removal and the toast are awaited together.
        waitFor { !getEGuideContentFile(app, slug).exists() && ShadowToast.getTextOfLatestToast() == "Offline content deleted" }
        // Switching off also sends the same cancel broadcast used in the cancellation test.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == EGuideDownloaderService.ACTION_CANCEL })
    }
}
