/*
 * Drives the eGuide list, institution group list, walkthrough and login screens against the test
 * server, checking row order, lock icons, filtering, offline fallbacks and account state. State
 * carries between screens through the application object: the institution manager, account
 * manager, loader cache and walkthrough preferences. That is why most tests set the institution
 * group first. One test changes BuildConfig's global slug array and restores it in a finally
 * block.
 */
package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.paginated.EGuideListResponse
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.db.entities.DownloadedContent
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.eguide_list.HierarchicalEGuideAdapter
import com.zalvalor.eguide.eguide_list.InstitutionListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.stubs.waitFor
import com.zalvalor.eguide.walkthrough.WalkthroughActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J12 eGuide list, J13 institution groups and walkthrough, J14 login and logout. */
class EGuideListLoginTest : ServerTest() {

    private fun eGuideList(): Pair<EGuideListActivity, ListView> {
        val activity = launch<EGuideListActivity>()
        val list = activity.findViewById<ListView>(R.id.list)
        // The empty view gets text only on failure, so waiting for either condition covers both
        // the loaded and the error case.
        waitFor { list.adapter != null || activity.findViewById<TextView>(R.id.empty).text.isNotEmpty() }
        return activity to list
    }

    /**
     * compoundDrawables is ordered left, top, right, bottom, so index 2 is the right-hand icon; a
     * null convertView forces a freshly inflated row.
     */
    private fun rightIcon(list: ListView, position: Int) =
        shadowOf((list.adapter.getView(position, null, list) as TextView).compoundDrawables[2]).createdFromResId

    @Test
    fun allEGuidesAreGroupedUnderSortedHeadersWithLockIconsAndFiltered() {
        // With no group chosen the list holds the eGuides of every group, as the next assertion
        // shows.
        app.institutionManager.setInstitutionGroup(null)
        val (activity, list) = eGuideList()
        // Group headers and eGuides share one list: each header is followed by its eGuides, and
        // headers are sorted by name.
        assertEquals(listOf("Hospitals", "Dairy Guide", "Universities", "Clinical Handbook", "Campus Map"), rows(list))
        // Position 3 is Clinical Handbook, which needs a login; the open Dairy Guide at position 1
        // has no right-hand icon.
        assertEquals(R.drawable.ic_locked, rightIcon(list, 3))
        assertNull((list.adapter.getView(1, null, list) as TextView).compoundDrawables[2])

        // a login-required eGuide asks to log in; an open one opens
        list.performItemClick(View(activity), 3, 0)
        // Tapping the locked row toasts and starts LoginActivity instead of opening the eGuide.
        assertEquals("Log in to open Clinical Handbook", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, started(activity)!!.component!!.className)
        list.performItemClick(View(activity), 1, 0)
        assertEquals("national-dairy-council", started(activity)!!.getStringExtra("eguide-slug"))
        assertTrue(activity.isFinishing)

        // eGuides of no group come first, in their own order
        val ungrouped = listOf("Alpha", "Beta").map { EGuide(0, 0, false, it, it.lowercase(),
            com.zalvalor.eguide.api.models.Institution(), null, "", "", null, null, null, null, null) }
        // The eGuides of the shown list are reused, with headers dropped by filterIsInstance, and
        // the new adapter regroups them behind the two ungrouped ones.
        val grouped = HierarchicalEGuideAdapter(activity, ungrouped + (list.adapter as HierarchicalEGuideAdapter)
            .let { adapter -> (0 until adapter.count).map { adapter.getItem(it) }.filterIsInstance<EGuide>() }, emptySet())
        assertEquals(listOf("Alpha", "Beta", "Hospitals", "Dairy Guide"), (0 until 4).map { grouped.getItem(it).toString() })

        (list.adapter as HierarchicalEGuideAdapter).filter.filter("dosage")
        // Filtering runs asynchronously; only Clinical Handbook matches, and it keeps its group
        // header.
        waitFor { list.adapter.count == 2 }
        assertEquals(listOf("Universities", "Clinical Handbook"), rows(list))

        // the query survives recreation
        val controller = Robolectric.buildActivity(EGuideListActivity::class.java).setup()
        controller.get().searchString = "dosage"
        val recreatedList = controller.recreate().get().findViewById<ListView>(R.id.list)
        waitFor { recreatedList.adapter?.count == 2 }
    }

