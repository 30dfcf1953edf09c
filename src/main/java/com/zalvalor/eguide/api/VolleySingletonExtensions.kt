@file:JvmName("VolleySingletonKt")

package com.zalvalor.eguide.api

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.android.volley.Response
import com.zalvalor.eguide.utils.EGuideImageLoader

/**
 * Indices into TextView.compoundDrawables. These follow the order of left, top, right, bottom used
 * by compoundDrawables and setCompoundDrawables.
 */
const val DRAWABLE_LEFT = 0
const val DRAWABLE_TOP = 1
const val DRAWABLE_RIGHT = 2
const val DRAWABLE_BOTTOM = 3

/**
 * An extension to set an image from a URL.
 *
 * @param imageLoader
 *
 * The image loader to use to load the image.
 *
 * @param url
 *
 * The URL of the image.
 *
 * @param errorListener
 *
 * Allows the caller to handle any errors.
 *
 * @param maxWidth
 *
 * The maximum width or zero for no limit.
 *
 * @param maxHeight
 *
 * The maximum height or zero for no limit.
 *
 * @param scaleType
 *
 * The image scale type.
 *
 * @param tintColor
 *
 * The color to use to tint the image.
 *
 * @param onFinishedListener
 *
 * Called when the request has completed.
 */
public fun ImageView.setNetworkImage(
    imageLoader: EGuideImageLoader,
    url: String,
    errorListener: Response.ErrorListener?,
    maxWidth: Int = 0,
    maxHeight: Int = 0,
    scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER,
    tintColor: Int? = null,
    onFinishedListener: ((Drawable) -> Unit)? = null
) {
    // The tint is applied before the drawable is shown, so onFinishedListener receives the tinted
    // drawable.
    imageLoader.getDrawable(
        url,
        onLoadFinishedListener = { drawable ->
            tintColor?.let { drawable.setTint(it) }
            setImageDrawable(drawable)
            onFinishedListener?.invoke(drawable)
        },
        errorListener,
        maxWidth,
        maxHeight,
        scaleType
    )
}

/**
 * An extension to set a logo from a URL.
 *
 * @param imageLoader
 *
 * The image loader to use to load the image.
 *
 * @param url
 *
 * The URL of the image.
 *
 * @param errorListener
 *
 * Allows the caller to handle any errors.
 *
 * @param maxWidth
 *
 * The maximum width or zero for no limit.
 *
 * @param maxHeight
 *
 * The maximum height or zero for no limit.
 *
 * @param scaleType
 *
 * The image scale type.
 */
public fun ActionBar.setNetworkLogo(
    imageLoader: EGuideImageLoader,
    url: String,
    errorListener: Response.ErrorListener?,
    maxWidth: Int = 0,
    maxHeight: Int = 0,
    scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
) {
    imageLoader.getDrawable(
        url,
        onLoadFinishedListener = { logo ->
            setLogo(logo)

            /*
             * Show the logo and hide the title.
             */
            setDisplayShowHomeEnabled(true)
            displayOptions = (displayOptions or ActionBar.DISPLAY_USE_LOGO) and ActionBar.DISPLAY_SHOW_TITLE.inv()
        },
        errorListener,
        maxWidth,
        maxHeight,
        scaleType
    )
}

/**
 * location must be one of the DRAWABLE_* indices. Any value outside 0..3 throws inside the load
 * callback.
 */
public fun TextView.setNetworkCompoundDrawable(
    imageLoader: EGuideImageLoader,
    url: String,
    location: Int = DRAWABLE_TOP,
    maxWidth: Int = 0,
    maxHeight: Int = 0,
    tintColor: Int? = null,
    errorListener: Response.ErrorListener? = null,
) {
    imageLoader.getDrawable(
        url,
        onLoadFinishedListener = { logo ->
            compoundDrawables.let {
                tintColor?.let { logo.setTint(it) }
                // Only the chosen slot is replaced. The drawables already set on the other three
                // sides are passed back unchanged.
                it[location] = logo
                // Each drawable is sized from its intrinsic bounds, so the loaded image needs no
                // setBounds call.
                setCompoundDrawablesWithIntrinsicBounds(it[DRAWABLE_LEFT], it[DRAWABLE_TOP], it[DRAWABLE_RIGHT], it[DRAWABLE_BOTTOM])
            }
        },
        errorListener = errorListener ?: Response.ErrorListener { error -> error.printStackTrace() },
        maxWidth,
        maxHeight,
        ImageView.ScaleType.FIT_CENTER
    )
}
