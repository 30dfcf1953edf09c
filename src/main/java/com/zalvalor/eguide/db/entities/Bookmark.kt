/*
 * Stores at most one bookmark per guide-and-section pair, because both slugs form the key. Room
 * builds rows through the empty constructor, and toString yields the section name shown in lists.
 */
package com.zalvalor.eguide.db.entities

import androidx.room.Entity
import androidx.room.Ignore
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.Section

@Entity(tableName = "Bookmark", primaryKeys = ["eGuideSlug", "sectionSlug"])
data class Bookmark(var eGuideSlug: String, var sectionSlug: String, var sectionName: String) {

    @Ignore
    constructor(eGuide: BaseEGuide, section: Section) : this(eGuide.slug, section.slug, section.name)

    constructor() : this("", "", "")

    override fun toString(): String = sectionName
}
