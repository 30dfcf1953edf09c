/*
 * Covers the section screen and what it opens: the header, the HTML content and sub-section list,
 * login and team checks, a failed load, the routing of links tapped in the content, and the image
 * and table viewers. section launches SectionActivity for a slug and an optional query. It waits
 * for whichever comes first: the activity finishing, the list getting an adapter, or a dialog
 * appearing. Link routing is tested by calling SectionWebViewClient methods directly. Image and
 * table taps are tested by calling a JavaScriptListener built on the screen's web view and
 * section.
 */
package com.zalvalor.eguide

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.section.JavaScriptListener
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.section.SectionWebViewClient
import com.zalvalor.eguide.eguide.getDownloadedImageFile
import com.zalvalor.eguide.stubs.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** J4 sections, J5 links in section content, J6 image viewer, J7 table viewer. */
class SectionTest : ServerTest() {

    /**
     * Because the wait ends on any of its three outcomes, each caller must check for itself which
     * one happened.
     */
    fun section(slug: String, query: String? = null): SectionActivity {
        val activity = launch<SectionActivity>(SectionActivity.createIntent(app, "national-dairy-council", slug, query))
        waitFor { activity.isFinishing || activity.findViewById<ListView>(R.id.list).adapter != null || ShadowDialog.getLatestDialog() != null }
        return activity
    }

    private fun webView(activity: SectionActivity) = activity.findViewById<WebView>(R.id.web)

