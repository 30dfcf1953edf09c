/*
 * Shows push messages in the platform two-line list item. The message text goes on the first line
 * with a link icon at its end, and a subtitle naming the link target goes on the second line.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.PushMessage

class PushMessageAdapter(context: Context, messages: Array<PushMessage>) :
        ArrayAdapter<PushMessage>(context, android.R.layout.simple_list_item_2, messages) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused as they are; new ones are inflated only when no convertView is
        // passed.
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        val message = getItem(position)!!
        val messageView = view.findViewById<TextView>(android.R.id.text1)
        val subtitleView: TextView = view.findViewById(android.R.id.text2)
        messageView.text = message.message
        // Takes the first non-null value in this order: section name, information name, web link,
        // then an empty string. For example, a message with no section name but an information
        // name of "Maps" shows "Maps".
        subtitleView.text = message.sectionName ?: message.informationName ?: message.webLink ?: ""
        // Link types: 1 = section, 2 = information, 3 = web link
        messageView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, when(message.getLinkType()) {
            1, 2 -> R.drawable.ic_link
            3   -> R.drawable.ic_web_link
            else -> 0
        }, 0)
        return view
    }
}
