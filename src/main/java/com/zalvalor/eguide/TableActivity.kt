/*
 * Loads the eGuide named in the intent, then takes the title from the table-name extra or else the
 * section's name, styles the web view for that eGuide and section, and loads the table HTML.
 * createIntent is the only writer of the private extras read here.
 */
package com.zalvalor.eguide

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.utils.loadTableContent
import com.zalvalor.eguide.utils.setUp

/**
 * Shows one table tapped in a section page, zoomed out to fit, titled by the table's name or else
 * by its section's.
 */
class TableActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val webView = findViewById<WebView>(R.id.web)
        // The spinner stays until setUp's completion callback hides it.
        setProgressVisible(true, R.id.web)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, _ ->
            val section = intent.getStringExtra(EXTRA_SECTION_SLUG)?.let { eGuide.getSection(it) }
            title = intent.getStringExtra(EXTRA_TABLE_NAME) ?: section?.name
            webView.setUp(eGuide, section, zoomOut = true) {
                setProgressVisible(false, R.id.web)
            }
            // Throws if the activity was started without the table-html extra.
            webView.loadTableContent(intent.getStringExtra(EXTRA_TABLE_HTML)!!)
        }
    }

    companion object {
        const val EXTRA_TABLE_NAME = "table-name"
        private const val EXTRA_TABLE_HTML = "table-html"
        private const val EXTRA_SECTION_SLUG = "section-slug"

        fun createIntent(context: Context, eGuideSlug: String, tableHtml: String, tableName: String?, section: Section?): Intent =
            Intent(context, TableActivity::class.java)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                .putExtra(EXTRA_TABLE_HTML, tableHtml)
                .putExtra(EXTRA_TABLE_NAME, tableName)
                .putExtra(EXTRA_SECTION_SLUG, section?.slug)
    }
}
