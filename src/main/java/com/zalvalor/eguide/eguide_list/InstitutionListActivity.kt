/*
 * Lets the user pick an institution group before the eGuide list opens. onCreate adds a header row
 * to the list, sends the group request and may open the walkthrough on top. A successful response,
 * or on a lost connection the cached response read from file, goes to onInstitutionGroupsLoaded,
 * which fills the list. Tapping a group stores it in the institution manager and opens
 * EGuideListActivity, while the menu entry for all eGuides clears the group and finishes this
 * activity.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.core.app.ActivityOptionsCompat

import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.InstitutionGroup
import com.zalvalor.eguide.api.models.paginated.InstitutionGroupListResponse
import com.zalvalor.eguide.api.requests.InstitutionGroupListRequest
import com.zalvalor.eguide.eguide.getInstitutionGroupListFile
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.utils.ErrorHandler
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.readObject
import com.zalvalor.eguide.walkthrough.WalkthroughActivity

import io.sentry.Sentry

class InstitutionListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    companion object {
        fun createIntent(context: Context) = Intent(context, InstitutionListActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_USE_LOGO)
            setLogo(R.drawable.logo_meg_white)
        }

        setupListView(findViewById(R.id.list))
        loadInstitutions()

        // The request is already sent, so the list loads behind the walkthrough.
        if (!megApplication.isWalkthroughComplete) {
            startActivity(WalkthroughActivity.createIntent(this))
        }
    }

    private fun setupListView(listView: ListView) {
        val header = LayoutInflater.from(this)
            .inflate(R.layout.item_header, listView, false) as TextView
        header.text = getString(R.string.select_institution)
        // The header takes position 0; its item is not an InstitutionGroup, so onItemClick ignores
        // taps on it.
        listView.addHeaderView(header)

        listView.onItemClickListener = this
    }

    fun loadInstitutions() {
        setProgressVisible(true)
        // errorListener = this routes failures to onErrorResponse below.
        val request = InstitutionGroupListRequest(
            context = this,
            errorListener = this,
            listener = this::onInstitutionGroupsLoaded,
            accountManager = megApplication.accountManager,
            storeResponse = true
        )
        sendRequest(request)
    }

    fun onInstitutionGroupsLoaded(response: InstitutionGroupListResponse) {
        val view = findViewById<ListView>(R.id.list)
        val hardcodedGroupSlugs = megApplication.institutionManager.hardcodedInstitutionGroupSlugs

        // With hardcoded slugs only those groups are shown, in response order; otherwise every
        // group in the response is.
        val groups = if(hardcodedGroupSlugs != null) {
            response.objects.filter { it.slug in hardcodedGroupSlugs }
        } else {
            response.objects.toList()
        }
        // ArrayAdapter with simple_list_item_1 shows each group through its toString.
        view.adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, groups)
        // Reached from both the network and the cache path, so the progress indicator is hidden
        // either way.
        setProgressVisible(false)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.getItemAtPosition(position)
        if (item is InstitutionGroup) {
            // The group is stored before EGuideListActivity starts, since its intent carries no
            // extras.
            megApplication.institutionManager.setInstitutionGroup(item)

            // The start point is relative to the tapped row itself.
            val scaleOptions = ActivityOptionsCompat.makeScaleUpAnimation(
                view,
                0,
                0,
                view.width,
                view.height
            )
            // The new activity scales up from the tapped row's bounds, starting at its own top
            // left corner with its full width and height.
            startActivity(
                EGuideListActivity.createIntent(this),
                scaleOptions.toBundle()
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.institution_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onErrorResponse(error: VolleyError) {
        // Shared by the plain error path and a failed cache read, so progress is hidden in both.
        fun handleError() {
            setProgressVisible(false)
            ErrorHandler(this).onErrorResponse(error)
        }

        // Fall back to the cached list when offline
        if (error is NoConnectionError && getInstitutionGroupListFile(this).exists()) {
            // The first lambda reads the cached response; on failure the error is sent to Sentry
            // and handled as the original network error, on success the cached groups fill the
            // list.
            doAsync(
                { getInstitutionGroupListFile(this).readObject(InstitutionGroupListResponse::class) },
                {
                    Sentry.capture(it)
                    handleError()
                },
                { onInstitutionGroupsLoaded(it) }
            )
        } else {
            handleError()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = when(item.itemId) {
        R.id.menu_about -> {
            startActivity(AboutAppActivity.createIntent(this))
            true
        }
        R.id.menu_all_eguides -> {
            // A null group stands for all eGuides; unlike a tap, this path finishes this activity,
            // so back does not return to it.
            megApplication.institutionManager.setInstitutionGroup(null)
            startActivity(EGuideListActivity.createIntent(this))
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
