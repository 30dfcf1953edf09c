package com.zalvalor.eguide.api.models

/**
 * Class representing the image of a section
 */
class SectionImage(
    id: Int,
    order: Int,
    val image: String
) : BaseModel(id, order) {
    /** Default constructor */
    constructor() : this(id = 0, order = 0, image = "")
}
