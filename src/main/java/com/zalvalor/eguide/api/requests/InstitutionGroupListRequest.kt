/*
 * Fetches INSTITUTION_GROUP_LIST_URL, with optional query parameters, and parses it into an
 * InstitutionGroupListResponse; with storeResponse set, the decompressed body is first copied to
 * the file from getInstitutionGroupListFile. Here listener is the third parameter, not a trailing
 * lambda.
 */
package com.zalvalor.eguide.api.requests

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.paginated.InstitutionGroupListResponse
import com.zalvalor.eguide.eguide.getInstitutionGroupListFile
import com.zalvalor.eguide.login.AccountManager

class InstitutionGroupListRequest(val context: Context,
                                  errorListener: Response.ErrorListener?,
                                  listener: (InstitutionGroupListResponse) -> Unit,
                                  accountManager: AccountManager?,
                                  val storeResponse: Boolean = false,
                                  getParams: Map<String, String>? = null)
    : GsonRequest<InstitutionGroupListResponse>(
        url = ApiConstants.INSTITUTION_GROUP_LIST_URL,
        listener = listener,
        errorListener = errorListener,
        cls = InstitutionGroupListResponse::class,
        accountManager = accountManager,
        getParams = getParams
        ) {

    /**
     * Reads its own stream over response.data, so the bytes stay intact for the parse that
     * follows; the file is overwritten each time.
     */
    fun saveResponse(response: NetworkResponse) {
        if (storeResponse) {
            unzipData(response).use {
                getInstitutionGroupListFile(context).outputStream().use { out -> it.copyTo(out) }
            }
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<InstitutionGroupListResponse> {
        // Skips saving when there is no body; a null response still goes to the base class, which
        // turns it into an error.
        if (response?.data != null) {
            saveResponse(response)
        }
        return super.parseNetworkResponse(response)
    }
}
