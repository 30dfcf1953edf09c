/*
 * Holds the slugs parsed from a deep link and turns them into an intent for the screen they point
 * to.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.content.Intent

import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.section.SectionActivity

data class DeepLink(
        val eGuideSlug: String? = null,
        val sectionSlug: String? = null,
        val informationSlug: String? = null
) {
    /**
     * No intent is made without an eGuide slug; a section slug wins over an information slug, and
     * with neither the eGuide home screen opens.
     */
    fun createIntent(context: Context): Intent? =
            if (eGuideSlug != null)
                when {
                    sectionSlug != null ->
                        SectionActivity.createIntent(context, eGuideSlug, sectionSlug)
                    informationSlug != null ->
                        InformationDetailActivity.createIntent(context, eGuideSlug, informationSlug)
                    else ->
                        HomeActivity.createIntent(context, eGuideSlug)
                }
            else null

    val isDeep
        get() = sectionSlug != null || informationSlug != null

}
