/*
 * Binds an array of Section items to grid cells whose layout is chosen once from an icon style
 * string. getView reuses recycled cells through a ViewHolder kept in the view tag and sets the
 * section name. It applies the section's parsed color in a way that depends on the chosen layout.
 * It also loads the section icon from the network, tinted when the icon allows it.
 */
package com.zalvalor.eguide.home

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.utils.EGuideImageLoader
import com.zalvalor.eguide.utils.parseColor

class SectionGridAdapter(
    context: Context,
    sections: Array<Section>,
    val imageLoader: EGuideImageLoader,
    iconStyle: String
) : ArrayAdapter<Section>(context, R.layout.grid_item_section_default, R.id.text, sections) {
    /**
     * Pixel size used as both the maximum width and the maximum height of loaded icons.
     */
    val iconSize: Int = context.resources.getDimensionPixelSize(R.dimen.section_icon_size)
    val layout: Int

    init {
        // Unrecognized styles fall back to the default layout; for example, "Tile" selects
        // grid_item_section_tile, while a string such as "Round" gets grid_item_section_default.
        layout = when (iconStyle) {
            "Square" -> R.layout.grid_item_section_square
            "Tile" -> R.layout.grid_item_section_tile
            "LargeSquare" -> R.layout.grid_item_section_large_square
            else -> R.layout.grid_item_section_default
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View
        // A new cell is inflated from the chosen layout, not the resource passed to ArrayAdapter,
        // and its child views are cached in the tag so that recycled cells skip findViewById.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(layout, parent, false)
            val textView = view.findViewById<TextView>(R.id.text)
            val iconView = view.findViewById<ImageView>(R.id.icon)
            val backgroundView = view.findViewById<View>(R.id.background)
            viewHolder = ViewHolder(textView, iconView, backgroundView)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }
        val section = getItem(position)!!
        var color = section.color?.parseColor()
        viewHolder.textView.text = section.name
        if (color != null) {
            // Each layout shows the color differently: a recolored bg_icon_square background for
            // Square, a plain background for Tile, the label background for LargeSquare and the
            // text color otherwise; when color is null, nothing here runs.
            when (layout) {
                R.layout.grid_item_section_square -> {
                    val drawable = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.bg_icon_square,
                        context.theme
                    ) as GradientDrawable
                    drawable.setColor(color)
                    viewHolder.backgroundView?.background = drawable
                }
                R.layout.grid_item_section_tile -> {
                    viewHolder.backgroundView?.setBackgroundColor(color)
                }
                R.layout.grid_item_section_large_square -> {
                    viewHolder.textView.setBackgroundColor(color)
                }
                else -> {
                    viewHolder.textView.setTextColor(color)
                }
            }
        }
        val iconUrl = section.getIconUrl()
        if (iconUrl != null) {
            val url = iconUrl.prependBaseUrl()
            // When prependBaseUrl yields null, no image is loaded into the icon view.
            if (url != null) {
                // Only tintable icons get a tint, taken from the section color or, when that is
                // missing, from defaultSectionColor; for example, a tintable icon on a section
                // without a color is drawn in defaultSectionColor.
                val tint = if (section.icon?.isTintable() == true) {
                    color ?: ResourcesCompat.getColor(
                        context.resources,
                        R.color.defaultSectionColor,
                        context.theme
                    )
                } else {
                    null
                }
                viewHolder.iconView?.setNetworkImage(
                    imageLoader, url, null, maxWidth = iconSize, maxHeight = iconSize,
                    tintColor = tint
                )
            }
        }
        return view
    }

    /**
     * iconView and backgroundView are nullable because a layout may lack those ids, and the ?.
     * calls in getView then skip them.
     */
    private data class ViewHolder(
        val textView: TextView,
        val iconView: ImageView?,
        val backgroundView: View?
    )
}
