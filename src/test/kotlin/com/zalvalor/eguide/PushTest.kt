/*
 * Checks the push message list of one eGuide and how an opened Airship notification is routed. The
 * list test tells section links, information links, web links and plain messages apart by each
 * row's subtitle and end drawable, and clicks each kind of link. It then flips the menu switch,
 * reads the result back from app.pushManager, and goes on to the home menu, where the messages
 * item depends on the eGuide having push. The helper open sends a notification-opened broadcast
 * with string extras and returns the activity it started. The second test covers a section, a web
 * link and two fallbacks to HomeActivity.
 */
package com.zalvalor.eguide

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.urbanairship.AirshipReceiver
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.push.PushMessageListActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.stubs.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J15 push messages, J16 an opened push notification. */
class PushTest : ServerTest() {

    @Test
    fun theEGuidesMessagesAreListedWithLinksAndTheSwitchSetsItsTag() {
        val activity = launch<PushMessageListActivity>(PushMessageListActivity.createIntent(app, "national-dairy-council"))
        val list = loadedList(activity)
        // Four messages are expected, in this order: a section link, an information link, a web
        // link and one with no link.
        assertEquals(4, list.adapter.count)
        val rows = (0 until 4).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Calcium", "Contacts", "https://example.org/report", ""),
            rows.map { it.findViewById<TextView>(android.R.id.text2).text.toString() })
        // Index 2 of compoundDrawablesRelative is the end drawable. Its resource id, read through
        // the shadow, shows the kind of link. A message with no link has no drawable, which gives
        // null.
        assertEquals(listOf(R.drawable.ic_link, R.drawable.ic_link, R.drawable.ic_web_link, null), rows.map { row ->
            row.findViewById<TextView>(android.R.id.text1).compoundDrawablesRelative[2]?.let { shadowOf(it).createdFromResId }
        })

        list.performItemClick(View(activity), 0, 0)
        assertEquals("calcium", started(activity)!!.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        list.performItemClick(View(activity), 1, 0)
        assertEquals("contacts", started(activity)!!.getStringExtra(InformationDetailActivity.EXTRA_INFORMATION_SLUG))
        list.performItemClick(View(activity), 2, 0)
        assertEquals(Uri.parse("https://example.org/report"), started(activity)!!.data)

        // The switch is the action view of a menu item. The asserts read pushManager right after
        // each change without waiting, so setting isChecked must update the eGuide's tag straight
        // away.
        val switch = shadowOf(activity).optionsMenu.findItem(R.id.menu_toggle_push).actionView as SwitchCompat
        assertFalse(switch.isChecked)
        switch.isChecked = true
        assertTrue(app.pushManager.isPushEnabledForEGuide("national-dairy-council"))
        // Turning the switch on also marks push as configured, while turning it off is checked
        // only for the enabled state.
        assertTrue(app.pushManager.isPushConfigured("national-dairy-council"))
        switch.isChecked = false
        assertFalse(app.pushManager.isPushEnabledForEGuide("national-dairy-council"))

        // the home menu offers messages only where the eGuide has push
        returningUser()
        val home = launch<HomeActivity>()
        // The visibility of the messages item is waited for rather than read once.
        waitFor { shadowOf(home).optionsMenu.findItem(R.id.menu_messages).isVisible }
        returningUser("campus-map")
        app.pushManager.configurePush("campus-map", false)
        // This login grants only clinical-handbook and no teams. The home screen for that eGuide
        // is checked after its grid has an adapter.
        app.accountManager.setUserLoggedIn(com.zalvalor.eguide.api.models.LoginResponse("nurse", "tok-nurse",
            setOf("clinical-handbook"), arrayOf()))
        val noPush = launch<HomeActivity>(HomeActivity.createIntent(app, "clinical-handbook"))
        waitFor { noPush.findViewById<android.widget.GridView>(R.id.grid).adapter != null }
        assertFalse(shadowOf(noPush).optionsMenu.findItem(R.id.menu_messages).isVisible)
    }

    /**
     * Builds the notification-opened broadcast with the app package as category and adds each pair
     * as a string extra. Idling the main looper lets the receiver handle it. It returns the next
     * started activity, or null if none was started.
     */
    private fun open(vararg extras: Pair<String, String>): Intent? {
        val intent = Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED).addCategory(app.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun anOpenedNotificationOpensItsSectionOrLinkOrTheApp() {
        open("eguide_slug" to "national-dairy-council", "sectionid" to "calcium")!!.let {
            assertEquals("calcium", it.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
            // Masking with the flag tests that one bit, whatever other flags the intent carries,
            // since an activity started from a receiver needs a new task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, it.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        assertEquals(Uri.parse("https://example.org/report"),
            open("eguide_slug" to "national-dairy-council", "web_link" to "https://example.org/report")!!.data)
        // no eGuide, or nothing to open: the app's launcher activity
        assertEquals(HomeActivity::class.java.name, open("sectionid" to "calcium")!!.component!!.className)
        // A sectionid that is only a space falls back to the launcher, the same as a missing
        // eGuide slug.
        assertEquals(HomeActivity::class.java.name, open("eguide_slug" to "national-dairy-council", "sectionid" to " ")!!.component!!.className)
    }
}
