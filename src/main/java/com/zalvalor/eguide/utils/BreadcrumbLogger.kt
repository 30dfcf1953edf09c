/*
 * Sends every Timber log call to Sentry as a breadcrumb and reports any attached throwable as its
 * own Sentry event.
 */
package com.zalvalor.eguide.utils

import android.util.Log

import io.sentry.Sentry
import io.sentry.context.Context
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder

import timber.log.Timber

class BreadcrumbLogger : Timber.Tree() {
    val context: Context = Sentry.getContext()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val breadcrumbBuilder = BreadcrumbBuilder().setMessage(message)
        // Android log priorities map to breadcrumb levels, with VERBOSE and unknown priorities
        // falling back to DEBUG; the Timber tag becomes the category.
        val level = when (priority) {
            Log.VERBOSE, Log.DEBUG -> Breadcrumb.Level.DEBUG
            Log.INFO -> Breadcrumb.Level.INFO
            Log.WARN -> Breadcrumb.Level.WARNING
            Log.ERROR -> Breadcrumb.Level.ERROR
            Log.ASSERT -> Breadcrumb.Level.CRITICAL
            else -> Breadcrumb.Level.DEBUG
        }
        context.recordBreadcrumb(breadcrumbBuilder.setLevel(level).setCategory(tag).build())

        if (t != null) Sentry.capture(t)
    }
}
