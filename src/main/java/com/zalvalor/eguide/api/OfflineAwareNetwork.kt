/*
 * Serves Volley image requests from a file already stored on the device when one exists for the
 * request URL, without contacting the server. Every other request, and any image request with no
 * stored file, goes through the normal HTTP network.
 */
package com.zalvalor.eguide.api

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpStack
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.ImageRequest
import com.zalvalor.eguide.eguide.getDownloadedImageFile

public class OfflineAwareNetwork(val context: Context, httpStack: HttpStack = HurlStack()) :
    BasicNetwork(httpStack) {
    override fun performRequest(request: Request<*>): NetworkResponse {
        // Only ImageRequest is checked, so other request types never look for a local file, even
        // for the same URL.
        return if (request is ImageRequest) {
            val url = request.url
            val file = getDownloadedImageFile(context, url)
            if (file.exists()) {
                NetworkResponse(file.readBytes())
            } else {
                super.performRequest(request)
            }
        } else {
            super.performRequest(request)
        }
    }
}
