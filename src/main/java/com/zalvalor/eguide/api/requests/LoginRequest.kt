package com.zalvalor.eguide.api.requests

import com.android.volley.Response
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.LoginResponse

/**
 * Logs the user in, retrieves user info response
 */
class LoginRequest(val username: String,
                   val password: String,
                   listener: (LoginResponse) -> Unit,
                   errorListener: Response.ErrorListener?)
    : GsonRequest<LoginResponse>(method = Method.POST,
        url = ApiConstants.LOGIN_URL,
        listener = listener,
        errorListener = errorListener,
        cls = LoginResponse::class) {
    /**
     * POST sends these params in the body, not the URL. No accountManager is passed, so no
     * Authorization header is set.
     */
    init {
        // Add username and password to request body
        paramMap.put("username", username)
        // Caching is off, so the login response is never written to Volley's cache.
        paramMap.put("password", password)
        // Do not cache this response
        setShouldCache(false)
    }
}
