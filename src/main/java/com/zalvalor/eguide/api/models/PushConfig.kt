/*
 * Carries a push app key and client secret mapped by Gson.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

data class PushConfig(
    @SerializedName("app_key") val appKey: String,
    @SerializedName("app_client_secret") val appSecret: String
)
