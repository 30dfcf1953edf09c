/*
 * A named text page of a guide, looked up by slug and shown by name.
 */
package com.zalvalor.eguide.api.models

class Information(
    id: Int,
    order: Int,
    val text: String,
    val name: String,
    val slug: String
) : BaseModel(id, order) {

    override fun toString(): String {
        return name
    }
}
