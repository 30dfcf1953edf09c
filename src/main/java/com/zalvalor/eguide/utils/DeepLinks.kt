/*
 * Turns eguide-scheme URIs and http(s) links on the backend host into DeepLink values, and returns
 * null for anything else.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.net.Uri

import com.zalvalor.eguide.R

const val DEEP_LINK_SCHEME_EGUIDE = "eguide"
const val DEEP_LINK_SECTION = "section"
const val DEEP_LINK_INFORMATION = "information"

val UNIVERSAL_LINK_PATTERN = Regex("/link(/eguide/([\\w-]+)(/section/([\\w-]+)/)?)?")

fun Uri.asDeepLink(context: Context): DeepLink? =
        when {
            scheme == DEEP_LINK_SCHEME_EGUIDE ->
                if (pathSegments.size == 2) {
                    val (eGuideSlug, sectionSlug, informationSlug) = if (pathSegments.size == 2) {
                        val slug = pathSegments[1]
                        when (pathSegments[0]) {
                            DEEP_LINK_SECTION ->
                                Triple(host, slug, null)
                            DEEP_LINK_INFORMATION ->
                                Triple(host, null, slug)
                            else ->
                                Triple(host, null, null)
                        }
                    } else Triple(host, null, null)
                    DeepLink(eGuideSlug, sectionSlug, informationSlug)
                } else null
            scheme?.startsWith("http") ?: false && host == context.getString(R.string.backend_url) ->
                path?.let {
                    // Groups 2 and 4 hold the eGuide and section slugs, so
                    // /link/eguide/g/section/s/ gives both, and a bare /link gives a DeepLink with
                    // no slugs.
                    UNIVERSAL_LINK_PATTERN.matchEntire(it)?.let { match ->
                        DeepLink(match.groups[2]?.value, match.groups[4]?.value)
                    }
                }
            else -> null
        }
