/*
 * Builds the single flat row list a ListView shows from a list of eGuides, optionally putting an
 * institution group header row above the eGuides of each group. The init block sorts eGuides into
 * a map keyed by group, flattens it into the visible list and copies that into a fixed array. The
 * filter reads that array and the map, then replaces the visible list on publish, so getCount,
 * getItem and getView always see the current filtered rows. An eGuide whose institution has
 * several groups appears once under each of them.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.InstitutionGroup

import java.util.TreeMap

class HierarchicalEGuideAdapter(
        val context: Context,
        eGuides: List<EGuide>,
        val eGuideSlugs: Set<String>,
        grouping: Boolean = true
) : BaseAdapter(), Filterable {

    /**
     * These values are what getItemViewType returns; ListView needs them to lie in 0 until
     * getViewTypeCount, so NUM_VIEW_TYPES must grow with them.
     */
    private val VIEW_TYPE_GROUP = 0
    private val VIEW_TYPE_EGUIDE = 1
    private val NUM_VIEW_TYPES = 2

    // Groups sorted by name, with the ungrouped (null) entry first
    private val hierarchy: MutableMap<InstitutionGroup?, MutableCollection<EGuide>> = TreeMap(
            Comparator { lhs, rhs ->
                when {
                    // Two groups with the same name compare as 0, so the TreeMap keeps one key and
                    // their eGuides land in one list.
                    lhs != null && rhs != null -> lhs.name.compareTo(rhs.name)
                    lhs == null && rhs == null -> 0
                    // null sorts before every group, so ungrouped eGuides come first and, having
                    // no header row, sit above the first group header.
                    lhs == null -> -1
                    else -> 1
                }
            }
    )
    /**
     * The rows currently shown; publishResults clears and refills it on every filter pass.
     */
    private val flatHierarchy: MutableList<BaseModel> = ArrayList(eGuides.size)
    /**
     * The unfiltered rows, the source of every filter pass, so a blank query brings back the full
     * list.
     */
    private val flatHierarchyAll: Array<BaseModel>

    init {
        if (grouping) {
            for (eGuide in eGuides) {
                val groups = eGuide.institution.groups
                if (groups.isEmpty()) {
                    // eGuides without groups collect under the null key, which gets no header row
                    // when flattened.
                    val list = hierarchy.getOrPut(null, { ArrayList() })
                    list.add(eGuide)
                    continue
                }

                for (group in groups) {
                    val list = hierarchy.getOrPut(group, { ArrayList() })
                    list.add(eGuide)
                }
            }

            // Iteration follows the comparator, e.g. keys null, "A", "B" give the ungrouped
            // eGuides, then header A and its eGuides, then header B and its eGuides.
            for ((group, list) in hierarchy) {
                if (group != null) {
                    flatHierarchy.add(group)
                }
                flatHierarchy.addAll(list)
            }
        } else {
            // Without grouping there are no header rows, so only the EGuide branches of getView
            // and the filter are ever used.
            flatHierarchy.addAll(eGuides)
        }
        flatHierarchyAll = flatHierarchy.toTypedArray()
    }

    /**
     * 0 means no drawable; an eGuide that needs login gets the unlocked icon only when its slug is
     * in eGuideSlugs.
     */
    fun getAccessIcon(eGuide: EGuide) = when {
        !eGuide.loginRequired -> 0
        eGuideSlugs.contains(eGuide.slug) -> R.drawable.ic_unlocked
        else -> R.drawable.ic_locked
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        return when (item) {
            is EGuide -> VIEW_TYPE_EGUIDE
            is InstitutionGroup -> VIEW_TYPE_GROUP
            else -> throw IllegalArgumentException()
        }
    }

    override fun getViewTypeCount(): Int {
        return NUM_VIEW_TYPES
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            // The layout is picked only when inflating; a recycled convertView is reused as is,
            // relying on ListView handing back views of the same view type.
            val layout = when (getItemViewType(position)) {
                VIEW_TYPE_EGUIDE -> R.layout.item_eguide
                VIEW_TYPE_GROUP -> R.layout.item_header
                else -> throw IllegalArgumentException()
            }
            view = inflater.inflate(layout, parent, false)
        }

        // Both layouts must hold a TextView with id text.
        val textView = view!!.findViewById<TextView>(R.id.text)
        when (val item = getItem(position)) {
            is EGuide -> {
                // All four drawables are set on every bind, so a recycled row never keeps the
                // previous eGuide's icon.
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, getAccessIcon(item), 0)
                textView.text = item.name
                textView.setTextColor(
                        when (item.publicApp) {
                            true -> ResourcesCompat.getColor(context.resources, android.R.color.primary_text_light, context.theme)
                            false -> ResourcesCompat.getColor(context.resources, android.R.color.tertiary_text_light, context.theme)
                        }
                )
            }
            is InstitutionGroup -> {
                textView.text = item.name
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_institution,
                        0,
                        0,
                        0
                )
            }
        }
        return view
    }

    override fun getItem(position: Int): Any = flatHierarchy[position]

    override fun getCount() = flatHierarchy.size

    /**
     * An eGuide listed under several groups gives the same id at each of its positions.
     */
    override fun getItemId(position: Int) = flatHierarchy[position].id.toLong()

    override fun getFilter() = object: Filter() {
        // Matching ignores case; an eGuide matches on its name, keywords, institution name or any
        // group name, and a group matches when any of its eGuides does, so a header stays whenever
        // one of its children is kept.
        private fun BaseModel.matches(query: CharSequence): Boolean = when(this) {
            is EGuide -> name.contains(query, true)
                    || (keywords?.contains(query, true) ?: false)
                    || institution.name.contains(query, true)
                    || (institution.groups.any { it.name.contains(query, true) })
            is InstitutionGroup -> hierarchy[this]!!.any { it.matches(query) }
            else -> false
        }

        override fun performFiltering(constraint: CharSequence?) : FilterResults {
            val filterResults = FilterResults()
            // A null or blank query returns every row unfiltered.
            if (constraint == null || constraint.isBlank()) {
                filterResults.values = flatHierarchyAll.asList()
                filterResults.count = flatHierarchyAll.size
            } else {
                val output = mutableListOf<BaseModel>()
                // Rows keep their original order, so kept eGuides stay below their header.
                flatHierarchyAll.forEach {
                    if (it.matches(constraint))
                        output.add(it)
                }
                filterResults.values = output
                filterResults.count = output.size
            }
            return filterResults
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // performFiltering always stores a List<BaseModel> in values, which makes this cast
            // hold.
            val output = results!!.values as List<BaseModel>
            flatHierarchy.clear()
            flatHierarchy.addAll(output)
            notifyDataSetInvalidated()
        }
    }

}
