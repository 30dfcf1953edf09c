/*
 * Backs Volley's ImageCache with an LruCache keyed by URL whose limit is counted in bytes, since
 * sizeOf reports each bitmap's allocationByteCount.
 */
package com.zalvalor.eguide.utils

import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.toolbox.ImageLoader
import kotlin.math.min

class LruImageCache : ImageLoader.ImageCache {

    /**
     * The default percentage of application memory to use for image cache.
     */
    public val MAX_MEMORY_CONSUMPTION = 0.3f

    /**
     * Must stay declared after MAX_MEMORY_CONSUMPTION, because getRecommendedCacheSize runs during
     * construction; declared earlier, the factor would still be 0 and LruCache rejects a size of
     * 0.
     */
    internal val cache = object : LruCache<String, Bitmap>(getRecommendedCacheSize()) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.allocationByteCount
        }
    }

    override fun getBitmap(url: String): Bitmap? {
        return cache.get(url)
    }

    override fun putBitmap(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }

    fun getRecommendedCacheSize(): Int {
        // A 256 MiB heap limit gives 268435456 × 0.3, about 80.5 MB of cache.
        val maxMemory = min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE.toLong()).toInt()
        if (maxMemory <= 0) {
            throw OutOfMemoryError("Max memory is less than 0: $maxMemory")
        }

        return (MAX_MEMORY_CONSUMPTION * maxMemory).toInt()
    }
}
