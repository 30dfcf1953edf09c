/*
 * Fixes the paginated base to EGuide objects, so Gson has a concrete class to parse one page into.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.EGuide

class EGuideListResponse(limit: Int, offset: Int, next: String?, previous: String?,
                         totalCount: Int, objects: Array<EGuide>) : BasePaginatedResponse<EGuide>(limit, offset, next, previous, totalCount, objects) {

}
