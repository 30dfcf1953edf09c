/*
 * Downloads an eGuide's metadata, content JSON and images into local storage and records every
 * saved file in DownloadedContentDao. downloadEGuide blocks its calling thread: it fetches
 * meta.json, uses the URL inside it to fetch content.json, then queues one Volley request per
 * image and waits on each future in turn. A shared volatile flag set by cancel is checked before
 * each request and inside response parsing, where it throws CancelledException.
 * deleteEGuideContent reverses the work on a background task, using the dao records to find which
 * files to remove.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.os.AsyncTask

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.RequestFuture
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.db.entities.DownloadedContent
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.login.EGuideUserData
import com.zalvalor.eguide.utils.format
import com.zalvalor.eguide.utils.toMegaBytes

import java.io.File
import kotlin.reflect.KClass

import timber.log.Timber

/**
 * This class downloads EGuide content to internal storage.
 */
class EGuideDownloader(val context: Context, val accountManager: AccountManager, val requestQueue: RequestQueue, val dao: DownloadedContentDao) {

    /**
     * Written by cancel from another thread and read on the download and Volley threads, so it is
     * volatile to keep every reader up to date.
     */
    @Volatile
    private var cancelled = false

    /**
     * Downloads an EGuide
     * @param eGuideSlug EGuide slug
     * @param skipExistingImages If true, will not download images that have already been downloaded.
     * @param progressListener A callback during the download operation.
     * @return An [EGuideContent] object which contains the deserialized content.
     */
    fun downloadEGuide(eGuideSlug: String, skipExistingImages: Boolean, progressListener: (eGuide: BaseEGuide, totalImagesDownloaded: Int, totalImagesRemaining: Int) -> Unit): EGuideContent {
        // Cleared at the start so an earlier cancel does not stop a new download.
        cancelled = false

        val eGuideDir = getEGuideDir(context, eGuideSlug)
        eGuideDir.mkdirs()

        // start the meta download
        val metaUrl = ApiConstants.EGUIDE_CURRENT_VERSION_URL.format(eGuideSlug)
        // The metadata must arrive first, because its url field points to the content file fetched
        // next.
        val (meta, metaSize) = download(eGuideSlug, metaUrl, EGuideMeta::class, File(eGuideDir, "meta.json"))

        // start the eguide content meta
        val (eGuideContent, contentSize) = download(eGuideSlug, meta.url, EGuideContent::class, File(eGuideDir, "content.json"))

        // start the images downloads
        var totalBytesDownloaded = (metaSize + contentSize)

        val eGuideImagesDir = getImagesDir(context)

        // Bundles the settings that are fixed for this call, so each image path can be passed to a
        // single call that returns a future, or null when nothing is queued.
        class ImageUrlDownloader(val eGuideImagesDir: File, val skipExistingImages: Boolean, val eGuideSlug: String) {

            operator fun invoke(relativePath: String): RequestFuture<Int>? {
                checkCancelled()

                val url = relativePath.prependBaseUrl()
                // save to file
                val saveLocation = File(eGuideImagesDir, relativePath)

                // A relative path such as "../x.png" resolves outside the images folder and is
                // dropped, so no file is written there.
                if (!isInsideImagesDir(saveLocation)) {
                    Timber.w(relativePath + " is outside the images directory, skipping")
                    return null
                }

                // When skipExistingImages is false, an existing file is downloaded again and
                // replaced.
                if (saveLocation.exists()) {
                    Timber.d(relativePath + " already downloaded")
                    if (skipExistingImages) {
                        return null
                    }
                }

                return downloadImage(eGuideSlug, url, saveLocation)
            }

            private fun isInsideImagesDir(file: File): Boolean {
                val basePath = eGuideImagesDir.canonicalPath
                val targetPath = file.canonicalPath
                // The trailing separator stops a sibling folder from matching. With base
                // "/d/images", the file "/d/images2/a.png" fails the check, while
                // "/d/images/a.png" passes.
                val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
                return targetPath.startsWith(prefix)
            }

        }

        val downloadUrl = ImageUrlDownloader(eGuideImagesDir, skipExistingImages, eGuideSlug)

        val downloadPromises: MutableList<RequestFuture<Int>> = ArrayList(50)

        // action bar logo and home banner
        eGuideContent.actionBarLogo?.run {
            val fut = downloadUrl(this)
            if (fut != null) {
                downloadPromises.add(fut)
            }
        }
        eGuideContent.homeBannerImage?.run {
            val fut = downloadUrl(this)
            if (fut != null) {
                downloadPromises.add(fut)
            }
        }

        // A fixed user data value is built here rather than read from accountManager, and it
        // decides which sections getAllSections returns for image fetching.
        val userData = EGuideUserData(false, setOf(), 0, true)

        // icons and images
        for (section in eGuideContent.getAllSections(userData)) {
            // The first run yields the future or null, and the second run adds it only when it is
            // not null.
            section.getIconUrl()?.run {
                downloadUrl(this)
            }?.run {
                downloadPromises += this
            }
            for (image in section.images) {
                downloadUrl(image.image)?.run {
                    downloadPromises += this
                }
            }
        }

        // initial report
        progressListener(eGuideContent, 0, downloadPromises.size)

        // wait on all promises
        downloadPromises.forEachIndexed { index, requestFuture ->
            progressListener(eGuideContent, index, downloadPromises.size)
            // get blocks until that image is saved, so this method must not run on the main
            // thread. The listener receives the loop index, so the last report shows size minus
            // one images done.
            totalBytesDownloaded += requestFuture.get()
        }

        Timber.d("Downloaded ${totalBytesDownloaded.toMegaBytes().format()}mb for eGuide $eGuideContent")

        return eGuideContent
    }

