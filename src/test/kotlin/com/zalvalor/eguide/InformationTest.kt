/*
 * Drives the information screens of one eGuide against the test server: the list screen, a detail
 * page opened by position or by slug, the about-eGuide screen before and after the server stops,
 * and the about-app screen. Each test launches an activity from its createIntent factory and waits
 * for its asynchronous load. It then checks views, the HTML handed to the web view through
 * Robolectric's shadow, the intents that were started, and toasts. The about-eGuide test depends
 * on order: the first launch must succeed while the server runs, and only then is the server
 * stopped for the second launch.
 */
package com.zalvalor.eguide

import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.information.AboutEGuideActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.stubs.waitFor
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J10 information pages, J11 about screens. */
class InformationTest : ServerTest() {

    @Test
    fun theListOffersIntroductionTermsInformationsAndAboutPagesWhichOpenTheirPages() {
        val activity = launch<InformationListActivity>(InformationListActivity.createIntent(app, "national-dairy-council"))
        val list = loadedList(activity)
        // The five rows come in a fixed order, so the positions clicked below are 1 for Terms of
        // use, 3 for About Dairy Guide and 4 for About the app.
        assertEquals(listOf("Introduction", "Terms of use", "Contacts", "About Dairy Guide", "About the app"), rows(list))

        // The intent started by the click is launched again so that the page title and the HTML
        // given to loadDataWithBaseURL can be checked on a real detail screen.
        list.performItemClick(View(activity), 1, 0)
        val terms = launch<InformationDetailActivity>(started(activity)!!)
        assertEquals("Terms of use", terms.title)
        assertTrue(shadowOf(terms.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data.contains("Advice only"))

        list.performItemClick(View(activity), 3, 0)
        assertEquals(AboutEGuideActivity::class.java.name, started(activity)!!.component!!.className)
        // Row 4 is checked only by the eguide-slug extra its intent carries, not by its target
        // class.
        list.performItemClick(View(activity), 4, 0)
        assertEquals("national-dairy-council", started(activity)!!.getStringExtra("eguide-slug"))
    }

    @Test
    fun aPageIsFoundBySlugAndAnUnknownSlugClosesWithAToast() {
        val contacts = launch<InformationDetailActivity>(InformationDetailActivity.createIntent(app, "national-dairy-council", "contacts"))
        // Waiting on the title covers the asynchronous lookup by slug before the HTML is read.
        waitFor { contacts.title == "Contacts" }
        assertTrue(shadowOf(contacts.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data.contains("555 0100"))

        val unknown = launch<InformationDetailActivity>(InformationDetailActivity.createIntent(app, "national-dairy-council", "nothing"))
        // An unknown slug finishes the activity, and the toast quotes the slug exactly as it was
        // given.
        waitFor { unknown.isFinishing }
        assertEquals("Information nothing was not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutEGuideShowsItsDetailsWithTheInstitutionOrWithoutWhenThatFails() {
        val about = launch<AboutEGuideActivity>(AboutEGuideActivity.createIntent(app, "national-dairy-council"))
        val text = about.findViewById<TextView>(R.id.tvAbout)
        waitFor { text.text.isNotEmpty() }
        // The exact string fixes the field order, the blank line before the changelog and every
        // newline.
        assertEquals("Dairy Guide\nSlug: national-dairy-council\nInstitution: North Hospital\nVersion: 3\n\nChangelog:\nAdded storage advice",
            text.text.toString())
        assertEquals("Dairy Guide", about.findViewById<TextView>(R.id.tvName).text.toString())

        // the eGuide stays cached; the institution's endpoint is gone
        server.stop()
        val offline = launch<AboutEGuideActivity>(AboutEGuideActivity.createIntent(app, "national-dairy-council"))
        val offlineText = offline.findViewById<TextView>(R.id.tvAbout)
        waitFor { offlineText.text.isNotEmpty() }
        // When the institution request fails, the label is kept with an empty value and the
        // progress is still hidden.
        assertTrue(offlineText.text.contains("Institution: \n"))
        assertEquals(View.GONE, offline.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun anUnknownEGuideShowsItsErrorOnScreenInPlaceOfTheProgress() {
        val about = launch<AboutEGuideActivity>(AboutEGuideActivity.createIntent(app, "no-such-slug"))
        val error = about.findViewById<TextView>(R.id.tvError)
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("Not found", error.text.toString())
        // isShown also needs every parent to be visible, so the error really is on screen and not
        // only flagged visible.
        assertTrue(error.isShown)
        assertEquals(View.GONE, about.findViewById<View>(R.id.progress).visibility)

        val list = launch<InformationListActivity>(InformationListActivity.createIntent(app, "no-such-slug"))
        // The list screen reports the same failure in its own tvError view.
        waitFor { list.findViewById<View>(R.id.tvError).isShown }
        assertEquals(View.GONE, list.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun aboutAppShowsTheVersionAndPushChannelAndCreditsOnLongPress() {
        val about = launch<AboutAppActivity>(AboutAppActivity.createIntent(app))
        val text = about.findViewById<TextView>(R.id.tvAbout).text.toString()
        assertTrue(text.startsWith("Version 5.15.2"))
        // The channel id is read from UAirship.shared(), so the check holds for whatever id the
        // test run gets.
        assertTrue(text.endsWith("Push channel: " + UAirship.shared().pushManager.channelId))
        // The credits stay hidden until the name is long-pressed.
        assertEquals(View.GONE, about.findViewById<View>(R.id.tvCredits).visibility)
        about.findViewById<View>(R.id.tvName).performLongClick()
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.tvCredits).visibility)
    }
}
