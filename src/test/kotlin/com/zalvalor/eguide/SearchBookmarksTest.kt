/*
 * Exercises search and bookmarks for one eGuide. search launches SearchActivity with a query and
 * an optional root section slug, waits until the progress is gone, and returns the activity
 * together with the adapter's items as SearchResult objects. The tests check result order, path
 * strings, trimmed snippets and highlight spans, a search scoped to one section with its Search
 * all snackbar, and the empty text. For bookmarks they check add and remove through the section
 * menu and the bookmarks list. bookmark turns the callback lookup of app.bookmarks into a plain
 * return value so that later checks can poll it.
 */
package com.zalvalor.eguide

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.google.android.material.snackbar.Snackbar
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.search.SearchResult
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.stubs.waitFor
import com.zalvalor.eguide.utils.stripHtml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J8 search, J9 bookmarks. */
class SearchBookmarksTest : ServerTest() {

    private fun search(query: String, rootSection: String? = null): Pair<SearchActivity, List<SearchResult>> {
        val activity = launch<SearchActivity>(SearchActivity.createIntent(app, "national-dairy-council", query, rootSection))
        val list = activity.findViewById<ListView>(R.id.list)
        waitFor { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        // A null adapter counts as 0, so a search that never sets one returns an empty list
        // instead of failing.
        return activity to (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it) as SearchResult }
    }

