/*
 * Swaps FirebaseAnalytics for a Robolectric shadow that appends every logged event to one shared
 * list, then opens five screens and a search and checks what was recorded. Screen checks read the
 * latest eguide_screen_view event, while the search check reads the very last event and the Sentry
 * breadcrumbs. The list lives in a companion object and outlives each test, so the test clears it
 * before launching anything.
 */
package com.zalvalor.eguide

import android.os.Bundle
import androidx.appcompat.widget.SearchView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.SimpleInformation
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records what the app logs to Firebase Analytics. */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // A null bundle is stored as an empty one, so readers can call getString without a null
        // check.
        events += name to (params ?: Bundle())
    }

    companion object {
        val events = mutableListOf<Pair<String, Bundle>>()
    }
}

/** J22: screens and tracked actions reach analytics with their names and extras; log lines become breadcrumbs. */
@Config(shadows = [ShadowFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class AnalyticsTest : ServerTest() {

    /**
     * Other events logged after a screen view are skipped; throws NoSuchElementException if no
     * screen view was logged.
     */
    private fun lastScreen(): Bundle = ShadowFirebaseAnalytics.events.last { it.first == "eguide_screen_view" }.second

    @Test
    fun screensAndEventsAreTrackedWithTheirExtras() {
        ShadowFirebaseAnalytics.events.clear()
        launch<ImageActivity>(ImageActivity.createIntent(app, "${server.baseUrl}/media/logo.png"))
        lastScreen().let {
            assertEquals("ImageActivity", it.getString("screen_name"))
            assertEquals("${server.baseUrl}/media/logo.png", it.getString("image-src"))
            // The intent holds only the image URL, yet the event still carries an eGuide slug.
            assertEquals("national-dairy-council", it.getString("eguide_slug"))
        }
        launch<SearchActivity>(SearchActivity.createIntent(app, "campus-map", " milk ", "library"))
        lastScreen().let {
            assertEquals("Search Results", it.getString("screen_name"))
            // The query was passed as " milk " and is recorded trimmed.
            assertEquals("milk", it.getString("query"))
            assertEquals("library", it.getString("section_slug"))
            assertEquals("campus-map", it.getString("eguide_slug"))
        }
        launch<SectionActivity>(SectionActivity.createIntent(app, "campus-map", "library"))
        assertEquals("library", lastScreen().getString("section_slug"))
        launch<InformationDetailActivity>(InformationDetailActivity.createIntent(app, "campus-map", SimpleInformation("Hours", "<p>9-5</p>")))
        assertEquals("Information Screen" to "Hours", lastScreen().let { it.getString("screen_name") to it.getString("information-name") })
        launch<TableActivity>(TableActivity.createIntent(app, "campus-map", "<table></table>", "Rooms", null))
        assertEquals("Table" to "Rooms", lastScreen().let { it.getString("screen_name") to it.getString("table-name") })

        // Without this, HomeActivity opens the disclaimer first, as HomeTest shows.
        returningUser()
        val home = launch<HomeActivity>()
        (shadowOf(home).optionsMenu.findItem(R.id.menu_search).actionView as SearchView).setQuery("cheese", true)
        // Submitting the query logs the search event last, so no filtering by name is needed.
        ShadowFirebaseAnalytics.events.last().let { (name, params) ->
            assertEquals("search", name)
            assertEquals("Home Screen", params.getString("screen_name"))
            assertEquals("ui_action", params.getString("category"))
            assertEquals("cheese", params.getString("label"))
        }
        // The same label reaches Sentry as a breadcrumb named search.
        assertTrue(Sentry.getContext().breadcrumbs.any { it.message == "search" && it.data["label"] == "cheese" })
    }
}
