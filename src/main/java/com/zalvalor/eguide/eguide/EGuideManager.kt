package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.SharedPreferences

import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.utils.addSimpleBreadcrumb

/**
 * Stores and manages app-specific state related to the currently selected eGuide, and
 * individual eGuides.
 *
 * @param sharedPreferences the shared preferences this instance will use.
 */
class EGuideManager(val sharedPreferences: SharedPreferences) {

    /**
     * Constructor that uses the default settings for [sharedPreferences].
     */
    constructor(context: Context): this(
        context.getSharedPreferences(
            "eGuides",
            Context.MODE_PRIVATE
        )
    )

    /** Preference key holding the slug of the selected eGuide. */
    val PREF_EGUIDE_SLUG = "eguide-slug"

    /** The list of eGuides currently saved as "draft mode" eGuides. */
    val PREF_DRAFT_EGUIDES = "draft-eguides"

    /**
     * Specifies that [eGuide] is to be selected for use in future queries.
     *
     * This overrides any previously selected eGuide.
     */
    fun setSelectedEguide(eGuide: EGuide) = setSelectedEguide(slug = eGuide.slug)

    fun setSelectedEguide(slug: String) {
        addSimpleBreadcrumb("Selected eGuide", mapOf("eGuideSlug" to slug))
        // apply() writes to disk asynchronously, but later reads on this instance already see the
        // new slug.
        sharedPreferences.edit().putString(PREF_EGUIDE_SLUG, slug).apply()
    }

    /** Clears any selected eGuide */
    fun clearSelectedEGuide() {
        sharedPreferences.edit().remove(PREF_EGUIDE_SLUG).apply()
    }

    /**
     * Returns the slug for the currently loaded eGuide.
     *
     * @throws NoSelectedEGuide if no eGuide is currently selected.
     */
    @Throws(NoSelectedEGuide::class)
    fun getSelectedEGuideSlug() =
        sharedPreferences.getString(PREF_EGUIDE_SLUG, "national-dairy-council")
            ?: throw NoSelectedEGuide()

    /**
     * Returns true if an eGuide slug has been stored in the shared preferences.
     */
    fun isEGuideSelected(): Boolean {
        // Checks only for a stored key. getSelectedEGuideSlug still returns its fallback slug when
        // this is false.
        return sharedPreferences.contains(PREF_EGUIDE_SLUG)
    }

    /** A [SharedPreferences] key/value pair that indicates that a disclaimer is agreed to. */
    private fun getDisclaimerKeyHashPair(disclaimer: Disclaimer): Pair<String, Int> {
        val key = "disclaimer:${disclaimer.id}"
        // Both text hash and disclaimer id are needed. The key is per id, so agreeing to one
        // disclaimer never satisfies another.
        val value = disclaimer.text.hashCode()
        // Note: we use the hashcode here because if the disclaimer text changes, we should have
        // to re-acknowledge the disclaimer. By storing the hashcode of the disclaimer text, we
        // make it so editing this text will make the program ask the user to re-agree to the
        // disclaimer.
        return Pair(key, value)
    }

    /** Returns true if this eGuide has no terms and conditions, or they have been agreed to. */
    fun isTermsAndConditionsAgreed(eGuide: EGuideContent): Boolean =
        eGuide.getTermsAndConditions().let { termsAndConditions ->
            termsAndConditions == null || with(getDisclaimerKeyHashPair(termsAndConditions)) {
                // contains() comes first so a missing key is not taken as agreement when the text
                // hash happens to equal 0, the getInt default.
                sharedPreferences.contains(first) && sharedPreferences.getInt(first, 0) == second
            }
        }

    /** Marks [disclaimer] as "agreed". */
    fun setDisclaimerAgreed(disclaimer: Disclaimer) {
        with(getDisclaimerKeyHashPair(disclaimer)) {
            sharedPreferences.edit().putInt(first, second).apply()
        }
    }

    // Draft eGuide methods

    /**
     * Returns true if [slug] is a "draft eguide"
     */
    fun isDraftEGuide(slug: String): Boolean {
        val eGuideSet = sharedPreferences.getStringSet(PREF_DRAFT_EGUIDES, setOf())
        // getStringSet is nullable from Kotlin, so a null result counts as not a draft.
        return eGuideSet?.contains(slug) ?: false
    }

    /**
     * Sets whether [slug] should be marked as a "draft eguide".
     */
    fun setEGuideDraft(slug: String, draft: Boolean) {
        // The set returned by getStringSet must not be modified, so changes go to a copy that is
        // then written back.
        val eguideSet = sharedPreferences.getStringSet(PREF_DRAFT_EGUIDES, setOf())?.toMutableSet()
            ?: mutableSetOf()

        if (draft) {
            eguideSet.add(slug)
        } else {
            eguideSet.remove(slug)
        }

        sharedPreferences.edit().putStringSet(PREF_DRAFT_EGUIDES, eguideSet).apply()
    }

    /**
     * Convenience method for clearing all draft eGuides on this device.
     */
    fun disableDraftMode() {
        // Removes the whole set, so every slug stops being a draft at once.
        sharedPreferences.edit().remove(PREF_DRAFT_EGUIDES).apply()
    }

    /**
     * Returns true if [eGuideSlug] has been marked as configured on this device.
     */
    fun isEGuideConfigured(eGuideSlug: String): Boolean =
        sharedPreferences.getBoolean("is-configured:$eGuideSlug", false)

    /**
     * Marks that [eGuideSlug] is "configured" for this device.
     */
    fun setEGuideConfigured(eGuideSlug: String) {
        // Stored per slug and never removed by this class.
        sharedPreferences.edit().putBoolean("is-configured:$eGuideSlug", true).apply()
    }

    /** This exception is thrown when getSelectedEGuideSlug is called when slug == NULL. */
    class NoSelectedEGuide: Exception("No eGuide is selected")
}
