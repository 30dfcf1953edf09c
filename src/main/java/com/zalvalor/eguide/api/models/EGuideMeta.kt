/*
 * Holds version metadata for a guide. A version number equal to Int.MAX_VALUE marks it as a draft.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

data class EGuideMeta(
    val url: String,
    @SerializedName("version_number")
    val versionNumber: Int,
    @SerializedName("user_level")
    val userLevel: Int,
    val changelog: String
) {
    fun isDraft(): Boolean {
        return versionNumber == Int.MAX_VALUE
    }
}
