/*
 * Extends the shared guide fields with the owning institution, the parts of an access request
 * email, a public flag and search keywords.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

open class EGuide(
    id: Int,
    order: Int,
    loginRequired: Boolean,
    name: String,
    slug: String,
    val institution: Institution,
    @SerializedName("access_request_email_address")
    val accessRequestEmailAddress: String?,
    @SerializedName("access_request_email_body")
    val accessRequestEmailBody: String,
    @SerializedName("access_request_email_subject")
    val accessRequestEmailSubject: String,
    homeBannerImage: String?,
    actionBarLogo: String?,
    appIcon: String?,
    trackingId: String?,
    actionBarColorString: String?,
    @SerializedName("public_app")
    val publicApp: Boolean = false,
    val keywords: String? = null,
    iconShape: String = EGuideContent.ICON_SHAPE_CIRCLE
) : BaseEGuide(id, order, loginRequired, name, slug, homeBannerImage, actionBarLogo, actionBarColorString, appIcon, trackingId, iconShape) {

    /**
     * Gson calls a no-args constructor when one exists. JSON that leaves out a key therefore keeps
     * these placeholders, such as an empty Institution, instead of null.
     */
    constructor() : this(0, 0, false, "", "", Institution(), "", "", "", null, null, null, null, null)
}
