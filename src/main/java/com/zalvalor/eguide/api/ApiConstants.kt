package com.zalvalor.eguide.api

public object ApiConstants {
    const val BASE_URL = "https://content.example"
    const val API_V2_URL = "$BASE_URL/api-v2"
    const val SECTION_IMAGES = "$BASE_URL/media/sectionicons/"

    const val CHARSET = "utf-8"
    const val CONTENT_ENCODING = "gzip"
    /**
     * Pattern letter "kk" is the hour of day from 1 to 24, so midnight is written as 24, not 00.
     */
    const val DATETIME_FORMAT = "yyyy-MM-dd'T'kk:mm:ss"
    const val MIME_TYPE_HTML = "text/html"

    const val INSTITUTION_GROUP_LIST_URL = "$API_V2_URL/institution-group/"
    const val LOGIN_URL = "$API_V2_URL/login/"
    const val EGUIDE_LIST_URL = "$API_V2_URL/eguide/"
    /**
     * These two templates take one %s argument and must be filled with String.format before use.
     */
    const val EGUIDE_CURRENT_VERSION_URL = "$BASE_URL/get_eguide_current_version_json/%s/"
    const val EGUIDE_DRAFT_VERSION_URL = "$BASE_URL/eguide/draft/%s/"
    const val PUSH_MESSAGE_LIST_URL = "$API_V2_URL/push-message/"
}

/**
 * Format an embedded URL with "{BASE_URL}".
 */
fun String.prependBaseUrl() = "${ApiConstants.BASE_URL}$this"
