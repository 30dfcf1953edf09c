/*
 * Drives the settings screen for one eGuide against the content server from ServerTest, checking
 * each preference by its effect on the app's managers, a started service, a section page, the home
 * screen and app shortcuts, not just its own checked state. settings() launches the activity and
 * pulls its preference fragment out of android.R.id.content, and pref() looks a preference up by
 * key. Results that arrive later, through broadcasts or answers from the server, are awaited with
 * waitFor, which runs the main looper.
 */
package com.zalvalor.eguide

import android.content.Intent
import android.content.pm.ShortcutManager
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.updateEGuideAppShortcuts
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.settings.SettingsFragment
import com.zalvalor.eguide.stubs.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J17 settings, J21 app shortcuts. */
class SettingsTest : ServerTest() {

    /**
     * The cast to PreferenceFragmentCompat throws if android.R.id.content holds some other
     * fragment, so a layout change fails here rather than at a later lookup.
     */
    private fun settings(slug: String): Pair<SettingsActivity, PreferenceFragmentCompat> {
        val activity = launch<SettingsActivity>(SettingsActivity.createIntent(app, slug))
        return activity to activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
    }

    /**
     * The !! makes a key the fragment does not define fail the test at lookup instead of as a null
     * later on.
     */
    private inline fun <reified P : Preference> PreferenceFragmentCompat.pref(key: String) = findPreference<P>(key)!!

    @Test
    fun pushOfflineAndFontSettingsActOnTheEGuide() {
        // Nothing logs in here, which is why the log-out and draft entries are expected to be
        // hidden at the end of this test.
        val (_, fragment) = settings("national-dairy-council")
        val push = fragment.pref<SwitchPreferenceCompat>(SettingsFragment.PREF_PUSH_NOTIFICATIONS)
        assertFalse(push.isChecked)
        // Clicking an unchecked switch turns it on; the assertion then reads the push manager, so
        // the fragment must pass the change on, not just store it.
        push.performClick()
        assertTrue(app.pushManager.isPushEnabledForEGuide("national-dairy-council"))

        val offline = fragment.pref<SwitchPreferenceCompat>(SettingsFragment.PREF_OFFLINE_ACCESS)
        assertFalse(offline.isChecked)
        offline.performClick()
        // The downloading text is checked at once, before any download result is sent.
        assertEquals("Downloading content…", offline.summaryOn)
        // nextStartedService removes and returns the oldest service intent Robolectric recorded,
        // so the downloader must be the first service the click started.
        shadowOf(app).nextStartedService.let {
            assertEquals(EGuideDownloaderService::class.java.name, it.component!!.className)
            assertEquals("national-dairy-council", it.getStringExtra(EGuideDownloaderService.EXTRA_EGUIDE_SLUG))
        }
        // A failed finish broadcast is expected to turn the switch back off; the receiver runs on
        // the main looper, hence the waitFor below.
        app.sendBroadcast(Intent(EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED)
            .putExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, false))
        waitFor { !offline.isChecked }
        assertEquals("Content is stored on this device", offline.summaryOn)

        // the font size is stored as the number section pages read
        fragment.pref<ListPreference>(SettingsFragment.PREF_FONT_SIZE).callChangeListener("24")
        // callChangeListener only runs the fragment's listener and does not set the
        // ListPreference's value, so the size must be stored by that listener before this page
        // opens and reads it.
        val section = launch<SectionActivity>(SectionActivity.createIntent(app, "national-dairy-council", "nutrition"))
        // Waiting for the list's adapter means the page has loaded before its WebView settings are
        // read.
        waitFor { section.findViewById<ListView>(R.id.list).adapter != null }
        // The "24" handed to the listener must come out as the number 24 in the WebView's default
        // font size.
        assertEquals(24, section.findViewById<WebView>(R.id.web).settings.defaultFontSize)
        // Again only the listener runs; the default true passed to getBoolean below makes a key
        // that was never written fail the check.
        fragment.pref<SwitchPreferenceCompat>(SettingsFragment.PREF_INTERCEPT_DEEP_LINKS).callChangeListener(false)
        assertFalse(app.sharedPreferences.getBoolean("intercept-deep-links", true))

