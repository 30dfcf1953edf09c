/*
 * Bundles one walkthrough page's heading, text and image; its string form is just the heading.
 */
package com.zalvalor.eguide.walkthrough

import android.graphics.drawable.Drawable

data class Page(val heading: CharSequence, val text: CharSequence, val image: Drawable) {

    override fun toString(): String {
        return heading.toString()
    }
}
