package com.zalvalor.eguide.api

public object ApiConstants {
    /**
     * The content server. A setting read at run time: the "eguide.base_url" system property points
     * the app at another server.
     */
    val BASE_URL: String get() = System.getProperty("eguide.base_url") ?: "https://content.example"
    val API_V2_URL get() = "$BASE_URL/api-v2"
    val SECTION_IMAGES get() = "$BASE_URL/media/sectionicons/"

    const val CHARSET = "utf-8"
    const val CONTENT_ENCODING = "gzip"
    /**
     * Pattern letter "kk" is the hour of day from 1 to 24, so midnight is written as 24, not 00.
     */
    const val DATETIME_FORMAT = "yyyy-MM-dd'T'kk:mm:ss"
    const val MIME_TYPE_HTML = "text/html"

    val INSTITUTION_GROUP_LIST_URL get() = "$API_V2_URL/institution-group/"
    val LOGIN_URL get() = "$API_V2_URL/login/"
    val EGUIDE_LIST_URL get() = "$API_V2_URL/eguide/"
    /**
     * These two templates take one %s argument and must be filled with String.format before use.
     */
    val EGUIDE_CURRENT_VERSION_URL get() = "$BASE_URL/get_eguide_current_version_json/%s/"
    val EGUIDE_DRAFT_VERSION_URL get() = "$BASE_URL/eguide/draft/%s/"
    val PUSH_MESSAGE_LIST_URL get() = "$API_V2_URL/push-message/"
}

/**
 * Format an embedded URL with "{BASE_URL}".
 */
fun String.prependBaseUrl() = "${ApiConstants.BASE_URL}$this"
