/*
 * An institution that owns guides, with its groups. The no-args constructor gives Gson empty
 * defaults, and toString shows its name.
 */
package com.zalvalor.eguide.api.models

class Institution(
    id: Int,
    order: Int,
    val logo: String?,
    val description: String,
    val name: String,
    val slug: String,
    val groups: Array<InstitutionGroup>
) : BaseModel(id, order) {

    constructor() : this(0, 0, "", "", "", "", emptyArray())

    override fun toString(): String {
        return name
    }
}
