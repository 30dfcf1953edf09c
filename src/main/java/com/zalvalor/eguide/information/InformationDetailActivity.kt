/*
 * Shows one information entry, its name as the title and its text in a web view, reached from
 * either of two intent shapes built by the createIntent overloads. When the intent carries a
 * parcelled SimpleInformation, the content renders at once and the guide is loaded only to style
 * the action bar. Otherwise the guide is loaded by slug and the entry is looked up inside it, with
 * a progress indicator shown until it is found. An unknown entry slug shows a toast and closes the
 * screen.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.utils.loadSectionContent
import java.util.NoSuchElementException

class InformationDetailActivity : BaseActivity() {

    companion object {
        /**
         * The presence of this key alone decides which branch onCreate takes.
         */
        const val EXTRA_INFORMATION = "information"
        const val EXTRA_INFORMATION_SLUG = "information-slug"
        /**
         * Inline form: the content travels in the intent, so no lookup is needed, but the guide
         * slug is still carried for action bar styling.
         */
        fun createIntent(
            context: Context,
            eGuideSlug: String,
            information: SimpleInformation
        ): Intent {
            return Intent(context, InformationDetailActivity::class.java)
                .putExtra(EXTRA_INFORMATION, information)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
        /**
         * Lookup form: only slugs are carried, so onCreate must load the guide and resolve the
         * entry, which can fail for an unknown slug.
         */
        fun createIntent(
            context: Context,
            eGuideSlug: String,
            informationSlug: String
        ): Intent {
            return Intent(context, InformationDetailActivity::class.java)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                .putExtra(EXTRA_INFORMATION_SLUG, informationSlug)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // Information may be inlined in the intent
        // This is the case for items opened from the information list
        if (intent.hasExtra(EXTRA_INFORMATION)) {
            // The non-null assertion rests on hasExtra having just found the key.
            val information = intent.getParcelableExtra<SimpleInformation>(EXTRA_INFORMATION)!!
            title = information.name
            loadContent(information.text)

            // The content is already on screen, and this load only feeds applyActionbarStyle; the
            // callback's arguments are used for nothing else.
            megApplication.eGuideLoader.loadEGuideAsync(intent.getStringExtra(EXTRA_EGUIDE_SLUG), this) { eGuideContent, eGuideMeta ->
                applyActionbarStyle(eGuideContent, this, false)
            }
        } else {
            // Otherwise fetch it from its slug
            setProgressVisible(true, R.id.web)
            val eGuideSlug = intent.getStringExtra(EXTRA_EGUIDE_SLUG)
            val informationSlug = intent.getStringExtra(EXTRA_INFORMATION_SLUG)
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuideContent, eGuideMeta ->
                try {
                    // An unknown slug surfaces as the NoSuchElementException handled by the catch
                    // below, so the steps after this call run only on success.
                    val information = eGuideContent.getInformation(informationSlug)
                    title = information.name
                    loadContent(information.text)
                    setProgressVisible(false, R.id.web)
                    applyActionbarStyle(eGuideContent, this, false)
                } catch (e: NoSuchElementException) {
                    // The slug is the format argument so the message names the missing entry, and
                    // finish closes the screen instead of leaving an empty page.
                    Toast.makeText(this, getString(R.string.information_not_found, informationSlug), Toast.LENGTH_LONG)
                        .show()
                    finish()
                }
            }
        }
    }

    /**
     * Both branches of onCreate render through this, handing the raw text to loadSectionContent on
     * the R.id.web view.
     */
    fun loadContent(content: String) {
        findViewById<WebView>(R.id.web).loadSectionContent(content)
    }
}
