package com.zalvalor.eguide.eguide_list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.paginated.EGuideListResponse
import com.zalvalor.eguide.api.models.paginated.InstitutionGroupListResponse
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.api.requests.InstitutionGroupListRequest
import com.zalvalor.eguide.api.setNetworkLogo
import com.zalvalor.eguide.eguide.getEGuideListFile
import com.zalvalor.eguide.eguide.updateEGuideAppShortcuts
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.parseNetworkError
import com.zalvalor.eguide.utils.readObject
import io.sentry.Sentry

class EGuideListActivity : BaseActivity(), AdapterView.OnItemClickListener {
    private val STATE_SEARCH = "search-string"
    var searchString: String? = null
    /**
     * Result handled in onActivityResult: the menu is refreshed, and the list is downloaded again
     * only on RESULT_OK.
     */
    val REQUEST_LOGIN = 1 // Request code for logging in to access eGuide list
    /**
     * Result handled in onActivityResult: on RESULT_OK this list closes, because the login screen
     * was started for one eGuide.
     */
    val REQUEST_LOGIN_EGUIDE = 2 // Request code for logging in to restricted eGuides

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, EGuideListActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list)

        // Check our institution settings, and if we don't have a saved
        // institution settings, go to the Institution Settings activity.
        if (!megApplication.institutionManager.isInstitutionGroupSelected()) {
            // Without a selected group there is nothing to filter by, so hand over to the
            // institution list.
            startActivity(InstitutionListActivity.createIntent(this))
            finish()
            // Returning here keeps the action bar setup and the list download from running on an
            // activity that is already finishing.
            return
        }

        setupActionBar()

        // Register a listener to open the eGuide when its item in the list view is clicked
        findViewById<ListView>(R.id.list).onItemClickListener = this

        downloadEGuides()

        // The request above is asynchronous, so searchString is set before onEGuideListLoaded
        // reads it. The SearchView doesn't exist yet; onCreateOptionsMenu restores its text.
        savedInstanceState?.let {
            searchString = it.getString(STATE_SEARCH)

            // searchView set after options menu created
        }
    }

    /**
     * Setup the action bar based on the current institution group
     */
    fun setupActionBar() {
        supportActionBar?.let { actionBar ->
            val institutionGroupSlug = megApplication.institutionManager.getInstitutionGroupSlug()

            // With no group slug the default logo is shown and the title is left as it is.
            if (institutionGroupSlug == null) {
                actionBar.displayOptions = ActionBar.DISPLAY_USE_LOGO or ActionBar.DISPLAY_SHOW_HOME
                actionBar.setLogo(R.drawable.logo_meg_white)
            } else {
                // The logo for the action bar is the logo for the current institution group
                sendRequest(InstitutionGroupListRequest(this,
                                this,
                                listener = { response: InstitutionGroupListResponse ->
                                    try {
                                        // The request is filtered by slug, so an empty result
                                        // makes first() throw NoSuchElementException, which the
                                        // catch below handles.
                                        val institutionGroup = response.objects.first()
                                        title = institutionGroup.name
                                        // A group without a logo keeps its name as the title but
                                        // gets no network logo.
                                        institutionGroup.logo?.let { logo ->
                                            logo.prependBaseUrl()?.let { logoUrl ->
                                                actionBar.setNetworkLogo(megApplication.volley.imageLoader,
                                                        logoUrl, this)
                                            }
                                        }
                                    } catch (e : NoSuchElementException){
                                        // The selected institution group no longer exists
                                        Toast.makeText(
                                            this, R.string.institution_group_not_exists,
                                            Toast.LENGTH_LONG
                                        ).show()
                                        startActivity(InstitutionListActivity.createIntent(this))
                                        finish()
                                    }
                                },
                                accountManager = megApplication.accountManager,
                                storeResponse = false,
                                getParams = mapOf(Pair("slug", institutionGroupSlug))
                ))
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            val isLoggedIn = megApplication.accountManager.isLoggedIn()

            val loginItem = menu.findItem(R.id.menu_login)
            loginItem.isVisible = !isLoggedIn

            val logoutItem = menu.findItem(R.id.menu_logout)
            logoutItem.isVisible = isLoggedIn

            val hardcodedInstitutionGroupSlugs = megApplication.institutionManager.hardcodedInstitutionGroupSlugs
            // Hidden only when exactly one group is hardcoded. With no list, or with several
            // groups, there is still something to change.
            if (hardcodedInstitutionGroupSlugs != null && hardcodedInstitutionGroupSlugs.size == 1) {
                val changeInstitutionItem = menu.findItem(R.id.menu_change_institution)
                changeInstitutionItem.isVisible = false
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    fun downloadEGuides() {
        setProgressVisible(true)

        sendRequest(EGuideListRequest(this,
                                    this,
                                        megApplication.accountManager,
                                        storeResponse = true,
                                        listener = ::onEGuideListLoaded))
    }

    fun onEGuideListLoaded(response: EGuideListResponse) {
        val listView = findViewById<ListView>(R.id.list)
        val emptyView = findViewById<TextView>(R.id.empty)
        // Both the empty view and its text are set on each load, because onErrorResponse may have
        // put an error message into the same TextView.
        listView.emptyView = emptyView
        emptyView.text = getText(R.string.eguide_list_empty)

        setProgressVisible(false)
        // Filter the eGuide list based on what institution group the users chose,
        // if a specific institution group was chosen in the first-launch screen.
        // Otherwise, the list of eGuides will include eGuides from all institutions --
        // we'll make a subtle note of that in the list
        val institutionGroupSlug = megApplication.institutionManager.getInstitutionGroupSlug()
        val eGuides: List<EGuide>
        // A hardcoded slug list that is non-null but empty matches no group, so it yields an empty
        // list rather than every eGuide.
        if (institutionGroupSlug == null) {
            // The hardcodedInstitutionGroupSlugs are used by white-labeled apps
            // to only display some of the eGuides. If we're not using them,
            // display them all
            val hardcodedInstitutionGroupSlugs = megApplication.institutionManager.hardcodedInstitutionGroupSlugs
            if (hardcodedInstitutionGroupSlugs != null) {
                // Filter down to eGuides where the institution's group is one of the ones in hardcodedInstitutionGroupSlugs
                eGuides = response.objects.filter { eguide ->
                    // Find out if any of the groups for this eguide
                    // are listed in the hardcoded groups list
                    eguide.institution.groups.any { group ->
                        hardcodedInstitutionGroupSlugs.contains(group.slug)
                    }
                }
            } else {
                // Include all eGuides in the list
                eGuides = response.objects.asList()
            }
        } else {
            // The response contains eGuides from all institution groups. We only
            // want eGuides belonging to the selected group, so filter down to
            // those that are listed under the selected institution group
            eGuides = response.objects.filter { eguide ->
                // Find out if any of the groups for this eguide
                // is the selected institution group
                eguide.institution.groups.any { group ->
                    institutionGroupSlug == group.slug
                }
            }
        }

        val adapter = HierarchicalEGuideAdapter(this,
            eGuides,
            megApplication.accountManager.getEguideSlugs(),
            grouping = megApplication.institutionManager.showingAllEGuides())
        listView.adapter = adapter

        // A new adapter starts unfiltered, so the stored query is applied again. A blank query is
        // skipped, which shows the full list.
        searchString?.let { s ->
            if (!s.isBlank()) {
                adapter.filter.filter(s)
            }
        }

        // App shortcuts need API 25 (N_MR1). They are built from the filtered list, so after an
        // offline load they hold only downloaded eGuides.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            updateEGuideAppShortcuts(context = this, eGuides = eGuides)
        }
    }

    override fun onErrorResponse(error: VolleyError) {
        // If there is no internet connection and the user has downloaded eguides,
        // we'll show them those downloaded eGuides
        val showDownloads = error is NoConnectionError && getEGuideListFile(this).exists()

        // Shared by the plain error path and by the offline path, for when reading the cached file
        // fails.
        val showError = {
            setProgressVisible(false)

            val emptyView = findViewById<TextView>(R.id.empty)

            emptyView.text = error.parseNetworkError(this)
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            val listView = findViewById<ListView>(R.id.list)
            listView.emptyView = emptyView
        }

        // Offline, only eGuides whose slug is in the downloaded-content table are listed. next
        // and previous are null so nothing pages further, while totalCount is copied unchanged
        // from the cached response.
        if (showDownloads) {
            // Parse the file in the background
            doAsync(
                    task = {
                        val response = getEGuideListFile(this).readObject(EGuideListResponse::class)
                        val downloadedSlugs = megApplication.database.downloadedContentDao.getDownloadedEGuideSlugs()

                        // Make a filtered response object with only downloaded eGuides
                        val downloadedEGuides = response.objects.filter({ eGuide ->
                            downloadedSlugs.contains(eGuide.slug)
                        }).toTypedArray()

                        EGuideListResponse(
                                limit = response.limit,
                                offset = response.offset,
                                next = null,
                                previous = null,
                                totalCount = response.totalCount,
                                objects = downloadedEGuides
                        )

                    },
                    errorHandler = {
                        Sentry.capture(it)
                        showError()
                    },
                    resultHandler = {
                        onEGuideListLoaded(it)
                        Snackbar.make(findViewById<ListView>(R.id.list),
                                getString(R.string.eguide_list_offline),
                                Snackbar.LENGTH_INDEFINITE).show()
                    }

            )
        } else {
            showError()
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // This method is called when an item in the list of eGuides is clicked
        // Pass a new intent to the HomeActivity with the eGuide that was clicked

        val eGuide = adapterView?.getItemAtPosition(position)

        // Rows that aren't an EGuide are ignored.
        if(eGuide is EGuide) {
            if (megApplication.accountManager.isEguideAccessible(eGuide)) {
                startActivity(HomeActivity.createIntent(this, eGuide))

                // finish to pop this activity out of activity stack
                finish()
            } else {
                Toast.makeText(this,
                        getString(R.string.login_to_eguide, eGuide), Toast.LENGTH_LONG).show()
                // The login result is handled in onActivityResult under REQUEST_LOGIN_EGUIDE.
                startActivityForResult(com.zalvalor.eguide.login.LoginActivity.createIntent(this, eGuide),
                        REQUEST_LOGIN_EGUIDE)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // searchString may be null, and getString in onCreate then gives null back.
        outState.putString(STATE_SEARCH, searchString)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.eguide_list, menu)

        // Configure the SearchView to filter the list
        val searchItem = menu!!.findItem(R.id.menu_search)
        // This cast throws if the menu_search action view is not an androidx SearchView.
        val searchView = searchItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // This fires on every text change, not only on submit.
                trackEvent("ui_input", Intent.ACTION_SEARCH, newText)

                var listView = findViewById<ListView>(R.id.list)
                // The adapter is null until the first load finishes. searchString is still stored,
                // so onEGuideListLoaded applies the query once the list arrives.
                val adapter = listView.adapter as HierarchicalEGuideAdapter?
                adapter?.filter?.filter(newText)
                searchString = newText
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to SearchView's default handling. Filtering
                // already happens as the text changes.
                return false
            }
        })

        // Restore searchString if we saved it
        searchString?.let { s ->
            if (!s.isBlank()) {
                // Setting the query fires onQueryTextChange, which filters the list (if loaded)
                // and stores the same string again.
                searchView.setQuery(s, false)
                // Expands the search field so the restored query is visible.
                searchView.isIconified = false
            }
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_LOGIN) {
            // The login state may have changed, so the login and logout items are recomputed in
            // onPrepareOptionsMenu.
            invalidateOptionsMenu()

            // If the account changed, we need to refresh the eGuide list
            if (resultCode == Activity.RESULT_OK) {
                downloadEGuides()
            }
        } else if (requestCode == REQUEST_LOGIN_EGUIDE) {
            // If the user logged in for a restricted eGuide, close this list
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The event is tracked only for items that have a title.
        item.title?.let { title ->
            trackEvent("ui_action", "menuitem_click", title)
        }
        return when (item.itemId) {

            R.id.menu_change_institution -> {
                // The group is cleared first, so any new EGuideListActivity redirects to the
                // institution list until a group is picked.
                megApplication.institutionManager.clearInstitutionGroup()
                startActivity(InstitutionListActivity.createIntent(this))
                finish()
                true
            }
            R.id.menu_login -> {
                startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN)
                true
            }
            R.id.menu_logout -> {
                // The set of accessible eGuides depends on the account, so the menu and the list
                // are both refreshed.
                megApplication.accountManager.logOut()
                invalidateOptionsMenu()
                downloadEGuides()
                true
            }
            R.id.menu_about -> {
                startActivity(AboutAppActivity.createIntent(this))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }

        }
    }
}
