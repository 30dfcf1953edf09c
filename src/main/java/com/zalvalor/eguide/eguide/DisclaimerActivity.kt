/*
 * Shows a disclaimer passed in the launching intent and reports the user's choice back to the
 * caller. createIntent packs an eGuide slug and the Disclaimer into an intent, and onCreate reads
 * the Disclaimer back and renders its HTML text and name. Agreeing records the agreement through
 * eGuideManager and finishes with RESULT_OK, while declining finishes with RESULT_CANCELED.
 */
package com.zalvalor.eguide.eguide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.utils.parseHtml
import android.widget.Button
import android.widget.TextView

class DisclaimerActivity : BaseActivity() {

    companion object {
        const val EXTRA_DISCLAIMER = "disclaimer"

        fun createIntent(context: Context, eGuideSlug: String, disclaimer: Disclaimer): Intent {
            return Intent(context, DisclaimerActivity::class.java)
                    .putExtra("eguide-slug", eGuideSlug)
                    .putExtra(EXTRA_DISCLAIMER, disclaimer)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_disclaimer)


        // The extra must be set, as createIntent does, because its text and name are read with no
        // null check.
        val disclaimer = intent.getParcelableExtra<Disclaimer>(EXTRA_DISCLAIMER)

        findViewById<TextView>(R.id.tvText).text = disclaimer.text.parseHtml()
        title = disclaimer.name

        findViewById<Button>(R.id.btnAgree).apply {
            isEnabled = true
            setOnClickListener {
                // set agreed
                megApplication.eGuideManager.setDisclaimerAgreed(disclaimer)


                // The agreement is stored before the result is set, so a caller that receives
                // RESULT_OK finds the manager already updated.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        findViewById<Button>(R.id.btnDecline).apply {
            isEnabled = true
            setOnClickListener {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

    }


}
