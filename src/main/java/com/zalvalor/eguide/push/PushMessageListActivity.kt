/*
 * Lists the push messages of one eguide and lets the user act on them or switch that eguide's push
 * on and off. onCreate reads the slug from the intent that createIntent builds. It then starts two
 * jobs side by side: the message request, whose response fills the list, and the eguide load,
 * which styles the action bar. Tapping a row dispatches on the message's link type. The
 * options-menu switch reads and writes the eguide's Airship tag through the application's
 * PushMessageManager.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.PushMessage
import com.zalvalor.eguide.api.models.paginated.PushMessageListResponse
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.utils.openInBrowser

class PushMessageListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        val listView = findViewById<ListView>(R.id.list).apply {
            onItemClickListener = this@PushMessageListActivity
        }
        // The extra is required. Starting this activity without createIntent makes this throw.
        val eGuideSlug = intent.getStringExtra("eguide-slug")!!
        loadMessages(eGuideSlug, listView)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, _ ->
            applyActionbarStyle(eGuide as BaseEGuide, this, false)
        }
    }

    /**
     * Shows progress and then fetches the message list filtered by the eguide slug. Either the
     * success listener or onErrorResponse hides the progress again.
     */
    fun loadMessages(eGuideSlug: String, listView: ListView) {
        setProgressVisible(true)
        sendRequest(GsonRequest(
                url = ApiConstants.PUSH_MESSAGE_LIST_URL,
                errorListener = this,
                cls = PushMessageListResponse::class,
                listener = { response ->
                    listView.adapter = PushMessageAdapter(this, response.objects)
                    val empty = findViewById<TextView>(R.id.empty).apply {
                        // The empty view gets its text and is attached only after a response
                        // arrives, so "no messages" cannot appear while the request is still
                        // loading.
                        text = getString(R.string.no_messages)
                    }
                    listView.emptyView = empty
                    setProgressVisible(false)
                },
                getParams = mapOf("eguide__slug" to eGuideSlug),
                accountManager = megApplication.accountManager
        ))
    }

    override fun onErrorResponse(error: VolleyError) {
        super.onErrorResponse(error)
        setProgressVisible(false)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The !! below depends on the link type matching the field it names: type 1 needs
        // sectionSlug, type 2 needs informationSlug and type 3 needs webLink. Any other type does
        // nothing.
        val message = parent.getItemAtPosition(position) as PushMessage
        // Link types: 1 = section, 2 = information, 3 = web link
        when(message.getLinkType()) {
            1 -> {
                startActivity(SectionActivity.createIntent(this, message.eGuideSlug, message.sectionSlug!!))
            }
            2 -> {
                startActivity(InformationDetailActivity.createIntent(this, message.eGuideSlug, message.informationSlug!!))
            }
            3 -> {
                openInBrowser(this, message.webLink!!)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.messages, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // This runs every time the menu is prepared, so the switch is set again from the current
        // Airship tags each time.
        menu.findItem(R.id.menu_toggle_push).actionView.run {
            this as SwitchCompat
            megApplication.pushManager.run {
                // The checked state is set before the listener is attached. Because of that order,
                // showing the current state does not call configurePush.
                isChecked = isPushEnabledForEGuide(eGuideSlug)
                setOnCheckedChangeListener { _, isChecked ->
                    configurePush(eGuideSlug, isChecked)
                }
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    companion object {
        /**
         * This intent is the only source of the "eguide-slug" extra that onCreate requires.
         */
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, PushMessageListActivity::class.java)
                    .putExtra("eguide-slug", eGuideSlug)
        }
    }

}
