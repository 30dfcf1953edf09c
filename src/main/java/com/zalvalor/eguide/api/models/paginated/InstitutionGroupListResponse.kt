/*
 * Fixes the paginated base to InstitutionGroup objects, so Gson has a concrete class to parse a
 * page into.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.InstitutionGroup

class InstitutionGroupListResponse(limit: Int, offset: Int, next: String?, previous: String?,
                         totalCount: Int, objects: Array<InstitutionGroup>) : BasePaginatedResponse<InstitutionGroup>(limit, offset, next, previous, totalCount, objects) {
}
