/*
 * Routes app-level tracking calls to an AnalyticsTracker. Before each call it refreshes the eGuide
 * slug user property and adds the slug to the extras, so events and screen views carry it when one
 * is given. Events also leave a breadcrumb with the same fields.
 */
package com.zalvalor.eguide.analytics

import android.content.Context

import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.mergeMaps

import timber.log.Timber

class AnalyticsManager(val context: Context) {

  /**
   * Per-eGuide tracking ids are stored here, keyed by the eGuide slug.
   */
  val preferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE)

  val appTracker = AnalyticsTracker(context)

  fun addEGuideTrackingId(eGuideSlug: String, trackingId: String) {
    Timber.d("Updating tracking id for $eGuideSlug to $trackingId")
    preferences.edit().putString(eGuideSlug, trackingId).apply()
  }

  private fun updateUserProperties(eGuideSlug: String?) {
    appTracker.updateUserProperties(mapOf("eguide_slug" to eGuideSlug))
  }

  fun trackEvent(
    eGuideSlug: String?, screenName: String, category: String, action: String, label: CharSequence,
    extras: MutableMap<String, String> = mutableMapOf()
  ) {
    updateUserProperties(eGuideSlug)
    // The caller's extras map is changed in place, so the caller also sees the added slug
    // afterwards.
    if (eGuideSlug != null) {
      extras["eguide_slug"] = eGuideSlug
    }
    addSimpleBreadcrumb(
      action, mergeMaps(
        extras, mapOf(
          "eguide_slug" to (eGuideSlug ?: ""), "screen_name" to screenName, "category" to category,
          "label" to label.toString()
        )
      )
    )
    appTracker.trackEvent(screenName, category, action, label.toString(), extras)
  }

  fun trackScreen(
    eGuideSlug: String?, screenName: String, extras: MutableMap<String, String> = mutableMapOf()
  ) {
    updateUserProperties(eGuideSlug)
    if (eGuideSlug != null) {
      extras["eguide_slug"] = eGuideSlug
    }
    appTracker.trackScreen(screenName, extras)
  }
}
