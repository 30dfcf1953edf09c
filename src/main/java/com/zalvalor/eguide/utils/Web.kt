/*
 * Builds the HTML pages that eGuide sections and tables show in a WebView, configures that
 * WebView, and handles the links, emails and network errors that come out of it. A section page is
 * a head with viewport, stylesheets and an optional accent style block from buildAccentColorStyle,
 * then the content, then the HTML_JS scripts. Pages load against ApiConstants.BASE_URL, so
 * relative links in the content resolve there. setUp installs the client and the JavaScript
 * bridge, and a bridge is only injected on the next page load, so setUp must run before
 * loadSectionContent or loadTableContent.
 */
package com.zalvalor.eguide.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.Spanned
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.section.JavaScriptListener
import com.zalvalor.eguide.section.SectionWebViewClient
import timber.log.Timber
import java.net.HttpURLConnection

/**
 * Prefix for bundled asset files; every injected script and stylesheet is this prefix plus a
 * relative path.
 */
const val ASSETS_ROOT = "file:///android_asset/"

// Scripts appended after the section content
const val HTML_JS = """
<script src="https://cdn.ravenjs.com/3.16.1/raven.min.js" crossorigin="anonymous"></script>
<script type='text/javascript'>
    var appVersion = "5.15.2";
</script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}core.js"></script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}lib/jquery.min.js"></script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}lib/jquery-ui.min.js"></script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}section.js"></script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}legacy_accordions.js"></script>
"""

/**
 * Removes whole style and script blocks with their bodies, lazily, across lines and in any case,
 * or else any single opening, closing or declaration tag such as </div> or <!DOCTYPE html>.
 */
val htmlTagPattern = Regex("(<style.*?</style>)|(<script.*?</script>)|(<[/!]?\\w+[^<>]*?>)",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

val htmlCommentsPattern = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)

/**
 * Collapses any run of whitespace, newlines included, into one space.
 */
val whitespacePattern = Regex("\\s+")

const val MIME_TYPE_EMAIL = "message/rfc822"

/**
 * The accent classes use the color as hex. The translucent class uses its r, g and b components at
 * alpha 0.5. Active jQuery UI states get a border in the same color with its luminance shifted by
 * -0.1.
 */
fun buildAccentColorStyle(color: Int): String {
    val (r, g, b) = color.toColorRGB()
    val hex = color.toColorString(false)
    return """<style>
.txt-accent { color: $hex; }
.bg-accent { background-color: $hex; }
.bg-accent-translucent { background-color: rgba($r, $g, $b, 0.5); }
.app-wrapper:active { box-shadow: 0 0 2px 2px $hex; }
.ui-state-active {
    background: $hex;
    border: ${color.changeColorLuminance(-0.1f).toColorString(false)};
}
</style>"""
}


/**
 * A null accentColor inserts an empty string, so the page keeps only the stylesheet colors.
 */
fun WebView.loadSectionContent(content: String, accentColor: Int? = null) {
    val html = """<head>
    <meta name='viewport' content='width=device-width,initial-scale=1.0' />
    <link href="${ASSETS_ROOT}lib/jquery-ui.min.css" type="text/css" rel="stylesheet"/>
    <link href="${ASSETS_ROOT}section.css" type="text/css" rel="stylesheet"/>
    ${accentColor?.let { buildAccentColorStyle(it) } ?: ""}
    </head>$content$HTML_JS"""
    this.loadDataWithBaseURL(ApiConstants.BASE_URL, html, "text/html", "utf-8", null)
}

/**
 * Table pages get only a viewport meta tag, with no stylesheets, scripts or initial scale.
 */
fun WebView.loadTableContent(tableHtml: String) {
    val html = """<head>
    <meta name='viewport' content='width=device-width' />
    </head>$tableHtml"""
    this.loadDataWithBaseURL(ApiConstants.BASE_URL, html, "text/html", "utf-8", null)
}

/**
 * Removes tags first, then comments, then whitespace: "<p>Hi</p>\n<b>there</b>" becomes
 * "Hi\nthere", then "Hi there".
 */
fun String.stripHtml(): String {
    val tagsRemoved = htmlTagPattern.replace(this, "")
    val commentsRemoved = htmlCommentsPattern.replace(tagsRemoved, "")
    return whitespacePattern.replace(commentsRemoved, " ")
}

