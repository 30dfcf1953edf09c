package com.zalvalor.eguide.walkthrough

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R

class WalkthroughActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walkthrough)

        setupWalkthrough()
    }

    fun setupWalkthrough() {
        findViewById<Button>(R.id.btnSkip).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnNext).setOnClickListener(this)

        val progress = findViewById<ProgressBar>(R.id.progress)
        val pager = findViewById<ViewPager>(R.id.pager)

        val pages = loadWalkthroughPages()
        pager.adapter = WalkthroughAdapter(this, pages)

        progress.max = pages.size
        // Progress counts pages from 1, so the first page shows 1 of pages.size rather than an
        // empty bar.
        progress.progress = 1

        // Keeps the progress bar in step with the visible page
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                progress.progress = position + 1
            }
        })
    }

    fun loadWalkthroughPages(): List<Page> {
        val titles = resources.getStringArray(R.array.walkthrough_headers)
        val descriptions = resources.getTextArray(R.array.walkthrough_texts)
        val images = resources.obtainTypedArray(R.array.walkthrough_images)

        // The page count comes from the titles array, so the texts and images arrays need at least
        // as many entries. An image entry that isn't a drawable makes getDrawable return null and
        // the !! throw. The typed array is recycled only after every drawable has been read.
        return List(titles.size) { i ->
            Page(
                titles[i],
                descriptions[i],
                images.getDrawable(i)!!
            )
        }.also { images.recycle() }
    }

    fun complete() {
        // Both skip and finishing the last page set this flag.
        getSharedPreferences("walkthrough", Context.MODE_PRIVATE).edit()
            .putBoolean("walkthrough-complete", true)
            .apply()
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnNext -> {
                val pager = findViewById<ViewPager>(R.id.pager)
                val nextPos = pager.currentItem + 1
                // Next on the last page finishes the walkthrough instead of moving past the end.
                if (nextPos == pager.adapter?.count) {
                    complete()
                } else {
                    pager.currentItem = nextPos
                }
            }
            R.id.btnSkip -> {
                complete()
            }
        }
    }

    companion object {

        fun createIntent(context: Context) = Intent(context, WalkthroughActivity::class.java)
    }
}
