/*
 * Gathers small helpers: parsing Base64 data URIs, logging breadcrumbs to Sentry and Timber,
 * reading JSON files with the shared Gson instance, running work off the main thread, and a few
 * conversions.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.util.ArrayMap
import android.util.Base64
import android.util.Pair
import com.google.gson.JsonSyntaxException
import com.zalvalor.eguide.api.requests.GsonRequest
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder
import java.io.File
import kotlin.reflect.KClass
import timber.log.Timber

/**
 * For "data:image/png;base64,AAAA", group 1 is "image/png" and group 2 is "AAAA"; isBase64 needs
 * the whole string to match.
 */
val base64Pattern = Regex("data:([\\w/]+);base64,(.+)")

fun String.isBase64() : Boolean = base64Pattern.matches(this)

/**
 * Uses find, so the data URI may sit inside a longer string; null when nothing matches.
 */
fun String.parseBase64(): Pair<String, String>? = base64Pattern.find(this)?.groups?.let { groups ->
    Pair(groups[1]!!.value, groups[2]!!.value)
}

/**
 * Throws IllegalArgumentException when no data URI is found, and logs only the MIME type, not the
 * payload.
 */
fun String.decodeBase64() = (parseBase64()?:throw IllegalArgumentException("String doesn't contain Base64 string")).let {
    addSimpleBreadcrumb("Loading image from base64", mapOf("meta" to it.first))
    Base64.decode(it.second, Base64.DEFAULT)
}

/**
 * Only spaces are escaped.
 */
fun String.parseUrl(): Uri = Uri.parse(this.replace(" ", "%20"))

fun addSimpleBreadcrumb(breadcrumb: String, data: Map<String, String>? = null) {
    BreadcrumbBuilder().setMessage(breadcrumb).setData(data).build().let {
        Sentry.getContext().recordBreadcrumb(it)
    }

    Timber.d(breadcrumb)
}

fun ByteArray.asBitmap(): Bitmap = BitmapFactory.decodeByteArray(this, 0, this.size)

/**
 * Keys in later maps overwrite those in earlier ones.
 */
fun <K, V> mergeMaps(vararg maps: Map<K, V>): Map<K, V> {
    return ArrayMap<K, V>(maps.sumBy { it.size }).also {
        maps.forEach(it::putAll)
    }
}

fun Float.format(decimalPoints: Int = 2): String = "%.${decimalPoints}f".format(this)

fun <T : Any> File.readObject(cls: KClass<T>): T {
    try {
        // On a syntax error the whole file text goes into the breadcrumb, then the exception is
        // rethrown.
        return this.bufferedReader().use { GsonRequest.gson.fromJson(it, cls.java) }
    } catch (e: JsonSyntaxException) {
        addSimpleBreadcrumb("Invalid json file syntax", mapOf(
                "content" to readText(),
                "filename" to name,
                "path" to path))
        throw e
    }
}

/**
 * task runs on a background thread, and its value or exception reaches the handlers on the main
 * thread through onPostExecute.
 */
fun <T> doAsync(task: () -> T, errorHandler: ((exception: Exception) -> Unit)? = null, resultHandler: (T) -> Unit) {
    object : AsyncTask<Unit, Unit, Any?>() {
        override fun doInBackground(vararg params: Unit?): Any? {
            try {
                return task()
            } catch (e: Exception) {
                return e
            }
        }

        override fun onPostExecute(result: Any?) {
            if (result is Exception) {
                // invoke returns Unit, so the throw happens only when no errorHandler was given.
                errorHandler?.invoke(result) ?: throw result
            } else {
                resultHandler(result as T)
            }
        }
    }.execute()
}

fun Context.getSharedPreferences() : SharedPreferences = getSharedPreferences("meg-eguides", Context.MODE_PRIVATE)

fun Exception.getRootCause(): Exception {
    var cause : Exception = this
    // Stops at the first cause that is not an Exception, such as an Error.
    while (cause.cause is Exception) {
        cause = cause.cause as Exception
    }

    return cause
}

fun <E> Collection<E>.getOnlyItem(): E? = if (size == 1) first() else null

fun Int.toKiloBytes() = toFloat() / 1024

/**
 * 1,048,576 gives 1.0.
 */
fun Int.toMegaBytes() = (toFloat() / 1024) / 1024