@SuppressLint("SetJavaScriptEnabled")
fun WebView.setUp(eGuide: BaseEGuide, section: Section? = null, zoomOut: Boolean = false, finishLoadingListener: () -> Unit) {
    settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        val sp = context.getSharedPreferences()
        // Uses the saved "font-size-int" preference, or else the default_font_size string
        // resource; toInt throws if that resource is not an integer.
        defaultFontSize = sp.getInt("font-size-int", context.resources.getString(R.string.default_font_size).toInt())
        // Renders the page at its full width zoomed out, with pinch zoom and no on-screen zoom
        // buttons.
        if (zoomOut) {
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
        }
    }
    // Calls super so SectionWebViewClient still handles the page, then tells the caller that
    // loading has finished.
    webViewClient = object : SectionWebViewClient(context, eGuide) {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            finishLoadingListener.invoke()
        }
    }
    // Exposes the listener to page scripts under its JS_OBJECT_NAME.
    val javascriptListener = JavaScriptListener(context, eGuide.slug, this, section)
    addJavascriptInterface(javascriptListener, javascriptListener.JS_OBJECT_NAME)
}

/**
 * Tries three ways in turn. An in-app deep link is used when one exists and "intercept-deep-links"
 * is on (the default is true). Otherwise the link opens in a Custom Tab tinted with color or
 * colorPrimary. If either throws, a plain ACTION_VIEW intent is used instead, and its own
 * exceptions reach the caller.
 */
fun openInBrowser(context: Context, url: String, color: Int? = null) {
    addSimpleBreadcrumb("Opening link $url")
    val newUri: Uri = url.parseUrl()
    try {
        val deepLink = newUri.asDeepLink(context)
        if (deepLink != null && context.applicationContext.getSharedPreferences().getBoolean("intercept-deep-links", true)) {
            context.startActivity(deepLink.createIntent(context))
            Timber.d("Link opened internally")
        } else {
            val customTabsIntent = CustomTabsIntent.Builder().apply {
                setToolbarColor(color ?: ContextCompat.getColor(context, R.color.colorPrimary))
                setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.colorAccent))
            }.build()
            customTabsIntent.launchUrl(context, newUri)
            Timber.d("Link handled by chrome")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        val intent = Intent(Intent.ACTION_VIEW, newUri).apply {
            // NEW_TASK lets the intent start from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Timber.d("Link handled by Intent")
    }
}

/**
 * Checks the HTTP status first (500, 401, 400, 404). With no response or another code, it maps by
 * error type. For example, a 403 AuthFailureError gives unauthorized, and a 503 with no message
 * gives unknown_error.
 */
fun VolleyError.parseNetworkError(context: Context): String {
    val errorToDisplay: String
    when (networkResponse?.statusCode) {
        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
            errorToDisplay = context.getString(R.string.server_error)
        }
        HttpURLConnection.HTTP_UNAUTHORIZED -> {
            errorToDisplay = context.getString(R.string.unauthorized)
        }
        HttpURLConnection.HTTP_BAD_REQUEST -> {
            errorToDisplay = context.getString(R.string.request_error)
        }
        HttpURLConnection.HTTP_NOT_FOUND -> {
            errorToDisplay = context.getString(R.string.not_found)
        }
        else -> {
            errorToDisplay = when(this) {
                is AuthFailureError -> context.getString(R.string.unauthorized)
                is NoConnectionError -> context.getString(R.string.error_no_internet_connection)
                else -> this.localizedMessage ?: context.getString(R.string.unknown_error)
            }
        }
    }
    return errorToDisplay
}

/**
 * Spaces in `to` become commas, so two addresses split by a space become one comma-separated array
 * entry. A null subject or body is stored as a null extra.
 */
fun createEmailIntent(to: String, subject: String?, body: String?): Intent {
    return Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to.replace(" ", ",")))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
            .setType(MIME_TYPE_EMAIL)
}


/**
 * Uses the deprecated three-argument fromHtml; null getter and handler leave images and unknown
 * tags to its defaults.
 */
@Suppress("DEPRECATION")
fun String.parseHtml(imageGetter: Html.ImageGetter? = null, tagHandler: Html.TagHandler? = null): Spanned {
    return Html.fromHtml(this, imageGetter, tagHandler)
}
