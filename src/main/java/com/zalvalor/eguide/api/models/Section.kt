package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName
import com.zalvalor.eguide.login.EGuideUserData

/**
 * Class representing a main section
 */
class Section(
    id: Int,
    order: Int,
    @SerializedName("required_level") val requiredLevel: Int,
    @SerializedName("require_login") val requireLogin: Boolean = false,
    val color: String?,
    val text: String,
    val name: String,
    val slug: String,
    @SerializedName("sub_sections") val subSections: Array<Section>,
    val icon: SectionIcon?,
    val images: Array<SectionImage>,
    val teams: Array<BaseTeam> = arrayOf()
) : BaseModel(id, order) {
    /** Default constructor */
    constructor() : this(
        id = 0,
        order = 0,
        requiredLevel = 1,
        requireLogin = false,
        color = null,
        text = "",
        name = "",
        slug = "",
        subSections = emptyArray(),
        icon = null,
        images = emptyArray()
    )

    override fun toString(): String = name

    /** Returns the URL of the icon of this section, or null in case no icon exists for this section */
    fun getIconUrl(): String? = icon?.icon

    /** Returns all sections accessible for the given [userData]. Note that the list includes this object as well*/
    fun getAllSections(
        userData: EGuideUserData = EGuideUserData(),
        toList: MutableList<Section>? = null
    ): List<Section> {
        // Passing toList lets recursive calls share one list; sections are added parent first,
        // depth-first.
        val result = toList ?: mutableListOf()
        // An inaccessible section hides its whole subtree, even sub-sections the user could
        // otherwise reach.
        if (this.hasAccess(userData)) {
            result.add(this)
            subSections.forEach { it.getAllSections(userData, result) }
        }
        return result
    }

    /** Checks if this section is accessible for the given [teams]. Returns true if the section is accessible, false if not */
    private fun isAccessibleForTeams(teams: Set<Int>): Boolean {
        // A section with no teams is open to everyone; otherwise the user needs at least one
        // shared team id.
        return this.getTeamIds().isEmpty() || this.getTeamIds().intersect(teams)
            .isNotEmpty()
    }

    /** Checks if this section is accessible for the given [user] data. Returns true if the section is accessible, false if not */
    fun hasAccess(user: EGuideUserData): Boolean {
        // && binds tighter than ||, so a superuser skips every check; others need a login when
        // required, a sufficient level and a matching team.
        return user.superuser
                || (!this.requireLogin || user.authenticated)
                && user.level >= this.requiredLevel
                && this.isAccessibleForTeams(user.teams)
    }

    fun getTeamIds(): Set<Int> {
        return teams.map { it.id }.toSet()
    }
}
