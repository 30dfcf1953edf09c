/*
 * Holds an institution group's logo, description, name and slug; its text form is the name.
 */
package com.zalvalor.eguide.api.models

/**
 * Class representing an institution group.
 */
class InstitutionGroup(
    id: Int,
    order: Int,
    val logo: String?,
    val description: String,
    val name: String,
    val slug: String
) : BaseModel(id, order) {
    override fun toString(): String = name
}
