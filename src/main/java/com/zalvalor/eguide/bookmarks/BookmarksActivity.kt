/*
 * Shows one guide's bookmarks as a list and opens the section the user picks. createIntent puts
 * the guide slug in an extra. Each time the screen resumes, the list is reloaded through the
 * bookmark manager. Tapping a row starts the section screen with a clip-reveal animation.
 */
package com.zalvalor.eguide.bookmarks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.section.SectionActivity

class BookmarksActivity : BaseActivity(), AdapterView.OnItemClickListener {

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, BookmarksActivity::class.java)
                    .putExtra("eguide-slug", eGuideSlug)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_bottom_nav)

        val list = findViewById<ListView>(R.id.list)
        list.onItemClickListener = this

        val emptyView = findViewById<TextView>(R.id.empty)
        emptyView.text = getString(R.string.no_bookmarks)
        // Places the bookmark image above the empty-state text.
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_bookmarks, 0, 0)

        list.setEmptyView(emptyView)

        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuideContent, _ -> applyActionbarStyle(eGuideContent, null, false) }
    }

    override fun onPostResume() {
        super.onPostResume()

        val list = findViewById<ListView>(R.id.list)
        val eGuideSlug = eGuideSlug

        // Reloading on every resume, not only once in onCreate, picks up bookmarks added or
        // removed while another screen was in front.
        loadBookmarks(eGuideSlug, list)
    }

    fun loadBookmarks(eGuideSlug: String, listView: ListView) {
        setProgressVisible(true)
        // The callback runs later on the main thread. If the activity is finishing by then, the
        // list and progress indicator are left untouched.
        megApplication.bookmarks.getBookmarks(eGuideSlug) { result ->
            if (!isFinishing) {
                // ArrayAdapter labels each row with toString, which Bookmark returns as its
                // section name.
                listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, result)
                setProgressVisible(false)
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val bookmark = parent.getItemAtPosition(position) as Bookmark

        val intent = SectionActivity.createIntent(this, bookmark.eGuideSlug, bookmark.sectionSlug)
        val options = ActivityOptionsCompat.makeClipRevealAnimation(parent, 0, 0, view.width, view.height)

        startActivity(intent, options.toBundle())
    }
}
