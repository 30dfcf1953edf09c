/*
 * Lists a guide's information entries and routes taps on them. onCreate shows progress, loads the
 * guide by slug, then fills the list from getInformationList with mixed item types. On a tap,
 * InformationLink items run their own action, and the other supported types are converted to
 * SimpleInformation and passed inline to InformationDetailActivity.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Information
import com.zalvalor.eguide.utils.ErrorHandler
import java.util.ArrayList

class InformationListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    /**
     * Link items act on their own, while every other supported type becomes a SimpleInformation so
     * the detail screen needs no lookup.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = parent!!.getItemAtPosition(position)
        if (item is InformationLink) {
            item.onClick(this)
            return
        }
        val information = when (item) {
            is SimpleInformation -> item
            is Disclaimer -> SimpleInformation(item)
            is Information -> SimpleInformation(item)
            else -> throw ClassCastException(item.javaClass.name + " is not a supported information type")
        }
        startActivity(InformationDetailActivity.createIntent(this, eGuideSlug, information))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_bottom_nav)

        val listView = findViewById<ListView>(R.id.list)!!.apply {
            onItemClickListener = this@InformationListActivity
        }

        setProgressVisible(true)

        // ErrorHandler gets a lambda that hides the progress indicator, and the success callback
        // hides it itself at its end.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, listener = ErrorHandler(this, wrapped = { setProgressVisible(false) })) { eGuide, eGuideMeta ->
            applyActionbarStyle(eGuide, this, false)

            val listItems = getInformationList(eGuide)

            // simple_list_item_1 shows each item's toString(), which is why SimpleInformation and
            // InformationLink return their name.
            listView.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                listItems
            )

            setProgressVisible(false)
        }
    }

    /**
     * Order is fixed: introduction only if non-empty, terms and conditions if present, the guide's
     * informations, then two about links. With an empty introduction and no terms, the list is the
     * informations followed by the two links.
     */
    fun getInformationList(eGuide: EGuideContent): List<Any> {
        val listItems = ArrayList<Any>()

        if (eGuide.introduction.isNotEmpty()) {
            listItems.add(SimpleInformation(getString(R.string.introduction), eGuide.introduction))
        }

        if (eGuide.getTermsAndConditions() != null) {
            // The non-null assertion depends on this second call returning the same non-null value
            // the check just saw.
            listItems.add(eGuide.getTermsAndConditions()!!)
        }

        listItems.addAll(eGuide.informations)
        // The format argument is the eGuide object itself, so the label uses its string form.
        listItems.add(InformationLink(getString(R.string.about_eguide, eGuide)) {
            startActivity(AboutEGuideActivity.createIntent(this@InformationListActivity, eGuide.slug))
        })
        listItems.add(InformationLink(getString(R.string.about_app)) {
            // This link passes the activity's own eGuideSlug, while the one above passes the
            // loaded guide's slug.
            startActivity(AboutAppActivity.createIntent(this@InformationListActivity, eGuideSlug))
        })

        return listItems
    }

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, InformationListActivity::class.java)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
    }


}
