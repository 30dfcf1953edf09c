/*
 * Base for one page of a list response: paging numbers, links to neighbouring pages, total_count
 * and the objects on that page.
 */
package com.zalvalor.eguide.api.models.paginated

import com.google.gson.annotations.SerializedName
import java.util.Arrays

abstract class BasePaginatedResponse<T>(val limit: Int,
                                        val offset: Int,
                                        val next: String?,
                                        val previous: String?,
                                        @SerializedName("total_count") val totalCount: Int,
                                        val objects: Array<T>) {
    /**
     * Prints only the objects and leaves out the paging fields.
     */
    override fun toString(): String {
        return Arrays.toString(objects)
    }
}