    /**
     * Download an HTTP request using [Volley].
     *
     * @param url The URL to download.
     * @param saveLocaction A [File] to save to.
     * @param cls The Kotlin class that's expected to be deserialized from JSON.
     * @return A pair containing the deserialized object and the size of the download. The size is needed because transfer encoding may
     * apply. This means the size needed to save object may differ from the size downloaded.
     */
    private fun <T : Any> download(eGuideSlug: String, url: String, cls: KClass<T>, saveLocaction: File): Pair<T, Int> {
        // Cancellation is checked before the request is queued and again while the response is
        // parsed.
        checkCancelled()

        val future = RequestFuture.newFuture<T>()
        var size = 0
        // The future is passed as the error listener and completed on success, so future.get
        // either returns the parsed object or throws.
        val req = object : GsonRequest<T>(Request.Method.GET, url, future, { future.onResponse(it) }, cls, accountManager) {

            override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
                checkCancelled()

                // The decoded body is copied to the file before the base class parses it, and size
                // counts the bytes written.
                response?.run {
                    unzipData(response).use { input ->
                        size += saveLocaction.outputStream().use { input.copyTo(it) }.toInt()
                    }
                }
                return super.parseNetworkResponse(response)
            }
        }
        // prevent volley from caching responses
        req.headers["cache-Control"] = "no-cache"
        requestQueue.add(req.setShouldCache(false))

        // Blocks until Volley delivers the result. The dao row is added only after a successful
        // download.
        val result = future.get()
        dao.addContent(DownloadedContent(eGuideSlug, saveLocaction, url, size))

        return Pair(result, size)
    }

    /**
     * Returns at once with a future that completes with the number of bytes written once Volley
     * has saved the image.
     */
    private fun downloadImage(eGuideSlug: String, url: String, saveLocation: File): RequestFuture<Int> {
        val future = RequestFuture.newFuture<Int>()

        val req = object : Request<Int>(Request.Method.GET, url, future) {
            override fun deliverResponse(response: Int) {
                future.onResponse(response)
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<Int> {
                checkCancelled()

                // Creates any missing parent folders for nested relative paths, then replaces the
                // old file with the response body.
                saveLocation.parentFile.mkdirs()
                saveLocation.delete()
                saveLocation.writeBytes(response.data)

                // Each image gets its own dao record with its byte count, which is what
                // deleteEGuideContent later uses to find and size the files.
                dao.addContent(DownloadedContent(eGuideSlug, saveLocation, url, response.data.size))
                // The byte count becomes the future's value, which downloadEGuide adds to its
                // running total.
                return Response.success(response.data.size, null)
            }
        }

        requestQueue.add(req)

        return future
    }

    class CancelledException : Exception("Download cancelled")

    /**
     * Throws instead of returning a flag, so a cancel ends the work at the point where it is
     * checked.
     */
    internal fun checkCancelled() {
        if (cancelled) {
            Timber.d("Download cancelled.")
            throw CancelledException()
        }
    }

    /**
     * Allows the download operation to be cancelled.
     */
    fun cancel() {
        Timber.d("Cancelling download operation...")
        cancelled = true
    }

    /**
     * Deletion runs in doInBackground off the main thread, and onPostExecute then runs the
     * listener on the main thread.
     */
    fun deleteEGuideContent(eGuideSlug: String, onDeletedListener: (() -> Unit)?) {
        object : AsyncTask<String, Void, Int>() {
            override fun doInBackground(vararg params: String): Int {
                var bytesDeleted = 0
                // Each record returned for the slug has its file deleted and its dao row removed,
                // and its stored size is added to the total.
                for (dl in dao.getEGuideUniqueContent(params[0])) {
                    Timber.d("Deleting " + dl)
                    File(dl.path).delete()
                    dao.removeContent(dl)
                    bytesDeleted += dl.size
                }

                return bytesDeleted
            }

            override fun onPostExecute(result: Int) {
                super.onPostExecute(result)
                Timber.d("Freed ${result.toMegaBytes().format()}mb by deleting eGuide $eGuideSlug")
                // If nothing was freed, because there were no records or they all had size zero,
                // the listener is not called.
                if (result > 0) {
                    onDeletedListener?.invoke()
                }
            }
        }.execute(eGuideSlug)
    }
}
