/*
 * Shows one section of an e-guide as a list, with a title header, an optional web view of the
 * section text, and rows for its subsections. onCreate loads the guide asynchronously; the
 * callback then checks login and team access and either leaves the screen or fills in eGuide and
 * section and builds the list. The bookmark state is fetched separately and drives which bookmark
 * menu item is shown. Tapping a subsection, going up and submitting a search each start another
 * activity, carrying the guide slug along.
 */
package com.zalvalor.eguide.section

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.NavUtils

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkCompoundDrawable
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.utils.ErrorHandler
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.loadSectionContent
import com.zalvalor.eguide.utils.setUp

class SectionActivity : BaseActivity(), AdapterView.OnItemClickListener {
    /**
     * This is read lazily, because the intent is only available once the activity exists. Every
     * createIntent sets the extra.
     */
    val sectionSlug: String by lazy { intent.getStringExtra(EXTRA_SECTION_SLUG)!! }
    /**
     * Null means this section is not bookmarked; onPrepareOptionsMenu reads it to pick between the
     * add and remove items.
     */
    var bookmark: Bookmark? = null

    lateinit var eGuide: EGuideContent
    lateinit var section: Section

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.getItemAtPosition(position)

        // Header rows are added without data, so tapping them gives a non-Section item and does
        // nothing.
        when (item) {
            is Section -> {
                // Each subsection opens a new SectionActivity on top of this one, so the back
                // stack follows the path taken through the guide.
                val intent = createIntent(this, eGuideSlug, item.slug)
                val compat = ActivityOptionsCompat.makeCustomAnimation(this,
                        R.anim.slide_in_right, R.anim.slide_out_left)
                startActivity(intent, compat.toBundle())
            }
        }
    }

    override fun onBackPressed() {
        // The reverse slide animation is set after the activity finishes, so leaving mirrors the
        // entry animation used in onItemClick.
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_bottom_nav)

        addSimpleBreadcrumb("Section activity open", mapOf(
                "eGuideSlug" to eGuideSlug,
                "sectionSlug" to sectionSlug
        ))

        val listView = findViewById<ListView>(R.id.list)
        listView.onItemClickListener = this

        // The progress indicator is hidden later, either by the error handler, by onSectionLoaded
        // when there is no text, or when the web view finishes loading.
        setProgressVisible(true)

        // The callback runs after onCreate returns, so eGuide and section stay unset until it
        // fires. Menu handlers reached before then must allow for the unset lateinit properties.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, ErrorHandler(this, wrapped = { setProgressVisible(false) })) { eGuide, _ ->
            this.eGuide = eGuide
            applyActionbarStyle(eGuide)
            val section = eGuide.getSection(sectionSlug)

            if (section == null) {
                // When the slug is missing from the guide, the only way out of the dialog is OK,
                // which finishes the activity.
                AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.section_not_found, sectionSlug))
                        .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                finish()
                            }
                        })
                        .show()
            } else {
                val accountManager = megApplication.accountManager
                val isLoggedIn = accountManager.isLoggedIn()
                val teamIds = accountManager.teamIds

                // A login is needed if either the section or the whole guide asks for it. The
                // current intent is handed to LoginActivity, which lets it return to this section.
                if ((section.requireLogin || eGuide.loginRequired) && !isLoggedIn) {
                    Toast.makeText(this, getString(R.string.section_login_request, section.name), Toast.LENGTH_SHORT).show()
                    startActivity(LoginActivity.createIntent(this, eGuideSlug, intent))
                    finish()
                } else if (section.getTeamIds().isNotEmpty() && teamIds.intersect(section.getTeamIds()).isEmpty()) {
                    // A logged-in user without a matching team just gets a message. A logged-out
                    // user is sent to log in first.
                    if (isLoggedIn) {
                        Toast.makeText(this, getString(R.string.section_no_permission, section.name), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, getString(R.string.section_login_request, section.name), Toast.LENGTH_SHORT).show()
                        startActivity(LoginActivity.createIntent(this, eGuideSlug, intent))
                    }
                    finish()
                } else {
                    this.section = section
                    onSectionLoaded(eGuide, section)
                }
            }
        }
        // This runs at once, without waiting for the guide to load, so the bookmark items can
        // update before the content appears.
        updateBookmarkButton()
    }

    fun updateBookmarkButton() {
        // The lookup result arrives in a callback. Invalidating the menu makes
        // onPrepareOptionsMenu run again with the new value.
        megApplication.bookmarks.getBookmark(eGuideSlug, sectionSlug) { bookmark ->
            this.bookmark = bookmark
            invalidateOptionsMenu()
        }
    }

    fun onSectionLoaded(eGuide: EGuideContent, section: Section) {
        val listView = findViewById<ListView>(R.id.list)
        val context = this
        val inflater = LayoutInflater.from(context)

        // The header is inflated with the list as parent but not attached, so its layout params
        // come from the list, and addHeaderView attaches it.
        val headerView = inflater.inflate(R.layout.header_section, listView, false)

        val textView = headerView.findViewById<TextView>(R.id.text)
        textView.text = section.name
        val color = eGuide.findSectionColor(section)
        if (color != null) {
            textView.background = ColorDrawable(color)
        }
        val icon = eGuide.findSectionIcon(section)
        if (icon != null) {
            // The icon is only set when the icon entry has a path. The base URL is prepended
            // before the image loader fetches it.
            icon.icon?.prependBaseUrl()?.let { url ->
                textView.setNetworkCompoundDrawable(
                        megApplication.volley.imageLoader,
                        url,
                        0,
                        textView.resources.getDimensionPixelSize(R.dimen.section_icon_size_small)
                )
            }
        }

        // Headers are added before the adapter is set. Rows then appear in this order: the title,
        // the text web view if present, then the subsections.
        listView.addHeaderView(headerView)

        // محتوای content بخش
        if (!section.text.isBlank()) {
            val webViewLayout = inflater.inflate(R.layout.web_view, listView, false)
            val webView = webViewLayout.findViewById<WebView>(R.id.web)
            setupWebView(webView)
            webView.loadSectionContent(section.text, eGuide.findSectionColor(section))

            listView.addHeaderView(webViewLayout)
        } else {
            // With no text there is no web view whose load would hide the progress indicator, so
            // it is hidden here.
            setProgressVisible(false)
        }

        // لیست زیربخش‌ها (subSections)
        listView.adapter = SubSectionAdapter(context, section.subSections, eGuide.findSectionColor(section))
    }

    private fun setupWebView(webView: WebView) {
        // This reads the eGuide and section properties, so it may only be called after both are
        // set, as onSectionLoaded ensures.
        webView.setUp(eGuide, section, finishLoadingListener = {
            setProgressVisible(false)

            // جستجو در متن
            val searchQuery = intent.getStringExtra(SectionActivity.EXTRA_SEARCH_QUERY)
            // This only highlights matches for the query carried in from a search, once the page
            // has rendered. A null query skips highlighting.
            if (searchQuery != null) webView.findAllAsync(searchQuery)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.section, menu)

        // search
        val searchMenuItem = menu.findItem(R.id.menu_search)
        val searchView = searchMenuItem.actionView as SearchView
        searchView.queryHint = getString(R.string.hint_search_section)
        // A submitted query opens SearchActivity limited to this section. Returning true stops the
        // SearchView's default submit handling.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                trackEvent("ui_action", "search", query)

                val intent = SearchActivity.createIntent(
                        this@SectionActivity,
                        eGuideSlug,
                        query,
                        sectionSlug
                )
                startActivity(intent)

                return true
            }

            // Returning false leaves text changes to the default behaviour, and no live filtering
            // happens.
            override fun onQueryTextChange(newText: String?) = false
        })

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Exactly one bookmark item is visible: add when there is no bookmark, remove when there
        // is one.
        val b = bookmark != null
        menu.findItem(R.id.menu_bookmark_add).apply {
            isEnabled = true
            isVisible = !b
        }
        menu.findItem(R.id.menu_bookmark_remove).apply {
            isVisible = b
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu selection with a title is tracked, including ones handled by the superclass.
        item.title?.let { trackEvent("ui_action", "menuitem_click", it) }

        when (item.itemId) {
            android.R.id.home -> {
                // With no parent section, up navigation falls through to the default handling. The
                // search query is passed on so the parent keeps its highlighting.
                // Before the section has loaded there is no parent to go to either.
                val parentSection = if (::section.isInitialized) eGuide.getSectionParents(section, false).lastOrNull() else null
                if (parentSection != null) {
                    // اگر زیربخش داخل sectionActivity باشه یعنی به parent section من برگرد
                    val upIntent = createIntent(this, eGuideSlug, parentSection.slug,
                        intent.getStringExtra(EXTRA_SEARCH_QUERY))
                    NavUtils.navigateUpTo(this, upIntent)
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
            R.id.menu_bookmark_add -> {
                try {
                    // Before the section has loaded, eGuide and section are unset. Reading them
                    // throws, and the add is skipped without changing the menu.
                    bookmark = megApplication.bookmarks.addBookmark(eGuide, section)
                    invalidateOptionsMenu()
                } catch (e: UninitializedPropertyAccessException) {
                    e.printStackTrace()
                }
            }
            R.id.menu_bookmark_remove -> {
                // Removal only happens if a bookmark is known. The menu is refreshed in both
                // cases.
                bookmark?.let {
                    megApplication.bookmarks.removeBookmark(it)
                    bookmark = null
                }
                invalidateOptionsMenu()
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    companion object {
        const val EXTRA_SECTION_SLUG = "section-slug"
        const val EXTRA_SEARCH_QUERY = "search-query"

        /**
         * Passing a null searchQuery stores a null extra, so getStringExtra later returns null and
         * no highlighting happens.
         */
        fun createIntent(
                context: Context,
                eGuideSlug: String,
                sectionSlug: String,
                searchQuery: String? = null
        ) = Intent(context, SectionActivity::class.java)
                .putExtra("eguide-slug", eGuideSlug)
                .putExtra(EXTRA_SECTION_SLUG, sectionSlug)
                .putExtra(EXTRA_SEARCH_QUERY, searchQuery)
    }
}