    @Test
    fun aChosenGroupOrHardcodedGroupsFilterTheListAndLoginUnlocks() {
        app.institutionManager.setInstitutionGroup(null)
        // A global var changed for this test only; the finally block puts null back so later tests
        // see every group again.
        BuildConfig.INSTITUTION_GROUP_SLUGS = arrayOf("universities", "pharmacies")
        try {
            // A new InstitutionManager is built while the slugs are set and swapped into the app
            // in place of the usual one.
            val hardcoded = com.zalvalor.eguide.eguide.InstitutionManager(app)
            app.institutionManager = hardcoded
            // Only the Universities group appears, although pharmacies is also listed.
            assertEquals(listOf("Universities", "Clinical Handbook", "Campus Map"), rows(eGuideList().second))
        } finally {
            BuildConfig.INSTITUTION_GROUP_SLUGS = null
        }
        // Swapped again for a manager built after the slugs were reset to null.
        app.institutionManager = com.zalvalor.eguide.eguide.InstitutionManager(app)
        app.institutionManager.setInstitutionGroup(groups().first { it.slug == "universities" })
        // Logs in as a user whose eGuide set includes clinical-handbook, which turns its lock into
        // an unlocked icon.
        app.accountManager.setUserLoggedIn(com.zalvalor.eguide.api.models.LoginResponse("nurse", "tok-nurse",
            setOf("clinical-handbook"), arrayOf()))
        val (activity, list) = eGuideList()
        // With a single group chosen the rows hold no header, so Clinical Handbook is at position
        // 0.
        assertEquals(listOf("Clinical Handbook", "Campus Map"), rows(list))
        assertEquals(R.drawable.ic_unlocked, rightIcon(list, 0))
        // The title is set to the group's name asynchronously.
        waitFor { activity.title == "Universities" }
    }

    /**
     * Parses the groups from the stub content server's data file, read relative to the working
     * directory.
     */
    private fun groups() = com.google.gson.Gson().fromJson(
        java.io.File("stubs/content-server/data/institution-groups.json").readText(),
        Array<com.zalvalor.eguide.api.models.InstitutionGroup>::class.java)

