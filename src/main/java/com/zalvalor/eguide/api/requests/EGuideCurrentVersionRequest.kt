/*
 * Builds its URL by putting the slug into EGUIDE_CURRENT_VERSION_URL with String.format, so that
 * template needs a matching specifier; the JSON reply is parsed into EGuideMeta, with
 * authorization when logged in.
 */
package com.zalvalor.eguide.api.requests

import com.android.volley.Response
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.login.AccountManager

class EGuideCurrentVersionRequest(eGuideSlug: String, errorListener: Response.ErrorListener?, listener: (EGuideMeta) -> Unit, accountManager: AccountManager?)
    : GsonRequest<EGuideMeta>(url = ApiConstants.EGUIDE_CURRENT_VERSION_URL.format(eGuideSlug),
        listener = listener,
        errorListener = errorListener,
        cls = EGuideMeta::class,
        accountManager = accountManager)
