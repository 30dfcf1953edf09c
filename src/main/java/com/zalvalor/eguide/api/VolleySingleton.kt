/*
 * Holds one shared set of Volley objects: a request queue that combines a disk cache in the app's
 * cache directory with the offline-aware network, an image loader built on that queue and the
 * image cache, and the in-memory image cache itself. Each is built on first access. Constructing
 * the class records it as the shared instance, so later getInstance calls return it.
 */
package com.zalvalor.eguide.api

import android.annotation.SuppressLint
import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.DiskBasedCache
import com.zalvalor.eguide.utils.EGuideImageLoader
import com.zalvalor.eguide.utils.LruImageCache
import java.io.File

class VolleySingleton constructor(context: Context) {
    companion object {
        /**
         * HTTP status codes.
         */
        const val HTTP_200_OK = 200
        const val HTTP_400_REQUEST_ERROR = 400
        const val HTTP_401_UNAUTHORIZED = 401
        const val HTTP_404_NOT_FOUND = 404
        const val HTTP_500_SERVER_ERROR = 500

        /**
         * HTTP Header Constants.
         */
        const val HTTP_AUTHORIZATION = "Authorization"
        const val HTTP_CACHE_CONTROL = "cache-Control"
        const val HTTP_ACCEPT_ENCODING = "Accept-Encoding"
        const val ENCODING_GZIP = "gzip"
        const val CHARSET_UTF8 = "utf-8"
        /*
        * Shared instance; the RequestQueue, the ImageLoader and the image cache
        * are created lazily on first use.
        */
        @SuppressLint("StaticFieldLeak")
        var instance: VolleySingleton? = null
        fun getInstance(context: Context): VolleySingleton {
            // Passes the application context, so the stored object keeps the application context
            // rather than the caller's. Once an instance exists, the context argument is ignored.
            return instance ?: VolleySingleton(context.applicationContext)
        }
    }

    init {
        instance = this
    }

    val requestQueue: RequestQueue by lazy {
        // The queue is started as soon as it is built, so callers can add requests without
        // starting it themselves.
        RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")), OfflineAwareNetwork(context)).apply {
            start()
        }
    }
    val imageLoader: EGuideImageLoader by lazy {
        EGuideImageLoader(requestQueue, imageCache, context)
    }

    val imageCache: LruImageCache by lazy { LruImageCache() }
}
