package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * Class representing a push message. If the [sectionSlug] or [informationSlug] is not null, or the [webLink] is not
 * blank, then that object has a link that will be launched when the user clicks the push message
 */
class PushMessage(
    id: Int,
    order: Int,
    val created: Date,
    @SerializedName("information_slug") val informationSlug: String?,
    @SerializedName("section_slug") val sectionSlug: String?,
    @SerializedName("information_name") val informationName: String?,
    @SerializedName("section_name") val sectionName: String?,
    @SerializedName("eguide_slug") val eGuideSlug: String,
    val message: String,
    @SerializedName("web_link") val webLink: String?
) : BaseModel(id, order) {
    /**
     * Has no slugs and no web link, so getLinkType() returns 0 for it.
     */
    constructor() : this(0, 0, Date(), null, null, null, null, "", "", null)

    fun hasLink(): Boolean {
        return getLinkType() != 0
    }
    /** Returns 1 for a section link, 2 for an information link, 3 for a web link and 0 if there is no link */
    fun getLinkType(): Int {
        // The order sets precedence: a section slug beats an information slug, which beats a web
        // link, so both slugs set gives 1.
        return when {
            sectionSlug != null     -> 1
            informationSlug != null -> 2
            // A null or blank web link counts as no link.
            webLink?.isNotBlank()
                ?: false            -> 3
            else                    -> 0
        }
    }

    override fun toString(): String = message
}
