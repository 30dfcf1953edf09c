/*
 * Holds the display and access fields shared by every guide kind, and Gson maps them from
 * snake_case JSON keys. The id drives identity through BaseModel, while toString shows only the
 * name.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

open class BaseEGuide(
    id: Int,
    order: Int,
    @SerializedName("login_required")
    val loginRequired: Boolean,
    val name: String,
    val slug: String,
    @SerializedName("home_banner_image")
    val homeBannerImage: String?,
    @SerializedName("nav_bar_icon")
    val actionBarLogo: String?,
    @SerializedName("nav_bar_color")
    val actionBarColorString: String?,
    @SerializedName("app_icon")
    val appIcon: String?,
    @SerializedName("ga_tracking_id")
    val trackingId: String?,
    @SerializedName("home_screen_icon_shape")
    val iconShape: String = EGuideContent.ICON_SHAPE_CIRCLE
) : BaseModel(id, order) {

    override fun toString(): String {
        return name
    }
}
