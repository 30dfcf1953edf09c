/*
 * Fixes the paginated base to PushMessage objects, so one page of them parses through a concrete
 * class.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.PushMessage

class PushMessageListResponse(limit: Int, offset: Int, next: String?, previous: String?,
                         totalCount: Int, objects: Array<PushMessage>) : BasePaginatedResponse<PushMessage>(limit, offset, next, previous, totalCount, objects) {
}