    @Test
    fun aSectionShowsItsHeaderContentAndSubSections() {
        val activity = section("calcium", query = "bones")
        val list = activity.findViewById<ListView>(R.id.list)
        val header = activity.findViewById<TextView>(R.id.text)
        assertEquals("Calcium", header.text.toString())
        // no colour or icon of its own: both come from its parent, Nutrition
        assertEquals(0xFF2E7D32.toInt(), (header.background as ColorDrawable).color)
        // The left drawable is waited for rather than read once.
        waitFor { header.compoundDrawables[0] != null }

        val page = shadowOf(webView(activity)).lastLoadDataWithBaseURL
        // The server's URL is the base, so relative links and images in the HTML resolve against
        // it.
        assertEquals(server.baseUrl, page.baseUrl)
        assertTrue(page.data.contains("Calcium builds strong bones"))
        assertTrue(page.data.contains(".txt-accent { color: #2e7d32; }"))
        // Both CSS rules come from one colour: 0x2E, 0x7D and 0x32 give hex #2e7d32 and rgb 46,
        // 125, 50, with 0.5 alpha for the translucent background.
        assertTrue(page.data.contains(".bg-accent-translucent { background-color: rgba(46, 125, 50, 0.5); }"))
        assertEquals(16, webView(activity).settings.defaultFontSize)
        // Positions start after the header views, so only sub-section rows are read.
        assertEquals(listOf("Vitamin D"), (list.headerViewsCount until list.count).map { list.getItemAtPosition(it).toString() })

        // loading the page hides the progress
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        // Robolectric's web view never finishes a load on its own, so onPageFinished is called by
        // hand. Before that call the progress must still show.
        shadowOf(webView(activity)).webViewClient.onPageFinished(webView(activity), page.baseUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)

        // a sub-section opens in its own screen
        list.performItemClick(View(activity), list.headerViewsCount, 0)
        assertEquals("vitamin-d", started(activity)!!.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
    }

    @Test
    fun loginAndTeamChecksAndAnUnknownSlug() {
        val loginNeeded = section("team-notes")
        // Without a login, the section closes with a toast and starts LoginActivity, carrying the
        // section intent as EXTRA_NEXT_INTENT.
        assertTrue(loginNeeded.isFinishing)
        assertEquals("Log in to view Team notes", ShadowToast.getTextOfLatestToast())
        started(loginNeeded)!!.let {
            assertEquals(LoginActivity::class.java.name, it.component!!.className)
            assertEquals("team-notes", it.getParcelableExtra<Intent>(LoginActivity.EXTRA_NEXT_INTENT)!!.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        }

        // logged in as a member of team 7 only
        app.accountManager.setUserLoggedIn(com.zalvalor.eguide.api.models.LoginResponse("nurse", "tok-nurse",
            setOf("national-dairy-council"), arrayOf(com.zalvalor.eguide.api.models.Team("Ward 7", 7))))
        // Being in team 7 opens team-notes. lab-notes closes with a toast and starts nothing, not
        // even the login screen.
        assertNotNull(section("team-notes").findViewById<ListView>(R.id.list).adapter)
        val otherTeam = section("lab-notes")
        assertTrue(otherTeam.isFinishing)
        assertEquals("You have no access to Lab notes", ShadowToast.getTextOfLatestToast())
        assertNull(started(otherTeam))

        val unknown = section("no-such-section")
        // An unknown slug shows an alert instead of a toast, and the activity finishes only after
        // the positive button is pressed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Section no-such-section was not found", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { unknown.isFinishing }
    }

    @Test
    fun aFailedLoadHidesTheProgressAndUpThenTakesTheDefaultWay() {
        server.stop()
        val activity = launch<SectionActivity>(SectionActivity.createIntent(app, "national-dairy-council", "calcium"))
        waitFor { activity.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
        // clickMenuItem returns false, so the activity leaves the up action to the default
        // handling.
        assertFalse(shadowOf(activity).clickMenuItem(android.R.id.home))
    }

    @Test
    fun linksInSectionContentAreRoutedByKind() {
        val activity = section("storage")
        val web = webView(activity)
        val client = shadowOf(web).webViewClient as SectionWebViewClient

        client.shouldOverrideUrlLoading(web, "section://calcium")
        assertEquals("calcium", started(activity)!!.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        client.shouldOverrideUrlLoading(web, "newtab:https://example.org/page")
        assertEquals(Uri.parse("https://example.org/page"), started(activity)!!.data)
        client.shouldOverrideUrlLoading(web, "https://example.org/leaflet.pdf?v=2")
        assertEquals(Intent.ACTION_VIEW, started(activity)!!.action)
        // a link into this app opens in the app, unless the setting says otherwise
        client.shouldOverrideUrlLoading(web, "https://content.example/link/eguide/campus-map")
        assertEquals(HomeActivity::class.java.name, started(activity)!!.component!!.className)
        // commit() writes at once, so the next call already sees the setting off and starts the
        // link with no component.
        app.sharedPreferences.edit().putBoolean("intercept-deep-links", false).commit()
        client.shouldOverrideUrlLoading(web, "https://content.example/link/eguide/campus-map")
        assertNull(started(activity)!!.component)

        // A mailto link becomes ACTION_SEND, with the address as a one-element EXTRA_EMAIL array
        // and the subject parameter as EXTRA_SUBJECT.
        client.shouldOverrideUrlLoading(web, "mailto:desk@example.org?subject=Fridge")
        started(activity)!!.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("desk@example.org", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
            assertEquals("Fridge", it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        // With checkActivities(true), starting an intent that no activity handles throws
        // ActivityNotFoundException. The client reports this in a dialog naming the address.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(web, "mailto:desk@example.org")
        assertEquals("No e-mail app found to write to desk@example.org",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        // a downloaded image is served from its file
        val url = "${server.baseUrl}/media/images/milk.png"
        // The request fields other than the URL are fixed GET values.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Before the file exists the request is not intercepted, and null lets the web view fetch
        // it itself.
        assertNull(client.shouldInterceptRequest(web, request))
        // Writing three bytes to the path getDownloadedImageFile gives for the URL is enough for
        // the client to serve them as image/png.
        getDownloadedImageFile(app, url).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val response = client.shouldInterceptRequest(web, request)!!
        assertEquals("image/png", response.mimeType)
        assertEquals(listOf<Byte>(1, 2, 3), response.data.readBytes().toList())
    }

    @Test
    fun imageAndTableTapsOpenTheirViewers() {
        val activity = section("nutrition")
        val web = webView(activity)
        // The listener is built directly, and the bundled section.js is checked to call the same
        // two methods, so taps on the page and these direct calls go through the same code.
        val listener = JavaScriptListener(activity, "national-dairy-council", web, activity.section)
        assertTrue(app.assets.open("section.js").reader().readText().let { "app.onImageClicked(" in it && "app.onTableClicked(" in it })

        // An image given by URL is passed on by URL, and ImageActivity hides its progress once the
        // drawable is set.
        listener.onImageClicked("${server.baseUrl}/media/images/milk.png")
        val byUrl = started(activity)!!
        val image = launch<ImageActivity>(byUrl)
        waitFor { image.findViewById<ImageView>(R.id.img).drawable != null }
        assertEquals(View.GONE, image.findViewById<View>(R.id.progress).visibility)

        // A 4 by 4 PNG is encoded as a base64 data URI, with NO_WRAP so it has no line breaks. The
        // listener passes its bytes as img-bytes, and ImageActivity also accepts the data URI
        // directly.
        val png = ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val dataUri = "data:image/png;base64," + android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP)
        listener.onImageClicked(dataUri)
        val byBytes = started(activity)!!
        assertNotNull(byBytes.getByteArrayExtra("img-bytes"))
        assertNotNull(launch<ImageActivity>(byBytes).findViewById<ImageView>(R.id.img).drawable)
        assertNotNull(launch<ImageActivity>(ImageActivity.createIntent(app, dataUri)).findViewById<ImageView>(R.id.img).drawable)

        listener.onTableClicked("<table><tr><td>Milk</td></tr></table>", "Calcium per cup")
        val table = launch<TableActivity>(started(activity)!!)
        val tableWeb = table.findViewById<WebView>(R.id.web)
        waitFor { shadowOf(tableWeb).lastLoadDataWithBaseURL != null }
        assertEquals("Calcium per cup", table.title)
        // endsWith checks that the table HTML comes last on the page. Overview mode zooms the page
        // out to fit its width.
        assertTrue(shadowOf(tableWeb).lastLoadDataWithBaseURL.data.endsWith("<table><tr><td>Milk</td></tr></table>"))
        assertTrue(tableWeb.settings.loadWithOverviewMode)
        // without a name the table takes its section's
        listener.onTableClicked("<table></table>", null)
        val unnamed = launch<TableActivity>(started(activity)!!)
        waitFor { shadowOf(unnamed.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL != null }
        assertEquals("Nutrition", unnamed.title)
    }
}