        // not logged in: no log-out entry
        assertFalse(fragment.pref<Preference>(SettingsFragment.PREF_LOGOUT).isVisible)
        // The draft switch is hidden as well without a login; the next test shows it appearing
        // after one.
        assertFalse(fragment.pref<Preference>(SettingsFragment.PREF_EGUIDE_DRAFT).isVisible)
    }

    @Test
    fun anEGuideWithoutPushDisablesTheSwitchAndDraftModeIsForLevelNine() {
        // The login is set before settings open, so the fragment starts out seeing a logged-in
        // user whose slugs include this eGuide.
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "tok-editor", setOf("clinical-handbook"), arrayOf()))
        val (activity, fragment) = settings("clinical-handbook")
        val push = fragment.pref<SwitchPreferenceCompat>(SettingsFragment.PREF_PUSH_NOTIFICATIONS)
        // The push switch is only disabled once the fragment learns that this eGuide has no push,
        // which comes later than launch, hence the wait.
        waitFor { !push.isEnabled }
        assertEquals("Not available for this eGuide", push.summaryOff)

        val draft = fragment.pref<SwitchPreferenceCompat>(SettingsFragment.PREF_EGUIDE_DRAFT)
        // The draft switch also appears only after a later check, not when the fragment is
        // created.
        waitFor { draft.isVisible }
        draft.performClick()
        assertTrue(app.eGuideManager.isDraftEGuide("clinical-handbook"))
        // Turning on draft mode is expected to disable offline access for the same eGuide.
        assertFalse(fragment.pref<Preference>(SettingsFragment.PREF_OFFLINE_ACCESS).isEnabled)

        // home now loads the draft and shows the indicator
        app.eGuideManager.setEGuideConfigured("clinical-handbook")
        val home = launch<HomeActivity>(HomeActivity.createIntent(app, "clinical-handbook"))
        val grid = home.findViewById<android.widget.GridView>(R.id.grid)
        waitFor { grid.adapter != null }
        // The two grid entries come from the draft content the server sends for this eGuide.
        assertEquals(2, grid.adapter.count)
        // Recorded requests read "METHOD /path?query", so contains() matches the draft path
        // whatever the method or query.
        assertTrue(server.requests.any { it.contains("/eguide/draft/clinical-handbook/") })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.draftIndicator).visibility)

        val logout = fragment.pref<Preference>(SettingsFragment.PREF_LOGOUT)
        // The log-out entry's summary shows the logged-in user's name.
        assertEquals("editor", logout.summary)
        logout.performClick()
        assertFalse(app.accountManager.isLoggedIn())
        // Logging out is expected to clear the login, start LoginActivity and finish the settings
        // activity.
        assertEquals(LoginActivity::class.java.name, started(activity)!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shortcutsArePinnedFromSettingsAndMadeForTheListedEGuides() {
        val (_, fragment) = settings("national-dairy-council")
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        // The pin appears only after the work the click starts has finished on the looper, so the
        // check below waits for it.
        fragment.pref<Preference>(SettingsFragment.PREF_HOMESCREEN_SHORTCUT).performClick()
        waitFor { shortcuts.pinnedShortcuts.isNotEmpty() }
        // single() also fails the test if more than one shortcut was pinned.
        shortcuts.pinnedShortcuts.single().let {
            assertEquals("national-dairy-council", it.id)
            assertEquals("Dairy Guide", it.shortLabel)
            assertEquals("national-dairy-council", it.intent!!.getStringExtra("eguide-slug"))
        }

        // an icon that fails to download gives that eGuide the letter icon
        val eGuides = (1..6).map { com.zalvalor.eguide.api.models.EGuide(it, it, false, "Guide $it", "guide-$it",
            com.zalvalor.eguide.api.models.Institution(), null, "", "", null, null, if (it == 1) "/media/no-such-icon.png" else null, null, null) }
        // Six eGuides are listed; only guide-1 has an icon path, and that path names a file the
        // server does not have.
        updateEGuideAppShortcuts(app, eGuides)
        waitFor { shortcuts.dynamicShortcuts.isNotEmpty() }
        // From six listed eGuides, four dynamic shortcuts are expected, guide-1 included despite
        // its failed icon; the ids are sorted so that their order does not matter.
        assertEquals(listOf("guide-1", "guide-2", "guide-3", "guide-4"), shortcuts.dynamicShortcuts.map { it.id }.sorted())
    }
}
