/*
 * Loads remote images through Volley and hands them back as Drawables. getDrawable wraps
 * ImageLoader.get with a listener that turns each loaded Bitmap into a BitmapDrawable built with
 * the stored context's resources. makeImageRequest replaces Volley's default request with
 * ProcessingImageRequest, so each network fetch can post-process section images before the result
 * reaches the cache. Results return through the base class's onGetImageSuccess and
 * onGetImageError, keyed by cacheKey.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader

class EGuideImageLoader : ImageLoader {
    val context: Context

    constructor(queue: RequestQueue, imageCache: ImageCache, context: Context) : super(queue, imageCache) {
        this.context = context
    }

    /**
     * A maxWidth or maxHeight of 0 leaves that dimension unscaled; sizes and scaleType go to get
     * unchanged.
     */
    fun getDrawable(
        url: String,
        onLoadFinishedListener: ((Drawable) -> Unit),
        errorListener: Response.ErrorListener?,
        maxWidth: Int = 0,
        maxHeight: Int = 0,
        scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE
    ) {
        get(url, object : ImageLoader.ImageListener {
            override fun onErrorResponse(error: VolleyError) {
                errorListener?.onErrorResponse(error)
            }

            // Volley may call this with a null bitmap, for example straight away on a cache miss.
            // Null bitmaps are skipped, so onLoadFinishedListener only ever receives a loaded image.
            override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
                response?.bitmap?.let { bitmap ->
                    onLoadFinishedListener(BitmapDrawable(context.resources, bitmap))
                }
            }

        }, maxWidth, maxHeight, scaleType)
    }

    override fun makeImageRequest(
        requestUrl: String,
        maxWidth: Int,
        maxHeight: Int,
        scaleType: ImageView.ScaleType?,
        cacheKey: String?
    ): Request<Bitmap> {
        // Decodes as RGB_565, two bytes per pixel, so a 100×100 image takes 20,000 bytes instead
        // of 40,000 in ARGB_8888.
        return ProcessingImageRequest(requestUrl,
            Response.Listener<Bitmap> { response -> onGetImageSuccess(cacheKey, response) },
            maxWidth,
            maxHeight,
            scaleType,
            Bitmap.Config.RGB_565,
            Response.ErrorListener { error -> onGetImageError(cacheKey, error) }
        )
    }
}
