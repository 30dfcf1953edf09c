// Stand-in for the Airship SDK's tag editor (see stubs/airship/README.md).
package com.urbanairship.push

/** Collects tag changes; apply() hands them to the push manager in one write. */
class TagEditor internal constructor(private val onApply: (add: Set<String>, remove: Set<String>) -> Unit) {
    private val add = mutableSetOf<String>()
    private val remove = mutableSetOf<String>()

    fun addTag(tag: String) = apply { add += tag; remove -= tag }

    fun removeTag(tag: String) = apply { remove += tag; add -= tag }

    fun apply() = onApply(add, remove)
}
