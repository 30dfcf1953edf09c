/*
 * Equality and hashing use the id alone, so two models with the same id match even across
 * subclasses.
 */
package com.zalvalor.eguide.api.models

abstract class BaseModel(
    val id: Int,
    val order: Int
) {
    override fun hashCode(): Int {
        return id
    }

    override fun equals(other: Any?): Boolean {
        return other is BaseModel && id == other.id
    }

    override fun toString(): String {
        return "${javaClass.simpleName} $id"
    }
}
