/*
 * Hosts the settings screen for one eGuide and is started with the slug stored under the
 * eguide-slug extra.
 */
package com.zalvalor.eguide.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.zalvalor.eguide.BaseActivity

class SettingsActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent =
            Intent(context, SettingsActivity::class.java)
                .putExtra("eguide-slug", eGuideSlug)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The action bar is styled only after the eGuide content has finished loading in the
        // background.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { content, _ ->
            applyActionbarStyle(content)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment().apply {
                // Gives the fragment the activity's extras, slug included, as its arguments.
                arguments = intent.extras
            })
            .commit()
    }
}
