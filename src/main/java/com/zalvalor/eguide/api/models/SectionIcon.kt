/*
 * Describes a section icon by name, icon value and icon set, which defaults to the tint set.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

/**
 * Class representing the icon of a section
 */
class SectionIcon(
    id: Int,
    order: Int,
    val name: String,
    @SerializedName("iconset") val iconSetName: String = ICONSET_TINT,
    val icon: String
) : BaseModel(id, order) {
    /** Default constructor */
    constructor() : this(id = 0, order = 0, name = "", icon = "")

    companion object {
        const val ICONSET_FULL_COLOR = "fullcolour"
        const val ICONSET_TINT       = "white"
    }

    override fun toString(): String = name

    /**
     * Any set name other than the tint constant, including the full-colour one, counts as not
     * tintable.
     */
    fun isTintable(): Boolean = iconSetName == ICONSET_TINT
}
