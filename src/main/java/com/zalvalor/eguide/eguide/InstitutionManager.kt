package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.SharedPreferences

import com.zalvalor.eguide.BuildConfig
import com.zalvalor.eguide.api.models.InstitutionGroup
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.getOnlyItem

class InstitutionManager(context: Context) {

    /** The set of slug values for InstitutionGroup's that this app is allowed to display */
    val hardcodedInstitutionGroupSlugs = BuildConfig.INSTITUTION_GROUP_SLUGS?.toSet()

    val PREF_INSTITUTION_GROUP_SLUG = "institution-group-slug"
    val PREF_INSTITUTION_GROUP_SELECTED = "institution-group-selected"
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("institution", Context.MODE_PRIVATE)

    /**
     * With exactly one hardcoded slug the group counts as selected without any user choice.
     * Otherwise only the stored flag decides.
     */
    fun isInstitutionGroupSelected() =
        (hardcodedInstitutionGroupSlugs?.size == 1)
            || sharedPreferences.getBoolean(PREF_INSTITUTION_GROUP_SELECTED, false)

    /** The currently selected InstitutionGroup, fetched from this device's shared preferences. */
    fun getInstitutionGroupSlug() = sharedPreferences.getString(
        PREF_INSTITUTION_GROUP_SLUG,
        // If there is only 1 hardcodedInstitutionGroupSlug, then we should
        // return it as the default.
        hardcodedInstitutionGroupSlugs?.getOnlyItem()
    )

    fun setInstitutionGroup(group: InstitutionGroup?) {
        // The flag is set even for a null group, so choosing "all eGuides" differs from never
        // choosing.
        sharedPreferences
            .edit()
            // indicate that we selected an InstitutionGroup, even if the value is "null"
            .putBoolean(PREF_INSTITUTION_GROUP_SELECTED, true)
            .putString(PREF_INSTITUTION_GROUP_SLUG, group?.slug)
            .apply()

        addSimpleBreadcrumb("Selected Institution Group $group (${group?.slug})")
    }

    /** Clears the selected InstitutionGroup from shared preferences. */
    fun clearInstitutionGroup() {
        // Both keys go, so the user is asked again unless a single hardcoded slug applies.
        sharedPreferences
            .edit()
            .remove(PREF_INSTITUTION_GROUP_SLUG)
            .remove(PREF_INSTITUTION_GROUP_SELECTED)
            .apply()
        addSimpleBreadcrumb("Cleared Institution Group selection")
    }

    /**
     * Returns true if any eGuide on this device can be seen, no matter what InstitutionGroup it is
     * assigned to.
     */
    fun showingAllEGuides() = getInstitutionGroupSlug() == null

}
