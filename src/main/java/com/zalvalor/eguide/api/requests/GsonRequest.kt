/*
 * Generic Volley request that decodes a JSON body, gzip-compressed or not, into an instance of cls
 * with a shared Gson and hands it to listener. The constructor fills headerMap and paramMap, and
 * Volley reads them back through getHeaders, getParams, getUrl and getCacheKey. A response flows
 * through parseNetworkResponse, unzipData and Gson to deliverResponse. Subclasses reuse unzipData
 * to read the raw body themselves.
 */
package com.zalvalor.eguide.api.requests

import android.util.ArrayMap
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zalvalor.eguide.login.AccountManager
import io.sentry.Sentry
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import kotlin.reflect.KClass
import timber.log.Timber

/**
 * Makes a GET or POST request
 */
open class GsonRequest<T : Any>(
        method: Int = Method.GET, // Standard GET
        url: String, // URL to access
        errorListener: Response.ErrorListener? = null, // Volley's error listener
        private val listener: (T) -> Unit, // Successful response listener
        private val cls: KClass<T>,
        accountManager: AccountManager? = null,
        getParams: Map<String, String>? = null
) : Request<T>(method, url, errorListener) {

    companion object {
        // Shared Gson parser.  Treats dates as strings that look like yyyy-MM-ddTkk:mm:ss
        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'kk:mm:ss").create()
    }

    // Request parameters, sent as params and, for GET requests, appended to the URL
    val paramMap: MutableMap<String, String> = ArrayMap()

    // Internal header map for request
    private val headerMap: MutableMap<String, String> = ArrayMap()

    /**
     * Must stay below the paramMap and headerMap declarations, because Kotlin runs initializers in
     * declaration order and the maps would still be null here otherwise.
     */
    init {
        // If user is logged in, authorize.
        if (accountManager?.isLoggedIn() == true) {
            authorize(accountManager.getAuthString())
        }
        // Support gzip compressed responses
        headerMap.put("Accept-Encoding", "gzip")

        // Add custom parameters to GET requests
        if (getParams != null) {
            paramMap.putAll(getParams)
        }
    }

    /**
     * Adds these headers to the base key so different Authorization values never share a cache
     * entry, e.g. base key K with token X gives K[Authorization=X][Accept-Encoding=gzip].
     */
    override fun getCacheKey(): String {
        // Checks headers for cache keys, like Authorization, to distinguish between users
        var cacheKey = super.getCacheKey()
        headerMap.get("Authorization")?.let {
            cacheKey += "[Authorization=$it]"
        }
        headerMap.get("Accept-Encoding")?.let {
            cacheKey += "[Accept-Encoding=$it]"
        }
        return cacheKey
    }

    /**
     * Wraps response.data in a new stream on every call and decompresses only when
     * Content-Encoding is exactly gzip; any other or missing value returns the bytes unchanged,
     * and each caller here closes the stream.
     */
    protected fun unzipData(response: NetworkResponse): InputStream {
        val byteArrayInputStream = ByteArrayInputStream(response.data)
        return when (response.headers["Content-Encoding"]) {
            "gzip" -> {
                GZIPInputStream(byteArrayInputStream)
            }
            else -> {
                byteArrayInputStream
            }
        }
    }

    /**
     * Decodes text in the charset named by Content-Type, falling back to utf-8, and lets Gson
     * build cls straight from the reader.
     */
    private fun getResponseObject(response: NetworkResponse): T {
        val parsed = HttpHeaderParser.parseCharset(response.headers, "utf-8")
        val reader = InputStreamReader(unzipData(response), parsed)
        val outObject = gson.fromJson(reader, cls.java)
        reader.close()
        return outObject
    }

    /**
     * Only GET requests put params in the query string; values are URL-encoded with Volley's
     * params encoding, keys are not. E.g. {q: "a b"} on /list gives /list?q=a+b&.
     */
    override fun getUrl(): String {
        val url = super.getUrl()
        if (method == Method.GET && !paramMap.isEmpty()) {
            val sb = StringBuilder(url)
            sb.append("?")
            for ((key, value) in paramMap) {
                sb.append(key).append("=").append(URLEncoder.encode(value, paramsEncoding)).append("&")
            }
            return sb.toString()
        }
        return url

    }

    /**
     * A null response becomes an error; otherwise the object is cached using the response's cache
     * headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
        return when (response) {
            null -> Response.error(VolleyError("No response from server"))
            else -> Response.success(getResponseObject(response),
                    HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    /**
     * Reports to Sentry and logs the error, plus the decompressed body text when one was sent,
     * then lets Volley build the returned error.
     */
    override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
        Sentry.capture(volleyError)
        Timber.e("Response: ${volleyError}")
        volleyError?.networkResponse?.let {
            it.data?.let {
                this.unzipData(volleyError.networkResponse).bufferedReader().use { reader ->
                    Timber.e("Response body: ${reader.readText()}")
                }
            }
        }
        return super.parseNetworkError(volleyError)
    }

    /**
     * Skips the listener if the request was cancelled before delivery.
     */
    override fun deliverResponse(response: T) {
        if (!isCanceled) {
            listener.invoke(response)
        }
    }

    /**
     * Volley encodes this map into POST bodies; for GET, getUrl carries it instead.
     */
    override fun getParams(): MutableMap<String, String> {
        return paramMap
    }

    override fun getHeaders(): MutableMap<String, String> {
        return headerMap
    }

    /**
     * Pass authentication information in the header
     */
    fun authorize(authString: String) {
        headerMap.put("Authorization", authString)
    }
}