    @Test
    fun offlineTheStoredListShowsOnlyDownloadedEGuidesAndOtherErrorsTheirMessage() {
        app.institutionManager.setInstitutionGroup(null)
        eGuideList()
        // the list's shortcuts are made in the background, fetching icons from the server
        waitFor { app.getSystemService(android.content.pm.ShortcutManager::class.java).dynamicShortcuts.size == 3 }
        // A made-up row marks campus-map as downloaded; the DAO is called off the main thread,
        // which Room needs.
        Thread { app.database.downloadedContentDao.addContent(DownloadedContent("campus-map", "x", "y", 1)) }.apply { start(); join() }
        server.stop()
        // Clearing Volley's cache keeps cached responses from standing in for the stopped server.
        app.volley.requestQueue.cache.clear()
        val (activity, list) = eGuideList()
        // Offline, the stored list is shown cut down to downloaded eGuides, with their group
        // header.
        assertEquals(listOf("Universities", "Campus Map"), rows(list))
        assertEquals("Offline: showing downloaded eGuides only",
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        // a background task may answer null
        var answered = false
        com.zalvalor.eguide.utils.doAsync({ null }) { answered = it == null }
        waitFor { answered }

        // Without the stored list file there is nothing to fall back on, so the empty view shows
        // the error.
        assertTrue(com.zalvalor.eguide.eguide.getEGuideListFile(app).delete())
        val (failed, _) = eGuideList()
        assertEquals("No internet connection", failed.findViewById<TextView>(R.id.empty).text.toString())
    }

    @Test
    fun aVanishedGroupReturnsToTheGroupListAndTheMenuActsOnTheList() {
        // A group absent from the server's data.
        app.institutionManager.setInstitutionGroup(com.zalvalor.eguide.api.models.InstitutionGroup(9, 9, null, "", "Gone", "gone"))
        val (gone, _) = eGuideList()
        // The list finishes once loading shows the group is missing, so the test waits.
        waitFor { gone.isFinishing }
        assertEquals("The selected institution group no longer exists", ShadowToast.getTextOfLatestToast())
        assertEquals(InstitutionListActivity::class.java.name, started(gone)!!.component!!.className)

        app.institutionManager.setInstitutionGroup(null)
        val (activity, _) = eGuideList()
        val menu = shadowOf(activity).optionsMenu
        assertTrue(menu.findItem(R.id.menu_login).isVisible)
        assertFalse(menu.findItem(R.id.menu_logout).isVisible)
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        assertEquals(AboutAppActivity::class.java.name, started(activity)!!.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.menu_change_institution)
        // Changing institution clears the chosen group before starting the group list.
        assertFalse(app.institutionManager.isInstitutionGroupSelected())
        assertEquals(InstitutionListActivity::class.java.name, started(activity)!!.component!!.className)
    }

    @Test
    fun institutionGroupsAreListedChosenAndCachedForOffline() {
        val activity = launch<InstitutionListActivity>()
        // A first launch, before the walkthrough is complete, starts WalkthroughActivity.
        assertEquals(WalkthroughActivity::class.java.name, started(activity)!!.component!!.className)
        val list = loadedList(activity)
        // The list has one header view, so groups start at position 1 and count includes the
        // header.
        assertEquals(1, list.headerViewsCount)
        assertEquals(listOf("Hospitals", "Universities"), (1 until list.count).map { list.getItemAtPosition(it).toString() })
        // getChildAt counts from the first visible row, so the offset turns adapter position 2
        // into a child index.
        val row = list.getChildAt(2 - list.firstVisiblePosition)
        list.performItemClick(row, 2, 0)
        assertEquals("universities", app.institutionManager.getInstitutionGroupSlug())
        // the next screen grows from the tapped row
        val options = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EGuideListActivity::class.java.name, options.intent.component!!.className)
        // The launch options carry the tapped row's on-screen Y as the animation start.
        assertEquals(IntArray(2).also { row.getLocationOnScreen(it) }[1], options.options.getInt("android:activity.animStartY"))
        assertTrue(row.y > 0)

        shadowOf(activity).clickMenuItem(R.id.menu_all_eguides)
        assertTrue(app.institutionManager.showingAllEGuides() && app.institutionManager.isInstitutionGroupSelected())

        server.stop()
        app.volley.requestQueue.cache.clear()
        val offline = launch<InstitutionListActivity>()
        val offlineList = loadedList(offline)
        // Offline and with Volley's cache cleared, the header and both groups still appear.
        assertEquals(3, offlineList.count)
    }

    @Test
    fun theWalkthroughPagesOnAndIsNotShownOnceCompleted() {
        val walkthrough = launch<WalkthroughActivity>()
        val pager = walkthrough.findViewById<ViewPager>(R.id.pager)
        val progress = walkthrough.findViewById<ProgressBar>(R.id.progress)
        // Three pages; the bar starts at 1 of 3, and each Next moves the page and the bar on by
        // one.
        assertEquals(3, pager.adapter!!.count)
        assertEquals("Welcome", pager.adapter!!.getPageTitle(0))
        assertEquals(1 to 3, progress.progress to progress.max)
        val next = walkthrough.findViewById<ImageButton>(R.id.btnNext)
        next.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(2, progress.progress)
        next.performClick()
        // The first tap reaches the last page and the second, on the last page, finishes the
        // walkthrough.
        next.performClick()
        assertTrue(walkthrough.isFinishing)
        assertTrue(app.isWalkthroughComplete)
        assertNull(started(launch<InstitutionListActivity>()))

        // Clearing that preferences file resets isWalkthroughComplete to false; commit() writes
        // before returning.
        app.getSharedPreferences("walkthrough", 0).edit().clear().commit()
        val skipped = launch<WalkthroughActivity>()
        skipped.findViewById<Button>(R.id.btnSkip).performClick()
        assertTrue(skipped.isFinishing && app.isWalkthroughComplete)
    }

