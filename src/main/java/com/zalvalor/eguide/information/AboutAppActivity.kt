/*
 * Shows the app's about text, filled from fixed build values and the push channel id, and reveals
 * a hidden credits view when the name is long-pressed. When launched with an eGuide slug, it loads
 * that eGuide asynchronously and restyles the action bar to match it while keeping its own title.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.trackEvent
import com.urbanairship.UAirship

/**
 * Displays information about the current app
 */
class AboutAppActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Set static app information
        findViewById<TextView>(R.id.tvAbout).apply {
            // Arguments fill the app_about format slots in order, with the push channel id last.
            text = getString(
                R.string.app_about,
                "5.15.2",
                "5.15.2",
                "19-05-2021",
                6329,
                UAirship.shared().pushManager.channelId
            )
        }

        // Show hidden credits on long press
        findViewById<View>(R.id.tvName).setOnLongClickListener {
            trackEvent("ui_action", "show-credits", (it as TextView).text)
            findViewById<View>(R.id.tvCredits).visibility = View.VISIBLE
            // Returning true marks the long press as handled.
            return@setOnLongClickListener true
        }

        // Load associated data if it was passed in
        intent.getStringExtra("eguide-slug")?.let { eGuideSlug ->
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuideContent, _ ->

                // Style the action bar to match the eGuide
                applyActionbarStyle(eGuideContent, null, false)
                // Set after applyActionbarStyle so this title is the last one written.
                supportActionBar?.apply { title = getString(R.string.about_app) }
            }
        }
    }

    companion object {

        /**
         * With the default null slug the extra reads back as null, so onCreate skips eGuide
         * loading.
         */
        fun createIntent(context: Context, eGuideSlug: String? = null): Intent =
            Intent(context, AboutAppActivity::class.java).putExtra("eguide-slug", eGuideSlug)
    }


}
