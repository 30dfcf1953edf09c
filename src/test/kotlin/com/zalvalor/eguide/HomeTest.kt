/*
 * Launches HomeActivity and the screens it leads to against the test server and checks the section
 * grid, theming, the terms and intro flow, deep links and the bottom navigation. home() starts the
 * activity and waits for the grid adapter. Tests call returningUser() first when the terms should
 * be skipped; without it, HomeActivity starts DisclaimerActivity. Results from started screens are
 * fed back by hand through receiveResult, and posted work is run by idling the main looper.
 */
package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.DialogFragment
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.home.IntroDialogFragment
import com.zalvalor.eguide.home.SectionGridAdapter
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.stubs.waitFor
import com.zalvalor.eguide.utils.changeColorLuminance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J2 home screen, J3 terms and intro, J20 deep links, J23 bottom navigation. */
class HomeTest : ServerTest() {

    private fun home(intent: Intent = HomeActivity.createIntent(app, "national-dairy-council")): HomeActivity {
        val home = launch<HomeActivity>(intent)
        // The grid's adapter arrives asynchronously, so each caller gets a home screen with its
        // grid filled.
        waitFor { home.findViewById<GridView>(R.id.grid).adapter != null }
        return home
    }

    @Test
    fun homeShowsTheSectionsTheUserLevelAllowsInTheEGuidesStyle() {
        returningUser()
        val home = home()
        val grid = home.findViewById<GridView>(R.id.grid)
        val adapter = grid.adapter as SectionGridAdapter
        // "Dairy science" needs level 5; the anonymous user has level 1
        assertEquals(listOf("Nutrition", "Storage"), rows(grid))
        // Section tiles use the square layout in two columns.
        assertEquals(R.layout.grid_item_section_square, adapter.layout)
        assertEquals(2, grid.numColumns)
        // A null convertView inflates a fresh tile, whose background colour comes from the
        // eGuide's data.
        val tile = adapter.getView(0, null, FrameLayout(home))
        assertEquals(0xFF2E7D32.toInt(), (tile.findViewById<View>(R.id.background).background as GradientDrawable).color!!.defaultColor)

        // The banner appears after its image loads, and by then the progress and draft indicators
        // are hidden.
        waitFor { home.findViewById<View>(R.id.imgBanner).visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.progress).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.draftIndicator).visibility)
        val actionBar = home.supportActionBar!!
        // The logo is added to the action bar asynchronously.
        waitFor { actionBar.displayOptions and ActionBar.DISPLAY_USE_LOGO != 0 }
        // the status bar takes the action bar's colour, a little darker
        assertEquals(0xFF1565C0.toInt().changeColorLuminance(-0.1f), home.window.statusBarColor)
        // A returning user opens no other screen.
        assertNull(started(home))
    }

    @Test
    fun aLightActionBarColourRecreatesWithTheLightTheme() {
        returningUser("campus-map")
        val home = launch<HomeActivity>(HomeActivity.createIntent(app, "campus-map"))
        // campus-map's light action bar colour makes the screen recreate with the light theme;
        // themeId is awaited because that happens after loading.
        waitFor { home.themeId != null }
        assertEquals(R.style.AppTheme_LightActionBar, home.themeId)
    }

    @Test
    fun unagreedTermsOpenTheDisclaimerAndAgreeingStoresItThenTheIntroShowsOnce() {
        // No returningUser() here, so the unagreed terms start DisclaimerActivity.
        val home = home()
        val disclaimerIntent = started(home)!!
        assertEquals(DisclaimerActivity::class.java.name, disclaimerIntent.component!!.className)

        val disclaimer = launch<DisclaimerActivity>(disclaimerIntent)
        disclaimer.findViewById<Button>(R.id.btnAgree).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(disclaimer).resultCode)
        assertTrue(disclaimer.isFinishing)

        // Robolectric does not deliver the disclaimer's result to the home screen by itself, so it
        // is fed back here.
        shadowOf(home).receiveResult(disclaimerIntent, Activity.RESULT_OK, null)
        waitFor { home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) != null }
        val intro = home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) as DialogFragment
        val continueButton = intro.requireView().findViewById<Button>(R.id.btnContinue)
        // The intro's Continue button is enabled asynchronously.
        waitFor { continueButton.isEnabled }
        continueButton.performClick()
        // Continuing marks the eGuide configured and turns push on for it.
        assertTrue(app.eGuideManager.isEGuideConfigured("national-dairy-council"))
        assertTrue(app.pushManager.isPushEnabledForEGuide("national-dairy-council"))

        // the next start goes straight to the grid
        val again = home()
        // With the terms agreed and the intro done, neither the disclaimer nor the intro appears
        // again.
        assertNull(started(again))
        assertNull(again.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG))
    }

    @Test
    fun decliningTheTermsReturnsToTheEGuideList() {
        val home = home()
        val disclaimerIntent = started(home)!!
        val disclaimer = launch<DisclaimerActivity>(disclaimerIntent)
        disclaimer.findViewById<Button>(R.id.btnDecline).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(disclaimer).resultCode)

        shadowOf(home).receiveResult(disclaimerIntent, shadowOf(disclaimer).resultCode, null)
        // Declining clears the selected eGuide, starts the list and finishes home.
        assertEquals(EGuideListActivity::class.java.name, started(home)!!.component!!.className)
        assertFalse(app.eGuideManager.isEGuideSelected())
        assertTrue(home.isFinishing)
    }

    @Test
    fun deepLinksOpenTheSectionOrInformationAfterTermsAndIntro() {
        returningUser()
        val section = home(Intent(Intent.ACTION_VIEW, Uri.parse("eguide://national-dairy-council/section/calcium")))
        started(section)!!.let {
            assertEquals(SectionActivity::class.java.name, it.component!!.className)
            assertEquals("calcium", it.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        }
        // Information links open InformationDetailActivity with the slug that follows
        // information/.
        val information = home(Intent(Intent.ACTION_VIEW, Uri.parse("eguide://national-dairy-council/information/contacts")))
        started(information)!!.let {
            assertEquals(InformationDetailActivity::class.java.name, it.component!!.className)
            assertEquals("contacts", it.getStringExtra(InformationDetailActivity.EXTRA_INFORMATION_SLUG))
        }
        // The https form with link/eguide/<slug>/section/<section slug>/ also opens the section.
        val universal = home(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://content.example/link/eguide/national-dairy-council/section/storage/")))
        assertEquals("storage", started(universal)!!.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        // another host is not a deep link: the selected eGuide's home stays
        val other = home(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/link/eguide/x/section/y/")))
        assertNull(started(other))
    }

    @Test
    fun bottomNavHighlightsHomeAndOpensInfoAndBookmarks() {
        returningUser()
        val home = home()
        val info = home.findViewById<ImageView>(R.id.btnInfo)
        val homeButton = home.findViewById<ImageView>(R.id.btnHome)
        // On the home screen the home button is activated and the info button is not.
        assertTrue(homeButton.isActivated)
        assertFalse(info.isActivated)
        // The bar's background takes the eGuide's action bar colour once loaded.
        waitFor { (home.findViewById<View>(R.id.bottom_navigation).background as? ColorDrawable)?.color == 0xFF1565C0.toInt() }

        // Tapping home on the home screen starts nothing.
        homeButton.performClick()
        assertNull(started(home))
        info.performClick()
        started(home)!!.let {
            assertEquals(InformationListActivity::class.java.name, it.component!!.className)
            // Info is opened with FLAG_ACTIVITY_CLEAR_TOP set.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, it.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        home.findViewById<View>(R.id.btnBookmarks).performClick()
        assertEquals("com.zalvalor.eguide.bookmarks.BookmarksActivity", started(home)!!.component!!.className)
    }

    @Test
    fun aLoginRequiredEGuideWithoutLoginOpensLoginAndAnUnknownOneTheList() {
        val locked = launch<HomeActivity>(HomeActivity.createIntent(app, "clinical-handbook"))
        waitFor { locked.isFinishing }
        // A login-required eGuide without a login sends the user to LoginActivity.
        assertEquals(LoginActivity::class.java.name, started(locked)!!.component!!.className)

        val unknown = launch<HomeActivity>(HomeActivity.createIntent(app, "no-such-guide"))
        waitFor { unknown.isFinishing }
        assertEquals(EGuideListActivity::class.java.name, started(unknown)!!.component!!.className)
        // An unknown slug toasts, clears the selection and returns to the list.
        assertEquals("eGuide no-such-guide was not found", ShadowToast.getTextOfLatestToast())
        assertFalse(app.eGuideManager.isEGuideSelected())
    }

    @Test
    fun aFailedLoadOrBannerHidesTheProgressAndALoadCutShortByLeavingRunsAgain() {
        server.stop()
        // With the server stopped the load fails: the error text shows and the progress is hidden.
        val offline = launch<HomeActivity>(HomeActivity.createIntent(app, "national-dairy-council"))
        waitFor { offline.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        assertEquals(View.GONE, offline.findViewById<View>(R.id.progress).visibility)

        // The served files lose the banner image, so only the banner fails.
        serveChangedData { File(it, "media/images/banner.png").delete() }
        returningUser()
        // the first home screen closes before its eGuide has loaded
        Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, "national-dairy-council")).setup().destroy()
        val home = home()
        waitFor { home.findViewById<View>(R.id.progress).visibility == View.GONE }
        // A missing banner still hides the progress and keeps the banner view gone.
        assertEquals(View.GONE, home.findViewById<View>(R.id.imgBanner).visibility)
    }

    @Test
    fun theIntroOpensADeepLinkedSectionOnce() {
        // configured = false lets the intro show for this returning user.
        returningUser(configured = false)
        val home = home(Intent(Intent.ACTION_VIEW, Uri.parse("eguide://national-dairy-council/section/calcium")))
        waitFor { home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) != null }
        val intro = home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) as DialogFragment
        val continueButton = intro.requireView().findViewById<Button>(R.id.btnContinue)
        waitFor { continueButton.isEnabled }
        continueButton.performClick()
        // Runs the work posted by Continue before the started screens are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("calcium", started(home)!!.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        // The deep-linked section is started once, not a second time after the intro.
        assertNull(started(home))
    }

    @Test
    fun theBarRestylesWhenItsEGuideLoadsAfterItsScreenStopped() {
        // campus-map's light colour turns the bar light once its eGuide has loaded
        val controller = Robolectric.buildActivity(BookmarksActivity::class.java, HomeActivity.createIntent(app, "campus-map")).setup()
        // The screen is stopped before its eGuide has loaded; the bar must still restyle when
        // loading ends.
        controller.pause().saveInstanceState(Bundle()).stop()
        val bar = controller.get().supportFragmentManager.fragments.filterIsInstance<BottomNavFragment>().single()
        // darkTheme turns false once campus-map's light colour has been applied.
        waitFor { !bar.darkTheme }
    }
}
