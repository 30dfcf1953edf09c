/*
 * Shows each SearchResult as a two-line list row, with the section path on top and the snippet
 * below. A recycled row is reused when the list passes one.
 */
package com.zalvalor.eguide.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ResultAdapter(context: Context)
    : ArrayAdapter<SearchResult>(
        context,
        android.R.layout.simple_list_item_2)
{
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows already use the same two-line layout, so only new rows are inflated, and
        // they are not attached to the parent, which the list does itself.
        val view = convertView ?: LayoutInflater.from(context).inflate(
                android.R.layout.simple_list_item_2,
                parent,
                false)

        val result = getItem(position)!!
        view.findViewById<TextView>(android.R.id.text1).text = result.pathString
        view.findViewById<TextView>(android.R.id.text2).text = result.snippet

        return view
    }
}
