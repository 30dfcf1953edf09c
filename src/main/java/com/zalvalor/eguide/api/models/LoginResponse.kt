package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

/**
 * Class representing the response of a successful login with the eguide server.
 */
data class LoginResponse(
    val username: String,
    @SerializedName("api_key") val token: String,
    @SerializedName("eguide_slugs") val eguideSlugs: Set<String>,
    val teams: Array<Team>
) {
    /**
     * Recomputed on every read; teams sharing an id collapse into one entry of the set.
     */
    val teamIds: Set<Int>
        get() {
            return teams
                .map { it.id }
                .toSet()
        }
}
