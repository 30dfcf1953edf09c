/*
 * Downloads one eGuide in the background as a foreground service and reports its progress, result
 * and cancellation through notifications and broadcasts. Each start intent carries a slug;
 * onHandleIntent shows an ongoing notification, runs EGuideDownloader with a progress callback,
 * and registers a CancelListener so a cancel broadcast for that slug stops the downloader. On
 * success it clears the slug from the loader cache and posts a result notification. On
 * cancellation it deletes the partial content. Every outcome ends with a finished broadcast
 * carrying the slug and a success flag.
 */
package com.zalvalor.eguide.eguide

import android.app.IntentService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.getRootCause
import com.zalvalor.eguide.utils.parseNetworkError

import io.sentry.Sentry

import java.util.concurrent.ExecutionException

/**
 * As an IntentService, start intents are handled one at a time on a single worker thread, so only
 * one download runs at once.
 */
class EGuideDownloaderService : IntentService("eGuide Downloader") {
    private val TAG = "eGuide Downloader"
    val megApplication: MegApplication by lazy {
        this@EGuideDownloaderService.application as MegApplication
    }
    val accountManager: AccountManager by lazy {
        megApplication.accountManager
    }
    val requestQueue: RequestQueue by lazy {
        megApplication.volley.requestQueue
    }
    val downloadedContentDao: DownloadedContentDao by lazy {
        megApplication.database.downloadedContentDao
    }
    /**
     * Assigned when the ongoing notification is built, so the progress callback can update that
     * same notification instead of building a new one.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    override fun onHandleIntent(intent: Intent?) {
        // A missing intent or slug ends handling silently: no notification, foreground state or
        // finished broadcast.
        intent ?: return
        val slug = intent.getStringExtra(EXTRA_EGUIDE_SLUG) ?: return

        val notification = NotificationCompat
            .Builder(this, MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER)
            .setSmallIcon(R.drawable.ic_notification_download)
            .setContentTitle(getText(R.string.app_name))
            .setContentText(getText(R.string.downloading_eguide))
            .setProgress(0, 0, true)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(createCancelAction(slug))
            .also { notificationBuilder = it }
            .build()

        val notificationManager = NotificationManagerCompat.from(this)
        // Id 1 is shared by the ongoing notification, its progress updates and the cancel in the
        // finally block.
        notificationManager.notify(1, notification)

        startForeground(1, notification)

        val downloader = EGuideDownloader(
            context = this,
            accountManager = accountManager,
            requestQueue = requestQueue,
            dao = downloadedContentDao
        )

        // Registered before the download starts so a cancel sent at any point during it is
        // received; it is unregistered in the finally block.
        val cancelListener =
            CancelListener(downloader, slug).also { listener ->
                registerReceiver(listener, IntentFilter(ACTION_CANCEL))
            }

        try {
            // Each callback switches the notification to determinate progress; for example
            // progress 3 with max 10 shows the bar at 30%.
            val eGuideName = downloader.downloadEGuide(
                eGuideSlug = slug,
                skipExistingImages = intent.getBooleanExtra(EXTRA_SKIP_EXISTING_IMAGES, false)
            ) { eGuide, progress, max ->
                notificationManager.notify(
                    1, notificationBuilder
                        .setSubText(eGuide.name)
                        .setProgress(max, progress, false)
                        .setSmallIcon(R.drawable.ic_notification_download).build()
                )
            }
            // Drops the cached entry for this slug once the download has succeeded.
            megApplication.eGuideLoader.eGuideCache.remove(slug)
            notifyUser(
                message = getString(R.string.eguide_downloaded, eGuideName),
                intent = HomeActivity.createIntent(this, eGuideName),
                icon = R.drawable.ic_notification_done
            )

            onFinishDownload(slug, true)
        } catch (e: ExecutionException) {
            // A cancellation may arrive wrapped in an ExecutionException, so the root cause is
            // checked. A cancelled download removes its partial content and reports failure
            // without notifying the user.
            if (e.getRootCause() is EGuideDownloader.CancelledException) {
                downloader.deleteEGuideContent(slug, null)
                onFinishDownload(slug, false)
            } else {
                e.printStackTrace()
                Sentry.capture(e)
                // A readable network message is used only when the direct cause is a VolleyError.
                // Otherwise the user sees the generic error text.
                val error = (e.cause as? VolleyError)?.parseNetworkError(this)
                notifyUser(error ?: getString(R.string.unknown_error))
                onFinishDownload(slug, false)
            }
        } catch (e: EGuideDownloader.CancelledException) {
            downloader.deleteEGuideContent(slug, null)
            onFinishDownload(slug, false)
        } finally {
            // Runs on every exit path, so the receiver is released and the ongoing notification is
            // removed.
            unregisterReceiver(cancelListener)
            stopForeground(true)
            notificationManager.cancel(1)
        }
    }

    private fun onFinishDownload(eGuideSlug: String, success: Boolean) {
        sendBroadcast(
            Intent(ACTION_DOWNLOAD_FINISHED)
                .putExtra(EXTRA_DOWNLOAD_FINISHED_SUCCESS, success)
                .putExtra(EXTRA_DOWNLOAD_FINISHED_SLUG, eGuideSlug)
        )
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means the cancel pending intent is reused, and its
     * slug extra is replaced by the newest one.
     */
    fun createCancelAction(eGuideSlug: String) = NotificationCompat.Action(
        0,
        getString(R.string.cancel),
        PendingIntent.getBroadcast(
            applicationContext, 0, createCancelIntent(eGuideSlug),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    )

    /**
     * Uses id 2, so the result notification outlives cancel(1) and replaces any earlier result.
     * Tapping it opens the optional intent and dismisses it.
     */
    fun notifyUser(message: CharSequence, intent: Intent? = null, @DrawableRes icon: Int = R.drawable.ic_notification) {
        val notification = NotificationCompat.Builder(this, MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER)
            .setSmallIcon(icon)
            .setContentTitle(getText(R.string.app_name))
            .setAutoCancel(true)
            .setContentText(message).apply {
                if (intent != null) {
                    setContentIntent(PendingIntent.getActivity(this@EGuideDownloaderService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                }
            }
            .build()
        NotificationManagerCompat.from(this).notify(2, notification)
    }

    companion object {
        val EXTRA_EGUIDE_SLUG = "eguide-slug"
        val EXTRA_SKIP_EXISTING_IMAGES = "skip-existing-images"
        val ACTION_CANCEL = "com.zalvalor.eguide.eguide.EGuideDownloaderService.cancel"
        val ACTION_DOWNLOAD_FINISHED = "download-finish"
        val EXTRA_DOWNLOAD_FINISHED_SLUG = "eguide-slug"
        val EXTRA_DOWNLOAD_FINISHED_SUCCESS = "success"

        fun createIntent(context: Context, eGuideSlug: String, skipExistingImages: Boolean = false) =
            Intent(context, EGuideDownloaderService::class.java)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                .putExtra(EXTRA_SKIP_EXISTING_IMAGES, skipExistingImages)

        /**
         * An implicit broadcast matched only by action; each listener compares the slug itself.
         */
        fun createCancelIntent(eGuideSlug: String) = Intent(ACTION_CANCEL)
            .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)

        fun cancelDownload(context: Context, eGuideSlug: String) {
            context.sendBroadcast(createCancelIntent(eGuideSlug))
        }
    }

    class CancelListener(
        val downloader: EGuideDownloader,
        val eGuideSlug: String
    ) : BroadcastReceiver() {
        /**
         * Cancels only when both the action and the slug match, so a cancel meant for another slug
         * is ignored.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == ACTION_CANCEL && intent.getStringExtra(EXTRA_EGUIDE_SLUG) == eGuideSlug) {
                downloader.cancel()
            }
        }
    }
}
