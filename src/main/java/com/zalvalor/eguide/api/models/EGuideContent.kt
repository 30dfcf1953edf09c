/*
 * Holds a guide's full content tree, which is its sections, information pages, disclaimers and
 * push settings, and answers lookups over it. It flattens sections for a user, finds a section by
 * slug, walks up ancestors so a section can inherit color and icon, and picks the terms for this
 * platform.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName
import com.zalvalor.eguide.login.EGuideUserData
import com.zalvalor.eguide.utils.parseColor

class EGuideContent(
    id: Int,
    order: Int,
    loginRequired: Boolean,
    name: String,
    slug: String,
    val introduction: String,
    homeBannerImage: String?,
    actionBarLogo: String?,
    trackingId: String?,
    actionBarColorString: String?,
    appIcon: String?,
    @SerializedName("column_count")
    val columnCount: Int?,
    iconShape: String = ICON_SHAPE_CIRCLE,
    @SerializedName("iconset")
    val iconSetName: String = "white",
    val sections: Array<Section>,
    @SerializedName("information")
    val informations: Array<Information>,
    val disclaimers: Array<Disclaimer>,
    @SerializedName("push_notification")
    val pushNotifications: PushConfig?
) : BaseEGuide(id, order, loginRequired, name, slug, homeBannerImage, actionBarLogo, actionBarColorString, appIcon, trackingId, iconShape) {

    /**
     * Gives Gson empty defaults for any keys that are missing.
     */
    constructor() : this(0, 0, false, "", "", "", null, null, null, null, null, null, ICON_SHAPE_CIRCLE, "white", arrayOf(), arrayOf(), arrayOf(), null)

    /**
     * Passes the user data to each top-level section's own getAllSections. Those calls fill one
     * shared list in top-level order.
     */
    fun getAllSections(userData: EGuideUserData = EGuideUserData()): List<Section> {
        return mutableListOf<Section>().also {output ->
            sections.forEach {
                it.getAllSections(userData, output)
            }
        }
    }

    fun getSection(slug: String): Section? {
        // Searches every section (superuser), not only those the default user data reaches:
        // callers check login and teams themselves. The first slug match wins.
        return getAllSections(EGuideUserData(superuser = true)).firstOrNull { it.slug == slug }
    }

    /**
     * Runs a depth-first search that records each ancestor while unwinding, so the list is built
     * child first and then reversed to run from root to child. For A > B > C with child C it
     * returns [A, B, C], or [A, B] when includeChild is false. It returns an empty list if the
     * child is not found.
     */
    fun getSectionParents(child: Section, includeChild: Boolean = true): List<Section> {
        val parents = mutableListOf<Section>()

        fun visit(section: Section): Boolean {
            if (section == child) {
                if (includeChild) parents.add(section)
                return true
            }
            section.subSections.forEach {
                if (visit(it)) {
                    parents.add(section)
                    return true
                }
            }
            return false
        }

        for (section in sections) {
            if (visit(section)) break
        }

        return parents.asReversed()
    }

    /**
     * Uses the section's own color if it parses, and otherwise the nearest ancestor whose color
     * parses. lastOrNull picks the nearest one because the ancestors run root first.
     */
    fun findSectionColor(section: Section): Int? {
        section.color?.let {
            it.parseColor()?.let { color ->
                return color
            }
        }

        return getSectionParents(section, includeChild = false).lastOrNull { it.color?.let { it.parseColor() } != null }?.color?.let {
            it.parseColor()
        }
    }

    fun findSectionIcon(section: Section): SectionIcon? {
        return section.icon ?: getSectionParents(section, includeChild = false).lastOrNull { it.icon != null }?.icon
    }

    /**
     * A platform slug of android returns from the function at once. Otherwise the last all entry
     * wins, so [all1, ios, all2] gives all2 and [all1, android, all2] gives android.
     */
    fun getTermsAndConditions(): Disclaimer? {
        return disclaimers.fold<Disclaimer, Disclaimer?>(null) { termsAndConditions, disclaimer ->
            when (disclaimer.platform.slug) {
                "all" -> disclaimer
                "android" -> return disclaimer
                else -> termsAndConditions
            }
        }
    }

    /**
     * Throws NoSuchElementException when no information has this slug.
     */
    fun getInformation(slug: String): Information {
        return informations.first { it.slug == slug }
    }

    fun isPushEnabled(): Boolean {
        return pushNotifications != null
    }

    companion object {
        const val ICON_SHAPE_CIRCLE = "Circle"
        const val ICON_SHAPE_SQUARE = "Square"
        const val ICON_SHAPE_LARGE_SQUARE = "LargeSquare"
        const val ICON_SHAPE_TILE = "Tile"
    }
}
