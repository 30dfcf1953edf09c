/*
 * Loads eGuide content together with its metadata, either from files on the device or over the
 * network through a Volley queue, and hands the pair to waiting callbacks. loadEGuideAsync checks
 * a small in-memory cache first. On a miss it records the caller in a per-slug listener list, and
 * only the first caller for a slug starts a load. A network load fetches the version metadata and
 * then the content from the URL that metadata gives; drafts skip the metadata request. Every
 * successful path caches the pair, then notifies and clears that slug's listeners; a network error
 * goes to their error listeners instead.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.util.ArrayMap
import android.util.LruCache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.AnalyticsManager
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.requests.EGuideContentRequest
import com.zalvalor.eguide.api.requests.EGuideCurrentVersionRequest
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.readObject
import io.sentry.Sentry
import java.io.FileNotFoundException
import timber.log.Timber

class EGuideLoader(val context: Context,
                   val accountManager: AccountManager,
                   val analytics: AnalyticsManager,
                   val eGuideManager: EGuideManager) {

    private val requestQueue: RequestQueue = VolleySingleton(context).requestQueue
    /**
     * Holds at most two slugs; putting a third evicts the least recently used one.
     */
    internal val eGuideCache = LruCache<String, Pair<EGuideContent, EGuideMeta>>(2)
    /**
     * A key being present means a load for that slug is in flight; the key is removed once the
     * load finishes or fails.
     */
    private val eGuideListeners = ArrayMap<String, MutableCollection<Pair<(EGuideContent, EGuideMeta) -> Unit, Response.ErrorListener?>>>(1)

    fun loadEGuideMetaAsync(eGuideSlug: String,
                            listener: Response.ErrorListener?,
                            eGuideMetaListener: (EGuideMeta) -> Unit) =
            sendRequest(EGuideCurrentVersionRequest(eGuideSlug, listener,
                    {
                        Timber.d("Downloaded eGuide meta: $it")
                        eGuideMetaListener(it)
                    }, accountManager))

    fun loadSavedEGuideAsync(slug: String) {
        Timber.d("Loading saved eGuide $slug")
        // If the local read throws, the same slug is downloaded instead; its listeners stay
        // registered and are answered when the download ends.
        doAsync({ loadSavedEGuide(slug) }, {
            Sentry.capture(it)
            it.printStackTrace()
            Timber.e("Failed to load eGuide from local storage. Fallback to downloading over network.")
            downloadEGuide(slug, false)
        }, {(eGuideContent, eGuideMeta) ->
            eGuideCache.put(slug, eGuideContent to eGuideMeta)
            eGuideContent.trackingId?.let { analytics.addEGuideTrackingId(slug, it) }
            // Listeners are looked up by the slug inside the loaded content, so that slug must
            // equal the requested one for anyone to be notified.
            onEGuideLoaded(eGuideContent to eGuideMeta)
        })
    }

    fun loadEGuideAsync(eGuideSlug: String,
                             listener: Response.ErrorListener?,
                             onLoadListener: (EGuideContent, EGuideMeta) -> Unit) {
        val cached = eGuideCache.get(eGuideSlug)

        if (cached == null) {
            val isDraft = eGuideManager.isDraftEGuide(eGuideSlug)

            if (eGuideListeners.containsKey(eGuideSlug)) {
                Timber.d("eGuide $eGuideSlug already loading. Adding listener to the queue")
                eGuideListeners[eGuideSlug]!!.add(onLoadListener to listener)
            } else {
                Timber.d("eGuide $eGuideSlug will be loaded")
                eGuideListeners[eGuideSlug] = mutableListOf(onLoadListener to listener)
                // Drafts are always downloaded, even when a saved file exists.
                if (!isDraft && isEGuideDownloaded(eGuideSlug)) {
                    loadSavedEGuideAsync(eGuideSlug)
                } else {
                    downloadEGuide(eGuideSlug, isDraft)
                }
            }
        } else {
            // A cache hit answers synchronously, and the error listener is not used.
            onLoadListener(cached.first, cached.second)
        }
    }

    private fun onEGuideLoaded(content: Pair<EGuideContent, EGuideMeta>) {
        val slug = content.first.slug
        Timber.d("eGuide finished loading: $content. Notifying ${eGuideListeners[slug]?.size} listeners.")
        eGuideListeners[slug]?.forEach { it.first(content.first, content.second) }
        // Removing the entry after notifying lets the next miss start a fresh load rather than
        // queue behind a finished one.
        eGuideListeners.remove(slug)
    }

    private fun onEGuideError(eGuideSlug: String, error: VolleyError) {
        Timber.d("eGuide loading error: $error. Notifying ${eGuideListeners[eGuideSlug]?.size} listeners.")
        eGuideListeners[eGuideSlug]?.forEach { it.second?.onErrorResponse(error) }
        eGuideListeners.remove(eGuideSlug)
    }

    private fun downloadEGuide(eGuideSlug: String, draft: Boolean) {
        // This one error listener serves both the metadata request and the content request, so a
        // failure at either step reaches every queued listener.
        val listener = Response.ErrorListener { onEGuideError(eGuideSlug, it) }
        val downloadContent: (EGuideMeta) -> Unit = { eGuideMeta ->
            Timber.d("Downloading eGuide: $eGuideSlug")
            val request = EGuideContentRequest(eGuideMeta.url, listener,
                    {
                        Timber.d("Downloaded eGuide content: $it")
                        eGuideCache.put(eGuideSlug, it to eGuideMeta)
                        it.trackingId?.let { tracking -> analytics.addEGuideTrackingId(eGuideSlug, tracking) }
                        onEGuideLoaded(it to eGuideMeta)
                    }, accountManager)
            sendRequest(request)
        }

        if (draft) {
            // The metadata is built locally from the slug-formatted draft URL, so no version
            // request is sent.
            downloadContent(EGuideMeta(String.format(ApiConstants.EGUIDE_DRAFT_VERSION_URL, eGuideSlug), Int.MAX_VALUE, 9, ""))
        } else {
            loadEGuideMetaAsync(eGuideSlug, listener, downloadContent)
        }
    }

    fun sendRequest(request: Request<*>) {
        // Tagging with this loader lets cancel() drop all of its pending requests at once.
        request.tag = this
        requestQueue.add(request)
    }

    fun cancel() {
        requestQueue.cancelAll(this)
        // The cancelled loads never answer: their listeners go, so the next call starts a new load.
        eGuideListeners.clear()
    }

    /**
     * Only the content file is checked; a missing metadata file surfaces later as a read error.
     */
    fun isEGuideDownloaded(eGuideSlug: String) = getEGuideContentFile(context, eGuideSlug).exists()

    fun loadSavedEGuide(eGuideSlug: String): Pair<EGuideContent, EGuideMeta> {
        // Callers must ensure the content exists; loadSavedEGuideAsync reaches this only after
        // isEGuideDownloaded returned true.
        if (!isEGuideDownloaded(eGuideSlug)) throw IllegalStateException("eGuide $eGuideSlug is not downloaded")
        return getEGuideContentFile(context, eGuideSlug).readObject(EGuideContent::class) to
                getEGuideMetaFile(context, eGuideSlug).readObject(EGuideMeta::class)
    }

    /**
     * Checks if a newer version of eguide content is available.
     * If that's the case, invokes updateListener
     */
    fun checkContentUpdate(eGuideSlug: String, updateListener: (EGuideMeta) -> Unit) {
        doAsync({ getEGuideMetaFile(context, eGuideSlug).readObject(EGuideMeta::class).versionNumber }, {
            // A missing metadata file means the eGuide was never saved, so no update check runs
            // and nothing is reported.
            if (it !is FileNotFoundException) {
                Sentry.capture(it)
                it.printStackTrace()
            }
        }, { localVersion -> loadEGuideMetaAsync(eGuideSlug, Response.ErrorListener { }, {
            // For example, local version 3 and remote 4 calls updateListener; 4 and 4 does
            // nothing.
            if (localVersion < it.versionNumber) {
                updateListener(it)
            }
        }) })
    }

    fun removeFromCache(eGuideSlug: String): Pair<EGuideContent, EGuideMeta>? {
        // Returns the removed pair, or null if the slug was not cached.
        return eGuideCache.remove(eGuideSlug)
    }
}
