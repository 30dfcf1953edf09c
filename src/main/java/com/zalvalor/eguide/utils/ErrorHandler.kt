/*
 * Shows a Volley error in a TextView and then passes it on. onErrorResponse writes the text from
 * parseNetworkError, makes the view visible and forwards the error to the optional wrapped
 * listener. The secondary constructors turn a Kotlin lambda into an ErrorListener and look the
 * TextView up in an Activity, by default under R.id.tvError.
 */
package com.zalvalor.eguide.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.R

open class ErrorHandler(
    private val tvError: TextView,
    val wrapped: Response.ErrorListener? = null
) : Response.ErrorListener {

    constructor(tvError: TextView, wrapped: ((VolleyError) -> Unit)?) : this(
        tvError, wrapped?.let { handler -> Response.ErrorListener { error -> handler(error) } }
    )

    constructor(activity: Activity, tvError: Int = R.id.tvError, wrapped: ((VolleyError) -> Unit)? = null) : this(
        activity.findViewById<TextView>(tvError), wrapped
    )

    val context: Context = tvError.context

    override fun onErrorResponse(error: VolleyError) {
        tvError.text = error.parseNetworkError(context)
        tvError.visibility = View.VISIBLE

        wrapped?.onErrorResponse(error)
    }
}
