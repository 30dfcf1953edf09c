/*
 * Feeds a list of Page values to a pager, one inflated view per page. The pager calls
 * instantiateItem to build and attach a view, destroyItem to detach it, and isViewFromObject to
 * pair them. The view itself serves as the page key, so pairing is an identity check.
 */
package com.zalvalor.eguide.walkthrough

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.zalvalor.eguide.R

class WalkthroughAdapter(
    val context: Context,
    val pages: List<Page>
) : PagerAdapter() {
    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return pages.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return pages[position].heading
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        // The page view is inflated unattached so that v is the view itself; it is added to the
        // container explicitly below.
        val v = inflater.inflate(R.layout.page_walkthrough, container, false)

        (v.findViewById<View>(R.id.imgImage) as ImageView).setImageDrawable(page.image)
        (v.findViewById<View>(R.id.tvHeading) as TextView).text = page.heading
        (v.findViewById<View>(R.id.tvText) as TextView).text = page.text

        v.tag = page
        container.addView(v)

        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // This cast holds because instantiateItem returned the view as the key.
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return `object` === view
    }
}