    @Test
    fun searchFromTheHomeBoxListsMatchesWithPathAndHighlightedSnippet() {
        returningUser()
        val home = launch<HomeActivity>()
        val searchView = shadowOf(home).optionsMenu.findItem(R.id.menu_search).actionView as SearchView
        // Submitting from the home menu's SearchView must start SearchActivity. The query is then
        // taken from that intent's extra, so the handoff from home is tested as well.
        searchView.setQuery("calcium", true)
        val intent = started(home)!!
        assertEquals(SearchActivity::class.java.name, intent.component!!.className)

        val (activity, results) = search(intent.getStringExtra(SearchActivity.EXTRA_QUERY)!!)
        // "Dairy science" mentions calcium too, but needs level 5
        assertEquals(listOf("Nutrition", "Nutrition > Calcium", "Nutrition > Calcium > Vitamin D", "Storage"), results.map { it.pathString })
        val long = results[1].snippet.toString()
        // The second result's snippet is cut: it keeps the start of the text, ends in an ellipsis,
        // and is at most 122 characters long including the ellipsis.
        assertTrue(long.startsWith("Calcium builds") && long.endsWith("…") && long.length <= 122)
        // single() fails unless the first snippet carries exactly one BackgroundColorSpan. The
        // text inside that span must be the word that was searched for.
        val span = (results[0].snippet as Spanned).let { it.getSpans(0, it.length, BackgroundColorSpan::class.java).single() to it }
        assertEquals("calcium", span.second.subSequence(span.second.getSpanStart(span.first), span.second.getSpanEnd(span.first)).toString())

        activity.findViewById<ListView>(R.id.list).performItemClick(View(activity), 1, 0)
        // Opening a result passes on both the section slug and the query.
        started(activity)!!.let {
            assertEquals("calcium", it.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
            assertEquals("calcium", it.getStringExtra(SectionActivity.EXTRA_SEARCH_QUERY))
        }
    }

    @Test
    fun textMatchesComeBeforeNameMatchesAndNoMatchShowsTheEmptyText() {
        val cheese = search("cheese").second
        // Calcium's text names cheese; Cheese has no text, only its name
        assertEquals(listOf("Calcium", "Cheese"), cheese.map { it.section.name })
        // A match on the name only uses the section name as its snippet.
        assertEquals("Cheese", cheese[1].snippet.toString())

        val (activity, none) = search("zzz")
        assertTrue(none.isEmpty())
        // The empty text quotes the query.
        assertEquals("No results for \"zzz\"", activity.findViewById<TextView>(R.id.empty).text.toString())
    }

    @Test
    fun searchInASectionOffersSearchingAll() {
        val section = launch<SectionActivity>(SectionActivity.createIntent(app, "national-dairy-council", "storage"))
        waitFor { section.findViewById<ListView>(R.id.list).adapter != null }
        (shadowOf(section).optionsMenu.findItem(R.id.menu_search).actionView as SearchView).setQuery("calcium", true)
        val intent = started(section)!!
        // A search started inside a section carries that section's slug as its root.
        assertEquals("storage", intent.getStringExtra(SearchActivity.EXTRA_ROOT_SECTION_SLUG))

        val (activity, inSection) = search("calcium", "storage")
        // Scoped to storage, only Storage remains of the four results the full search gave.
        assertEquals(listOf("Storage"), inSection.map { it.pathString })
        // The snackbar's action is found by the Material library's own id. Tapping Search all must
        // bring back the four results of the unscoped search.
        val snackbar = activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        assertEquals("Search all", (snackbar as TextView).text.toString())
        snackbar.performClick()
        val list = activity.findViewById<ListView>(R.id.list)
        waitFor { activity.findViewById<View>(R.id.progress).visibility == View.GONE && list.adapter.count == 4 }
    }

    /**
     * getBookmark answers through a callback, possibly later. The done flag records that the
     * callback ran even when the answer is null, so an absent bookmark can be told apart from an
     * answer that has not arrived yet.
     */
    private fun bookmark(section: String): Bookmark? {
        var result: Bookmark? = null
        var done = false
        app.bookmarks.getBookmark("national-dairy-council", section) { result = it; done = true }
        waitFor { done }
        return result
    }

    @Test
    fun bookmarksAreAddedAndRemovedFromTheSectionMenuAndListed() {
        val empty = launch<BookmarksActivity>(BookmarksActivity.createIntent(app, "national-dairy-council"))
        val emptyList = loadedList(empty)
        assertEquals(0, emptyList.adapter.count)
        assertEquals("No bookmarks yet", empty.findViewById<TextView>(R.id.empty).text.toString())

        val section = launch<SectionActivity>(SectionActivity.createIntent(app, "national-dairy-council", "calcium"))
        waitFor { section.findViewById<ListView>(R.id.list).adapter != null }
        val menu = shadowOf(section).optionsMenu
        assertTrue(menu.findItem(R.id.menu_bookmark_add).isVisible)
        shadowOf(section).clickMenuItem(R.id.menu_bookmark_add)
        // Adding is asynchronous, so the stored bookmark is polled through bookmark before the
        // menu is checked.
        waitFor { bookmark("calcium") != null }
        // onPrepareOptionsMenu is called by hand so the menu reflects the new bookmark, after
        // which add is hidden and remove is shown.
        section.onPrepareOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.menu_bookmark_add).isVisible)
        assertTrue(menu.findItem(R.id.menu_bookmark_remove).isVisible)

        val bookmarks = launch<BookmarksActivity>(BookmarksActivity.createIntent(app, "national-dairy-council"))
        val list = bookmarks.findViewById<ListView>(R.id.list)
        waitFor { list.adapter?.count == 1 }
        // The row item's toString gives the section name.
        assertEquals("Calcium", list.adapter.getItem(0).toString())
        list.performItemClick(View(bookmarks), 0, 0)
        assertEquals("calcium", started(bookmarks)!!.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))

        shadowOf(section).clickMenuItem(R.id.menu_bookmark_remove)
        waitFor { bookmark("calcium") == null }
        // Once removal completes, the activity's own bookmark field is cleared too.
        assertNull(section.bookmark)
    }

    @Test
    fun searchTextKeepsWhatLiesBetweenTwoComments() {
        // Tags and comments are dropped, but the words between two comments are kept in their
        // place.
        assertEquals("Milk keeps for a week", "<p>Milk <!-- a -->keeps<!-- b --> for a week</p>".stripHtml())
    }
}
