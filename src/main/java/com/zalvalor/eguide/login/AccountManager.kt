/*
 * Stores the login result (username, token, eguide slugs and team ids) in SharedPreferences and
 * reads every value back from there on each call, with no in-memory copy. setUserLoggedIn writes
 * all four keys in one edit, and logOut turns off draft mode in EGuideManager and then removes the
 * same four keys. Logged-in state means only that the token key exists. Getters that need a token
 * or username throw NotLoggedInException when it is absent. Team ids are kept as strings because
 * SharedPreferences holds only string sets, and they are converted back to Int on read.
 */
package com.zalvalor.eguide.login

import android.content.SharedPreferences

import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.eguide.EGuideManager

/**
 * The account manager handles the auth token and other important info from Login
 */
class AccountManager(private val sharedPreferences: SharedPreferences,
        private val eGuideManager: EGuideManager) {

    companion object {
        /**
         * Also the default level in EGuideUserData.
         */
        val USER_LEVEL_MIN = 1

        val USER_LEVEL_MAX = 9
    }

    val PREF_USERNAME = "username"

    val PREF_TOKEN = "token"

    val PREF_EGUIDE_SLUGS = "eguide_slugs"

    val PREF_TEAM_IDS = "team_ids"

    // the getter always reads the stored team ids
    var teamIds: Set<Int> = setOf()
        get() = (sharedPreferences.getStringSet(PREF_TEAM_IDS, setOf()) ?: setOf()).map {
            // Reverses the string conversion in setUserLoggedIn, so ids 3 and 7 are stored as "3"
            // and "7" and come back as 3 and 7. A stored value that is not a number makes toInt
            // throw NumberFormatException.
            it.toInt()
        }.toSet()

    fun setUserLoggedIn(loginResponse: LoginResponse) {
        // apply updates the in-memory preferences at once, so isLoggedIn and the getters see the
        // new values straight after this call.
        sharedPreferences.edit()
                .putString(PREF_USERNAME, loginResponse.username)
                .putString(PREF_TOKEN, loginResponse.token)
                .putStringSet(PREF_EGUIDE_SLUGS, loginResponse.eguideSlugs)
                .putStringSet(PREF_TEAM_IDS, loginResponse.teamIds.map { it.toString() }.toSet())
                .apply()
    }

    fun logOut() {
        eGuideManager.disableDraftMode()
        sharedPreferences.edit()
                .remove(PREF_USERNAME)
                .remove(PREF_TOKEN)
                .remove(PREF_EGUIDE_SLUGS)
                .remove(PREF_TEAM_IDS)
                .apply()
    }

    fun getToken(): String {
        return sharedPreferences.getString(PREF_TOKEN,
                null) ?: throw NotLoggedInException()
    }

    fun getUsername(): String {
        return sharedPreferences.getString(PREF_USERNAME,
                null) ?: throw NotLoggedInException()
    }

    fun getUserData(): EGuideUserData {
        return EGuideUserData(
                authenticated = isLoggedIn(),
                teams = teamIds
        )
    }

    fun getEguideSlugs(): Set<String> {
        return sharedPreferences.getStringSet(PREF_EGUIDE_SLUGS,
                setOf()) ?: setOf()
    }

    fun getAuthString(): String {
        if (!isLoggedIn()) throw NotLoggedInException()
        val token = getToken()
        // For username u and token t this gives "ApiKey u:t". getUsername can still throw if the
        // token exists but the username key does not.
        return "ApiKey ${getUsername()}:$token"
    }

    fun isLoggedIn(): Boolean {
        return sharedPreferences.contains(PREF_TOKEN)
    }

    fun isEguideAccessible(eguide: EGuide): Boolean {
        // Eguides that do not require login are always accessible; the others must appear in the
        // stored slug set.
        return !eguide.loginRequired || getEguideSlugs().contains(eguide.slug)
    }

    class NotLoggedInException : Exception("User is not logged in")
}
