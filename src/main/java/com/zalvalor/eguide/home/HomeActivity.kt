/*
 * Shows the home screen of the selected eguide: a grid of the content sections the user's level
 * allows, an optional banner and a draft indicator. onCreate selects the eguide and reads its
 * draft flag, then loadEGuide fetches the content asynchronously and onEGuideLoaded builds the
 * screen. After that, proceedToNextScreen sends the user on, in order, through the disclaimer, the
 * intro dialog and any deep link. The disclaimer result and the intro dialog's close both re-enter
 * through the no-argument proceedToNextScreen, which reloads the content and runs the same checks
 * again. The introShown and draft fields survive recreation through the saved-instance bundle. An
 * auth failure sends the user to login, and a 404 sends them back to the eguide list.
 */
package com.zalvalor.eguide.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.push.PushMessageListActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.utils.ErrorHandler
import com.zalvalor.eguide.utils.playAnimation

import timber.log.Timber

/**
 * Receives taps on the section grid and the intro dialog's close callback, and routes load errors
 * to login, the eguide list or the inline error view.
 */
class HomeActivity : BaseActivity(), AdapterView.OnItemClickListener,
    IntroDialogFragment.IntroDialogListener {

    /**
     * Matches the disclaimer's result in onActivityResult.
     */
    val REQUEST_CODE_DISCLAIMER = 1
    /**
     * Bundle key for introShown, so the intro dialog is not shown again after the activity is
     * recreated.
     */
    val STATE_INTRO_SHOWN = "intro-shown"
    /**
     * Bundle key for draft; it is only written once draft has a value.
     */
    val STATE_DRAFT = "draft-mode"

    /**
     * Set once the intro dialog has been shown, so later passes through proceedToNextScreen skip
     * it.
     */
    var introShown = false

    /**
     * Stays null until the first assignment. That first assignment only records the value; each
     * later change calls onDraftStateChange. Example: null to true does nothing more, while true
     * to false reloads the content and refreshes the menu. Assigning the same value again does
     * nothing.
     */
    var draft: Boolean? = null
        set(value) {
            // Assigning null here throws NullPointerException.
            val newValue = value!!
            if (newValue != field) {
                val oldValue = field
                field = newValue

                if (oldValue != null) {
                    onDraftStateChange(newValue)
                }
            }
        }

    /**
     * The adapter holds Section items, so the item at the tapped position is cast to Section and
     * opened in SectionActivity for this eguide.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val section = parent.getItemAtPosition(position) as Section
        val intent = SectionActivity.createIntent(this, eGuideSlug, section.slug)
        // The reveal starts at the tapped cell's top-left corner and covers the cell's full width
        // and height.
        val options = ActivityOptionsCompat.makeClipRevealAnimation(
            view,
            0,
            0,
            view.width,
            view.height
        )
        startActivity(intent, options.toBundle())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        if (savedInstanceState != null) {
            introShown = savedInstanceState.getBoolean(STATE_INTRO_SHOWN, false)
            if (savedInstanceState.containsKey(STATE_DRAFT)) {
                // Restoring the draft value here means the assignment in the try block below
                // reloads only if the draft status has changed since the state was saved.
                draft = savedInstanceState.getBoolean(STATE_DRAFT, false)
            }
        }

        val gridView = findViewById<GridView>(R.id.grid)
        gridView.onItemClickListener = this
        // Only eguides other than this fixed slug get an up button; pressing it opens the home
        // screen for that slug (see android.R.id.home below).
        if (eGuideSlug != "national-dairy-council") {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // If the eguide manager throws NoSelectedEGuide, the user is sent to the eguide list and
        // this activity finishes.
        try {
            megApplication.eGuideManager.setSelectedEguide(eGuideSlug)
            draft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
            loadEGuide()
        } catch (e: EGuideManager.NoSelectedEGuide) {
            switchEguide()
        }
    }

    /**
     * Returns true when it has started another screen or dialog, so the caller stops there; false
     * means the user stays on this grid. The checks run in a fixed order: disclaimer, intro, deep
     * link.
     */
    private fun proceedToNextScreen(eGuide: EGuideContent): Boolean {
        // Show the disclaimer, if it hasn't been accepted, then show the rest of the eguide.
        if (!megApplication.eGuideManager.isTermsAndConditionsAgreed(eGuide) && !this.isFinishing) {
            // The disclaimer is not launched while the activity is finishing.
            val intent = DisclaimerActivity.createIntent(
                this,
                eGuideSlug,
                eGuide.getTermsAndConditions()!!
            )
            // onActivityResult handles the answer: if accepted, proceedToNextScreen runs again;
            // otherwise the user goes back to the eguide list.
            startActivityForResult(intent, REQUEST_CODE_DISCLAIMER)
            return true
        }

        if (!introShown) {
            // The factory returns null when this eguide needs no intro, and the flow then moves on
            // to the deep-link check.
            val introFragment =
                IntroDialogFragment.createIfNeededForEGuide(
                    eGuideSlug,
                    megApplication.eGuideManager
                )
            if (introFragment != null) {
                introFragment.show(supportFragmentManager)
                // When the dialog closes, onIntroDialogClosed runs proceedToNextScreen again, and
                // this flag makes it skip straight to the deep-link check.
                introShown = true
                return true
            }
        }

        //The display of the terms & conditions and intro (if applicable) have been accounted for.
        //Continue to "deep link", if applicable.

        //Go to the appropriate screen if deep linked
        eGuideDeepLink?.let { deepLink ->
            if (deepLink.isDeep) {
                // A deep link that yields no intent falls through to returning false.
                val intent = deepLink.createIntent(this)
                if (intent != null) {
                    startActivity(intent)
                    return true
                }
            }
        }

        return false
    }

    /**
     * Loads the content again with no error handler, then runs the same disclaimer, intro and
     * deep-link checks on it.
     */
    private fun proceedToNextScreen() {
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
            proceedToNextScreen(eGuide)
        }
    }

    override fun onIntroDialogClosed() {
        proceedToNextScreen()
    }

    /**
     * Called only from the draft setter on a real change: it reloads the content and rebuilds the
     * options menu so the update-content item matches the new status.
     */
    fun onDraftStateChange(draft: Boolean) {
        Timber.d("Draft mode changed to $draft")
        loadEGuide()
        invalidateOptionsMenu()
    }

    override fun onResume() {
        super.onResume()
        // Make sure that its draft status is still correct.
        try {
            // If the draft status changed while the activity was in the background, the setter
            // reloads the content; a missing selection is ignored here.
            draft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
        } catch (ignored: EGuideManager.NoSelectedEGuide) {
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(STATE_INTRO_SHOWN, introShown)
        // Persist the draft state so the draft indicator is restored after recreation.
        draft?.let { outState.putBoolean(STATE_DRAFT, it) }
    }

    /**
     * Shows the progress indicator and starts an asynchronous load; success goes to onEGuideLoaded
     * and failure to the handler below.
     */
    fun loadEGuide() {
        setProgressVisible(true)

        // using a custom ErrorHandler so we can tie in auth failure handling
        val errorHandler = object : ErrorHandler(findViewById<TextView>(R.id.tvError)) {
            override fun onErrorResponse(error: VolleyError) {
                when (error) {
                    is AuthFailureError -> {
                        // On an auth failure the user is logged out and the selection is cleared,
                        // then LoginActivity receives this activity's intent and this screen
                        // finishes.
                        megApplication.accountManager.logOut()
                        megApplication.eGuideManager.clearSelectedEGuide()
                        val intent = LoginActivity.createIntent(
                            this@HomeActivity,
                            eGuideSlug,
                            this@HomeActivity.intent
                        )
                        startActivity(intent)
                        finish()
                    }
                    else -> {
                        // This is null when the error carries no network response, and such errors
                        // take the generic branch.
                        val errorStatus: Int? = error.networkResponse?.statusCode

                        if (errorStatus == VolleySingleton.HTTP_404_NOT_FOUND) {
                            // The eguide wasn't found: reset and send the user back to the eguide list
                            megApplication.eGuideManager.clearSelectedEGuide()
                            startActivity(EGuideListActivity.createIntent(this@HomeActivity))

                            Toast.makeText(
                                this@HomeActivity,
                                this@HomeActivity.getString(R.string.eguide_not_found, eGuideSlug),
                                Toast.LENGTH_LONG
                            ).show()
                            finish()
                        } else {
                            // Hides the progress indicator before handing the error to the base
                            // ErrorHandler, which was built around the tvError view.
                            setProgressVisible(false)
                            super.onErrorResponse(error)
                        }
                    }
                }
            }
        }

        megApplication.eGuideLoader.loadEGuideAsync(
            eGuideSlug,
            errorHandler,
            { eGuide, eGuideMeta ->
                onEGuideLoaded(eGuide, eGuideMeta)
            }
        )
    }

    /**
     * Opens the eguide list and finishes, so back does not return to this eguide.
     */
    fun switchEguide() {
        startActivity(EGuideListActivity.createIntent(this))
        finish()
    }

    /**
     * Lays out the grid from the loaded content and user metadata, then either stops (if the
     * action-bar step already moved on) or runs the next-screen checks and the update check.
     */
    fun onEGuideLoaded(eGuide: EGuideContent, eGuideMeta: EGuideMeta) {
        // set up the grid page
        val gridView = findViewById<GridView>(R.id.grid)
        // If the content gives no column count, the grid keeps the count from the layout.
        eGuide.columnCount?.let {
            gridView.numColumns = it
        }
        // Example: with userLevel 1, a section with requiredLevel 2 is hidden and one with
        // requiredLevel 1 is shown.
        val sections = eGuide.sections.filter { section ->
            section.requiredLevel <= eGuideMeta.userLevel
        }.toTypedArray()
        val imageLoader = megApplication.volley.imageLoader
        gridView.adapter = SectionGridAdapter(
            this,
            sections,
            imageLoader,
            eGuide.iconShape
        )
        when (eGuide.iconShape) {
            // tiles are laid out without padding; other shapes get padding around the grid
            "Tile" -> {
                gridView.setPadding(0, 0, 0, 0)
            }
            else -> {
                val paddingPx = resources.getDimensionPixelSize(R.dimen.padding)
                gridView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            }
        }
        // The layout may not contain the indicator, so the lookup is nullable; it is shown only
        // when draft is true, so null and false both hide it.
        val draftIndicator: View? = findViewById(R.id.draftIndicator)
        if (draftIndicator != null) {
            if (draft == true) {
                draftIndicator.visibility = View.VISIBLE
                draftIndicator.playAnimation(R.anim.slide_in_left)
            } else {
                draftIndicator.visibility = View.GONE
            }
        }

        // When this returns true, the next-screen checks and the update check below are skipped.
        val immediatelyProceeded: Boolean = applyActionbarStyle(eGuide, null)

        // With a banner, the progress indicator is hidden once the image has loaded or failed.
        if (eGuide.homeBannerImage != null && resources.getBoolean(R.bool.show_banner)) {
            val imgBanner = findViewById<ImageView>(R.id.imgBanner)
            imgBanner.setNetworkImage(
                imageLoader,
                eGuide.homeBannerImage.prependBaseUrl(),
                Response.ErrorListener { setProgressVisible(false) },
                onFinishedListener = { _ ->
                    imgBanner.visibility = View.VISIBLE

                    // increase the weight, since the banner image is now present
                    val layoutParams = gridView.layoutParams as LinearLayout.LayoutParams
                    layoutParams.weight = 2.0f
                    setProgressVisible(false)
                }
            )
        } else {
            // With no banner there is nothing else to wait for, so the progress indicator goes
            // away now.
            setProgressVisible(false)
        }

        if (!immediatelyProceeded) {
            proceedToNextScreen(eGuide)
            checkUpdate()
        }
    }

    fun checkUpdate() {
        // Each time the loader calls back with metadata, an indefinite snackbar offers the update.
        // Its action shows the changelog, and confirming starts EGuideDownloaderService for this
        // slug with the flag set to true.
        megApplication.eGuideLoader.checkContentUpdate(eGuideSlug) { eGuideMeta ->
            Snackbar.make(findViewById<View>(R.id.grid), R.string.eguide_update_prompt, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.update, {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.changelog)
                        .setMessage(eGuideMeta.changelog)
                        .setPositiveButton(R.string.update) { _, _ ->
                            val intent =
                                EGuideDownloaderService.createIntent(this, eGuideSlug, true)
                            startService(intent)
                        }
                        .show()
                })
                .show()
        }
    }

    /**
     * Runs each time the menu is prepared. The switch item is always hidden, update-content is
     * visible only in draft mode, login is visible only when logged out, and the messages item is
     * updated after the content loads and reports whether push is enabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        try {
            val switchEguide: MenuItem? = menu.findItem(R.id.menu_switch_eguide)
            if (switchEguide != null) {
                switchEguide.isVisible = false
            }
            val updateContent = menu.findItem(R.id.menu_update_content)
            if (updateContent != null) {
                updateContent.isVisible = draft == true
            }

            // need to check whether push is enabled, so load content async, hide item once it's loaded
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eguideContent, _ ->
                val menuPushMessages = menu.findItem(R.id.menu_messages)
                menuPushMessages.isVisible = eguideContent.isPushEnabled()
            }

            val loginItem = menu.findItem(R.id.menu_login)
            loginItem.isVisible = !megApplication.accountManager.isLoggedIn()
        } catch (ignored: EGuideManager.NoSelectedEGuide) {
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Inflates the home menu and sets up its search view. A submitted query is tracked as a
     * ui_action event and opens SearchActivity for this eguide.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.home, menu)

        val searchItem = menu!!.findItem(R.id.menu_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = getString(R.string.hint_search_eguide)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                this@HomeActivity.trackEvent(
                    "ui_action",
                    "search",
                    query
                )

                val searchIntent =
                    SearchActivity.createIntent(this@HomeActivity, eGuideSlug, query)
                startActivity(searchIntent)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Returning false leaves text changes to the SearchView's default handling.
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every tapped item that has a title is tracked as a menuitem_click event before it is
        // dispatched.
        item.title?.let { title ->
            this@HomeActivity.trackEvent(
                "ui_action",
                "menuitem_click",
                title
            )
        }

        return when (item.itemId) {
            R.id.menu_switch_eguide -> {
                // forward the user to EGuideListActivity
                megApplication.eGuideManager.clearSelectedEGuide()
                switchEguide()
                true
            }
            // Passes this activity's intent to LoginActivity, then finishes.
            R.id.menu_login -> {
                startActivity(LoginActivity.createIntent(this, eGuideSlug, intent))
                finish()
                true
            }
            R.id.menu_messages -> {
                val pushListIntent = PushMessageListActivity.createIntent(this, eGuideSlug)
                startActivity(pushListIntent)
                true
            }
            R.id.menu_settings -> {
                val intent = SettingsActivity.createIntent(this, eGuideSlug)
                // If the content view is not found, options stay null and the settings screen
                // opens without the reveal; otherwise the reveal grows from the top centre of the
                // window.
                val options: Bundle? = window.findViewById<View>(android.R.id.content)?.let { view ->
                    val options = ActivityOptionsCompat.makeClipRevealAnimation(
                        view,
                        /* startX = */ view.width / 2,
                        /* startY = */ 0,
                        /* width = */ 0,
                        /* height = */ 0
                    )
                    options.toBundle()
                }

                startActivity(intent, options)
                true
            }
            R.id.menu_update_content -> {
                // Drops the cached copy for this slug before reloading it.
                megApplication.eGuideLoader.removeFromCache(eGuideSlug)
                loadEGuide()
                true
            }
            android.R.id.home -> {
                // Clears the selection and opens the home screen for the fixed slug; this activity
                // is not finished.
                megApplication.eGuideManager.clearSelectedEGuide()
                startActivity(HomeActivity.createIntent(this, "national-dairy-council"))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Hides the progress indicator after the base class has handled the error.
     */
    override fun onErrorResponse(error: VolleyError) {
        super.onErrorResponse(error)
        setProgressVisible(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Any result other than RESULT_OK, including cancelling with back, counts as
            // declining: the selection is cleared and the user goes to the eguide list.
            REQUEST_CODE_DISCLAIMER -> if (resultCode != Activity.RESULT_OK) {
                megApplication.eGuideManager.clearSelectedEGuide()
                //the disclaimer is not accepted, don't allow the user to continue to this guide
                startActivity(EGuideListActivity.createIntent(this))
                finish()
            } else {
                proceedToNextScreen()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // don't continue to update the UI after the HomeActivity has been destroyed.
        megApplication.eGuideLoader.cancel()
    }

    companion object {
        /**
         * A null eguide gives an intent with no slug extra.
         */
        fun createIntent(context: Context, eGuide: BaseEGuide? = null): Intent {
            return createIntent(context, eGuide?.slug)
        }

        /**
         * The slug goes into the "eguide-slug" extra; it is left out when null.
         */
        fun createIntent(context: Context, eGuideSlug: String? = null): Intent {
            val intent = Intent(context, HomeActivity::class.java)

            if (eGuideSlug != null) {
                intent.putExtra("eguide-slug", eGuideSlug)
            }

            return intent
        }
    }
}
