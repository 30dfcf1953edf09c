/*
 * Turns clicks inside a WebView page into native screens: image clicks open ImageActivity and
 * table clicks open TableActivity, each started from the given context with a transition. The
 * methods marked @JavascriptInterface are the ones page script can call once an instance is
 * attached to the WebView.
 */
package com.zalvalor.eguide.section

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvalor.eguide.R
import com.zalvalor.eguide.TableActivity
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.asBitmap
import com.zalvalor.eguide.utils.decodeBase64
import com.zalvalor.eguide.utils.format
import com.zalvalor.eguide.utils.isBase64
import com.zalvalor.eguide.utils.toKiloBytes
import java.io.ByteArrayOutputStream
import timber.log.Timber

open class JavaScriptListener(
    val context: Context,
    val eGuideSlug: String,
    val webView: WebView,
    val section: Section? = null,
) {

    /**
     * Page script calls this on a WebView background thread, not on the UI thread.
     */
    @JavascriptInterface
    fun onImageClicked(src: String) {
        val anim: Intent
        // Inline base64 images are decoded and re-encoded as JPEG at quality 80, so the intent
        // carries smaller bytes than the original image.
        if (src.isBase64()) {
            addSimpleBreadcrumb("Base64 image clicked. Image will be compressed to send it to Image Activity")
            val bytes = src.decodeBase64()
            val originalImage = bytes.asBitmap()
            val outputStream = ByteArrayOutputStream()
            originalImage.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            val compressedImageBytes = outputStream.toByteArray()
            Timber.d("Compressed base64 image to ${compressedImageBytes.size.toKiloBytes().format()} bytes to pass it into ImageActivity")
            anim = ImageActivity.createIntent(context, compressedImageBytes)
        } else {
            addSimpleBreadcrumb("image clicked", mapOf("src" to src))
            anim = ImageActivity.createIntent(context, src)
        }

        val bounds = Rect()
        webView.getGlobalVisibleRect(bounds)
        // The scale-up starts at the WebView's top-left corner (0, 0) and spans its visible size,
        // so the image screen grows out of the web content.
        val options = ActivityOptions.makeScaleUpAnimation(webView, 0, 0, bounds.width(), bounds.height())
        context.startActivity(anim, options.toBundle())
    }

    @JavascriptInterface
    fun onTableClicked(tableHtml: String, tableName: String?) {
        // section defaults to null when the listener is built without one, and it is passed on
        // unchanged.
        val intent = TableActivity.createIntent(context, eGuideSlug, tableHtml, tableName, section)
        val options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left)
        context.startActivity(intent, options.toBundle())
    }

    val JS_OBJECT_NAME = "app"
}