    private fun login(activity: LoginActivity, username: String, password: String) {
        activity.findViewById<EditText>(R.id.editUsername).setText(username)
        activity.findViewById<EditText>(R.id.editPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun loginChecksFieldsAndCredentialsThenStoresTheAccountAndContinues() {
        val next = Intent(app, HomeActivity::class.java).putExtra("eguide-slug", "clinical-handbook")
        val activity = launch<LoginActivity>(LoginActivity.createIntent(app, "clinical-handbook", next))
        // The request-login button appears asynchronously, after the screen has loaded.
        waitFor { activity.findViewById<View>(R.id.btnRequestLogin).visibility == View.VISIBLE }
        assertEquals("Clinical Handbook", activity.title)
        activity.findViewById<View>(R.id.btnRequestLogin).performClick()
        // The request-login button starts an email to a single address.
        assertEquals("access@example.org", started(activity)!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        val password = activity.findViewById<EditText>(R.id.editPassword)
        // Empty fields are caught before any request: an empty username marks the username field,
        // an empty password the password field.
        login(activity, "", "x")
        assertEquals("Enter your username", activity.findViewById<EditText>(R.id.editUsername).error.toString())
        login(activity, "nurse", "")
        assertEquals("Enter your password", password.error.toString())
        login(activity, "nurse", "wrong")
        // A wrong password is rejected by the server, so its error arrives asynchronously.
        waitFor { password.error != null }
        assertEquals("Invalid username or password", password.error.toString())
        // a real user without this eGuide
        password.error = null
        // The earlier error was cleared so the wait below sees a new one; this user's credentials
        // are valid but give no access to clinical-handbook.
        login(activity, "student", "books")
        waitFor { password.error != null }
        assertFalse(app.accountManager.isLoggedIn())

        // A cache entry placed before login, to show that a successful login empties the cache.
        app.eGuideLoader.eGuideCache.put("x", Pair(com.zalvalor.eguide.api.models.EGuideContent(), com.zalvalor.eguide.api.models.EGuideMeta("", 1, 1, "")))
        login(activity, "nurse", "secret")
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The stored auth string combines username and token as ApiKey username:token.
        assertEquals("ApiKey nurse:tok-nurse", app.accountManager.getAuthString())
        // The slugs and team ids come from the server's login answer, which includes
        // national-dairy-council beyond the eGuide asked for.
        assertEquals(setOf("clinical-handbook", "national-dairy-council"), app.accountManager.getEguideSlugs())
        assertEquals(setOf(7), app.accountManager.teamIds)
        assertEquals(0, app.eGuideLoader.eGuideCache.size())
        assertEquals("clinical-handbook", started(activity)!!.getStringExtra("eguide-slug"))

        // logging out from the list clears the account and draft mode; requests go without the key
        app.eGuideManager.setEGuideDraft("clinical-handbook", true)
        app.institutionManager.setInstitutionGroup(null)
        val (list, _) = eGuideList()
        shadowOf(list).clickMenuItem(R.id.menu_logout)
        assertFalse(app.accountManager.isLoggedIn())
        assertFalse(app.eGuideManager.isDraftEGuide("clinical-handbook"))
        val request = GsonRequest(url = "${server.baseUrl}/api-v2/eguide/", listener = { _: EGuideListResponse -> },
            cls = EGuideListResponse::class, accountManager = app.accountManager)
        // Logged out, a request given the account manager sends no Authorization header.
        assertFalse(request.headers.containsKey("Authorization"))
        // parameter values reach the server whole
        val search = GsonRequest(url = "${server.baseUrl}/api-v2/eguide/", listener = { _: EGuideListResponse -> },
            cls = EGuideListResponse::class, getParams = mapOf("slug" to "milk & cheese"))
        // Values are form-encoded, the space as + and & as %26, and each pair ends with &.
        assertEquals("${server.baseUrl}/api-v2/eguide/?slug=milk+%26+cheese&", search.url)
    }
}
