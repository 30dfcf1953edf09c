/*
 * Extends Volley's ImageRequest so that section images are reworked while the response is parsed
 * on the network thread. The base class decodes the bitmap first. Only a successful, final
 * response whose URL starts with ApiConstants.SECTION_IMAGES is passed to processSectionIcon; a
 * changed bitmap is wrapped in a new success with the same cache entry, and every other response
 * is returned unchanged.
 */
package com.zalvalor.eguide.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.zalvalor.eguide.api.ApiConstants
import timber.log.Timber

class ProcessingImageRequest : ImageRequest {
    constructor(url: String, listener: Response.Listener<Bitmap>, maxWidth: Int = 0, maxHeight: Int = 0, scaleType: ImageView.ScaleType? = null, decodeConfig: Bitmap.Config? = null, errorListener: Response.ErrorListener) : super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener)

    override fun parseNetworkResponse(response: NetworkResponse?): Response<Bitmap> {
        return super.parseNetworkResponse(response).let { response ->
            if (response.isSuccess && !response.intermediate) {
                if (url.startsWith(ApiConstants.SECTION_IMAGES)) {
                    val bitmap = processSectionIcon(response.result!!)
                    // Compared by reference: processSectionIcon returns its input when it changes
                    // nothing, and then no new Response is built.
                    if (bitmap != response.result) Response.success(bitmap, response.cacheEntry) else response
                } else {
                    response
                }
            } else {
                response
            }
        }
    }

    private fun processSectionIcon(inBitmap: Bitmap) : Bitmap {
        val firstPixel = inBitmap.getPixel(0, 0)
        // A 64×128 image whose first pixel has any opacity is processed into a 64×64 one; a square
        // or wide image is never processed.
        if (Color.alpha(firstPixel) > 0 && inBitmap.height > inBitmap.width) { //Looks like this image might have the opacity inverted
            Timber.d("Processing image")
            // Keeps only the top width×width square, in a new bitmap that can be written.
            val bitmap = Bitmap.createBitmap(inBitmap.width, inBitmap.width, Bitmap.Config.ARGB_8888)
            for (x in 0 until bitmap.width) {
                for (y in 0 until bitmap.height) {
                    // Flips alpha and forces RGB to white: opaque black 0xFF000000 becomes
                    // transparent 0x00FFFFFF, and transparent 0x00000000 becomes opaque white
                    // 0xFFFFFFFF.
                    bitmap.setPixel(x, y, inBitmap.getPixel(x, y) xor 0xff000000.toInt() or 0x00ffffff)
                }
            }

            return bitmap
        } else {
            return inBitmap
        }
    }
}
