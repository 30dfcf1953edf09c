/*
 * Lists subsections using the standard ArrayAdapter row and can recolour each row's text and its
 * compound drawables with one tint colour.
 */
package com.zalvalor.eguide.section

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Section

class SubSectionAdapter(
    context: Context,
    sections: Array<Section>,
    val tintColor: Int?
) :
    ArrayAdapter<Section>(context, R.layout.item_subsection, sections) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // A local copy lets the nullable property be smart-cast; with a null tint, rows keep the
        // layout's default colours.
        val color = tintColor
        if (color != null) {
            val textView = view.findViewById<TextView>(R.id.text)
            textView.setTextColor(color)
            for (drawable in textView.compoundDrawables) drawable?.setTint(color)
        }
        return view
    }
}
