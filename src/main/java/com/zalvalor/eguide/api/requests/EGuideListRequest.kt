/*
 * Fetches EGUIDE_LIST_URL, with optional query parameters, and parses the body into an
 * EGuideListResponse. When storeResponse is set, the decompressed body is first written to the
 * file from getEGuideListFile, so a copy stays on disk alongside the parsed result.
 */
package com.zalvalor.eguide.api.requests

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.paginated.EGuideListResponse
import com.zalvalor.eguide.eguide.getEGuideListFile
import com.zalvalor.eguide.login.AccountManager

class EGuideListRequest(val context: Context, errorListener: Response.ErrorListener?, accountManager: AccountManager? = null, getParams: Map<String, String>? = null, val storeResponse: Boolean = false, listener: (EGuideListResponse) -> Unit)
    : GsonRequest<EGuideListResponse>(
        url = ApiConstants.EGUIDE_LIST_URL,
        listener = listener,
        errorListener = errorListener,
        cls = EGuideListResponse::class,
        accountManager = accountManager,
        getParams = getParams) {

    /**
     * Each call opens a fresh stream over response.data, so this copy does not use up the bytes
     * the parser reads next; File.outputStream truncates, so the file is replaced each time.
     */
    fun saveResponse(response: NetworkResponse) {
        if (storeResponse) {
            unzipData(response).use {
                getEGuideListFile(context).outputStream().use { out -> it.copyTo(out) }
            }
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<EGuideListResponse> {
        if (response?.data != null) {
            saveResponse(response)
        }
        return super.parseNetworkResponse(response)
    }
}
