/*
 * Carries the login state, team ids, level and superuser flag for one user.
 */
package com.zalvalor.eguide.login

data class EGuideUserData(
        val authenticated: Boolean = false,
        val teams: Set<Int> = setOf(),
        val level: Int = AccountManager.USER_LEVEL_MIN,
        val superuser: Boolean = false
)
