/*
 * Shows information about the current eGuide: its name, institution logo, slug, version or draft
 * status and changelog. loadInformation first loads the eGuide content through the shared loader,
 * then requests the eGuide record by id to get its institution. displayInformation renders the
 * result in either case, passing a null institution if that second request fails. The progress
 * indicator is shown before loading and hidden after either outcome of the second request.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.android.volley.Response
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkCompoundDrawable
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.Institution
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.utils.ErrorHandler

/**
 * Displays information about the current eGuide
 */
class AboutEGuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Load information from the server and populate the views
        loadInformation()
    }

    fun loadInformation() {
        setProgressVisible(true)
        // The ErrorHandler wraps a callback that hides the progress indicator, and the success
        // lambda receives the content and its meta.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, ErrorHandler(this, wrapped = { setProgressVisible(false) })) { eGuideContent, meta ->

            // If the eGuide endpoint fails, display the information without the institution
            val errorListener = Response.ErrorListener {
                // A failed institution request still shows the content, just without institution
                // details.
                displayInformation(eGuideContent, meta, null)
                setProgressVisible(false)
            }

            // First try to grab information from the eGuide endpoint
            val request = GsonRequest(
                url = ApiConstants.EGUIDE_LIST_URL + eGuideContent.id,
                errorListener = errorListener,
                accountManager = megApplication.accountManager,
                cls = EGuide::class,
                listener = { eGuide: EGuide ->
                    // Once loaded, display the information
                    displayInformation(eGuideContent, meta, eGuide.institution)
                    setProgressVisible(false)
                }
            )
            // Nothing is displayed until this request either succeeds or fails.
            sendRequest(request)
        }
    }

    fun displayInformation(
        eGuideContent: EGuideContent,
        eGuideMeta: EGuideMeta,
        institution: Institution?
    ) {

        // Format ActionBar
        applyActionbarStyle(eGuideContent, this, false)
        // The content object itself is the format argument, so its string form goes into the
        // title.
        title = getString(R.string.about_eguide, eGuideContent)

        // Setup logo
        findViewById<TextView>(R.id.tvName).apply {
            // Clears any earlier logo so that a repeated call, or an institution without a logo,
            // leaves no stale drawable.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0) // Reset drawables
            institution?.logo?.let { logoSrc ->
                setNetworkCompoundDrawable(
                    megApplication.volley.imageLoader,
                    logoSrc.prependBaseUrl(),
                    1,
                    this@AboutEGuideActivity.resources.getDimension(R.dimen.logo_max_width).toInt()
                )
            }
            text = eGuideContent.name
        }

        // Fill in the eGuide details
        findViewById<TextView>(R.id.tvAbout).text = getString(
            R.string.eguide_about,
            eGuideContent,
            eGuideSlug,
            institution ?: "",
            if (eGuideMeta.isDraft()) getString(R.string.draft) else eGuideMeta.versionNumber,
            eGuideMeta.changelog
        )
    }

    companion object {

        fun createIntent(context: Context, eGuideSlug: String): Intent =
            Intent(context, AboutEGuideActivity::class.java).putExtra("eguide-slug", eGuideSlug)
    }

}
