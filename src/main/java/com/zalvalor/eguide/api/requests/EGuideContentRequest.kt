/*
 * Fetches the given URL with a GET and parses the JSON body into one EGuideContent, adding the
 * Authorization header only when the account manager reports a login.
 */
package com.zalvalor.eguide.api.requests

import com.android.volley.Response
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.login.AccountManager

class EGuideContentRequest(url: String, errorListener: Response.ErrorListener?, listener: (EGuideContent) -> Unit, accountManager: AccountManager?)
    : GsonRequest<EGuideContent>(url = url,
        listener = listener,
        errorListener = errorListener,
        cls = EGuideContent::class,
        accountManager = accountManager)
