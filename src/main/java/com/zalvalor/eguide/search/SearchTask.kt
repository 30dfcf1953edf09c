package com.zalvalor.eguide.search

import android.graphics.Color
import android.os.AsyncTask
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.login.EGuideUserData
import com.zalvalor.eguide.utils.stripHtml
import kotlin.math.max
import kotlin.math.min

/**
 * Searches the given sections and all their sub-sections off the main thread, reports each match
 * as soon as it is found, and calls finishListener once the walk ends.
 */
class SearchTask(
    val eGuide: EGuideContent,
    val userData: EGuideUserData,
    val searchQuery: String,
    val resultListener: (result: SearchResult) -> Unit,
    val finishListener: () -> Unit
) : AsyncTask<Section, SearchResult, Unit>() {

    /**
     * One span instance is shared by every snippet this task highlights.
     */
    private val highlightSpan = BackgroundColorSpan(Color.YELLOW)

    /**
     * Runs on the main thread, so resultListener may touch views directly.
     */
    override fun onProgressUpdate(vararg sections: SearchResult) {
        super.onProgressUpdate(*sections)
        sections.forEach { resultListener(it) }
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        finishListener()
    }

    fun highlightSnippet(snippet: CharSequence): CharSequence {
        // Only the first case-insensitive match is highlighted. A snippet without the query comes
        // back unchanged.
        var i = snippet.indexOf(searchQuery, ignoreCase = true)
        if (i == -1) return snippet
        return SpannableString(snippet).apply {
            setSpan(highlightSpan, i, i + searchQuery.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    fun makeSnippet(text: String, length: Int = 120): String {

        // Text that already fits is returned whole, with no ellipses.
        if (text.length <= length) return text

        var i = text.indexOf(searchQuery, ignoreCase = true)

        // Gives equal room on each side of the match. A 10-char query and length 120 leave 55
        // chars per side, so a match at 300 keeps 245 to 365.
        var snippetHalfStart = (length - searchQuery.length).div(2)
        val startIndex = max(i - snippetHalfStart, 0) // get a start index that is in bounds of the content.  Add or subtract the snipped half length for either side of the search term.
        val endIndex = min(i + searchQuery.length + snippetHalfStart, text.length) // Same thing as the get a start index but for the end section.

        // The two extra slots are for the leading and trailing ellipsis.
        return StringBuilder(length + 2).apply {
            if (startIndex > 0) append("…")
            append(text.substring(startIndex, endIndex).trim())
            if (endIndex < text.length) append("…")
        }.toString()
    }

    override fun doInBackground(vararg sections: Section) {
        // Starting sections
        // .getAllSections to build up a full list of every possible section including sub-sections
        // Loop over  each section, and search the section name & section text (html content) for the term
        // |- If found, publish a progress item for the search result.
        // |- If not found, move onto the next section.
        fun visit(section: Section) {
            val sectionText = section.text.stripHtml()

            // Do the section text first.  Prefer section text to section name.
            if (sectionText.contains(searchQuery, ignoreCase = true)) {
                // Cut the snippet before highlighting so the span offsets point into the shortened
                // text.
                val highlightedSnippet = highlightSnippet(makeSnippet(sectionText))
                val result = SearchResult(
                    section, highlightedSnippet,
                    eGuide.getSectionParents(section)
                )
                // Each section yields at most one result, and a text match hides a name match.
                publishProgress(result)
            } else if (section.name.contains(searchQuery, ignoreCase = true)) {
                val highlightedName = highlightSnippet(section.name)
                val result = SearchResult(
                    section, highlightedName,
                    eGuide.getSectionParents(section)
                )
                publishProgress(result)
            }
        }

        sections.forEach { section ->
            section.getAllSections(userData).forEach { visit(it) }
        }
    }

}
