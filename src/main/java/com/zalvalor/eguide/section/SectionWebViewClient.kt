package com.zalvalor.eguide.section

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.MailTo
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog

import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.eguide.getDownloadedImageFile
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.createEmailIntent
import com.zalvalor.eguide.utils.openInBrowser
import com.zalvalor.eguide.utils.parseColor
import com.zalvalor.eguide.utils.parseUrl

open class SectionWebViewClient(val context: Context, val eGuide: BaseEGuide) :
    WebViewClient() {

    val PREFIX_NEW_TAB = "newtab:"
    val PREFIX_MAILTO = "mailto:"
    val PREFIX_SECTION = "section://"

    /**
     * Passes the eGuide's action bar colour with the URL; the colour is null when the string is
     * missing or cannot be parsed.
     */
    fun openInBrowser(url: String) {
        openInBrowser(context, url, eGuide.actionBarColorString?.parseColor())
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String
    ): Boolean {
        // Open URL with new tab
        url.let {
            if (it.startsWith(PREFIX_NEW_TAB, ignoreCase = true)) {
                openInBrowser(it.substring(PREFIX_NEW_TAB.length))

                // Open PDF file with external browser or app
            } else if (it.endsWith(".pdf", ignoreCase = true) || it.contains(".pdf?", ignoreCase = true)) {
                openInBrowser(it)

                // Open Mail Client
            } else if (it.startsWith(PREFIX_MAILTO, ignoreCase = true)) {
                val mailTo = MailTo.parse(it)
                val intent = createEmailIntent(mailTo.to, mailTo.subject, mailTo.body)
                // Without an email app the call throws, so a dialog naming the recipient is shown
                // instead.
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage(context.getString(R.string.email_handler_not_found, mailTo.to))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }

                // Open Section links
            } else if (it.startsWith(PREFIX_SECTION, ignoreCase = true)) {
                val uri = it.parseUrl()
                val sectionSlug = uri.host
                val intent = if (sectionSlug == null)
                    HomeActivity.createIntent(context, eGuide)
                else
                    SectionActivity.createIntent(context, eGuide.slug, sectionSlug)
                context.startActivity(intent)

                // Open in browser
            } else {
                openInBrowser(it)
            }
        }

        // Returning true for every URL stops the WebView from loading anything itself.
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url?.toString() ?: return super.shouldInterceptRequest(view, request)
        // If a downloaded copy of this URL exists, it is served with a MIME type taken from the
        // URL's extension, which may be null.
        val file = getDownloadedImageFile(context, url)
        return if (file.exists()) {
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            val mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            WebResourceResponse(mimeType, "utf-8", file.inputStream())
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }
}
