/*
 * A list entry that shows its name and runs an action on click.
 */
package com.zalvalor.eguide.information

import android.content.Context

class InformationLink(val name: String, val onClick: (Context) -> Unit) {
    override fun toString(): String = name
}
