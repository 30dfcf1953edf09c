/*
 * Holds one hit: matched section, snippet, and the section path leading to it.
 */
package com.zalvalor.eguide.search

import com.zalvalor.eguide.api.models.Section

data class SearchResult(
    val section: Section,
    val snippet: CharSequence,
    val path: List<Section>)
{
    val pathString = path.joinToString(" > ")
}
