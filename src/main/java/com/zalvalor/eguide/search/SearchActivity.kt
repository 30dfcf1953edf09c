/*
 * Runs a text search over a guide once it has loaded, and lists the hits as they arrive. The
 * search covers either one root section named in the intent or every section the user's level
 * allows. Selecting a hit opens that section with the query. Progress stays visible until the
 * first hit arrives, or until the search ends with no hits and a message is shown.
 */
package com.zalvalor.eguide.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.google.android.material.snackbar.Snackbar
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.section.SectionActivity

class SearchActivity : BaseActivity(), AdapterView.OnItemClickListener {
    /**
     * Read once on first use, with surrounding whitespace removed. The same value is shown in the
     * subtitle, searched for and passed on when a hit is opened.
     */
    val searchQuery: String by lazy {
        intent.getStringExtra(EXTRA_QUERY).trim()
    }

    /**
     * When this names a section the guide has, only that section is searched; otherwise the whole
     * guide is.
     */
    var sectionSlug: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, whose screen tracking reports it.
        sectionSlug = intent.getStringExtra(EXTRA_ROOT_SECTION_SLUG)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        setProgressVisible(true)

        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, guideMeta ->
            applyActionbarStyle(eGuide, this, false)

            supportActionBar?.let {
                it.title = eGuide.name
                it.subtitle = getString(
                    R.string.searching_query,
                    searchQuery
                )
            }

            fun searchEGuide() {
                // Sections above the user's level are left out. For example, with userLevel 2 a
                // section requiring level 3 is skipped, while one requiring 2 is kept.
                val sections = eGuide.sections
                    .filter { it.requiredLevel <= guideMeta.userLevel }
                    .toTypedArray()

                search(eGuide, guideMeta.userLevel, sections)
            }

            fun searchSection(section: Section) {
                search(eGuide, guideMeta.userLevel, arrayOf(section))

                // The indefinite snackbar stays until its action reruns the search over all
                // allowed sections, which replaces the single-section results.
                Snackbar
                    .make(findViewById(R.id.list),
                        R.string.searchin_in_section, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.search_all_sections) {
                        setProgressVisible(true)
                        searchEGuide()
                    }
                    .show()
            }

            // Both a missing slug and a slug the guide cannot resolve leave this null, so the
            // search falls back to the whole guide.
            val rootSection = sectionSlug?.let {
                eGuide.getSection(it)
            }

            if (rootSection == null) {
                searchEGuide()
            } else {
                searchSection(rootSection)
            }
        }
    }

    /**
     * Each call installs a fresh, empty adapter, so a rerun replaces earlier hits instead of
     * appending to them.
     */
    fun search(eGuide: EGuideContent, userLevel: Int, sections: Array<Section>) {
        val listView = findViewById<ListView>(R.id.list)
        val adapter = ResultAdapter(this)

        listView.adapter = adapter
        listView.onItemClickListener = this

        megApplication.accountManager.isLoggedIn()

        // Searches the given sections for the query. The first callback adds each hit it receives
        // and hides progress. The second callback takes no hit, and acts only if nothing was
        // added.
        SearchTask(
            eGuide, megApplication.accountManager.getUserData(), searchQuery,
            { result ->
                adapter.add(result)

                setProgressVisible(false)
            },
            {
                if (adapter.isEmpty) {
                    val emptyView = findViewById<TextView>(R.id.empty)

                    // The empty view is attached only once the search has finished with no hits,
                    // so the list does not show it while results may still arrive.
                    listView.emptyView = emptyView

                    emptyView.text = getString(R.string.search_no_results, searchQuery)
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.img_search, 0, 0
                    )

                    setProgressVisible(false)
                }
            })
            .execute(*sections)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Every item in this list comes from ResultAdapter, so the cast holds.
        val result = parent.getItemAtPosition(position) as SearchResult

        val intent = SectionActivity.createIntent(this,
            eGuideSlug,
            result.section.slug,
            searchQuery
        )

        // The new screen is revealed starting from the bounds of the tapped row.
        val options = ActivityOptionsCompat.makeClipRevealAnimation(
            view,
            0,
            0,
            view.width, view.height)

        startActivity(intent, options.toBundle())
    }

    companion object {
        const val EXTRA_ROOT_SECTION_SLUG = "root-section-slug"
        const val EXTRA_QUERY = "query"

        fun createIntent(context: Context, eGuideSlug: String, searchQuery: String,
                         rootSectionSlug: String? = null): Intent =
            Intent(context, SearchActivity::class.java)
                .putExtra("eguide-slug", eGuideSlug)
                .putExtra(EXTRA_QUERY, searchQuery)
                .putExtra(EXTRA_ROOT_SECTION_SLUG, rootSectionSlug)
    }
}
