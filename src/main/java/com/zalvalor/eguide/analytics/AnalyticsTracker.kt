/*
 * Wraps a FirebaseAnalytics instance. Construction sets fixed build user properties, and each
 * track call packs the screen name, other fields and extras into a Bundle that is logged as one
 * event. Events use the action as the event name, while every screen view is logged under the
 * eguide_screen_view name.
 */
package com.zalvalor.eguide.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import timber.log.Timber

class AnalyticsTracker(context: Context) {

  companion object {
    const val TRACKER_SCREEN_NAME = "screen_name"
    const val TRACKER_EGUIDE_SLUG = "eguide_slug"
    const val TRACKER_SECTION_SLUG = "section_slug"

    const val TRACKER_FLAVOR = "flavor"
    const val TRACKER_BRANCH_NAME = "branch_name"
    const val TRACKER_BUILD_TYPE = "build_type"

    const val ACTION_MENUITEM_CLICK = "menuitem_click"
    const val ACTION_BUTTON_CLICK = "button_click"
    const val ACTION_SEARCH = "search"
    const val ACTION_SCREEN_VIEW = "eguide_screen_view"
    const val CATEGORY_UI_INPUT = "ui_input"
    const val CATEGORY_UI_ACTION = "ui_action"
  }

  val tracker: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

  /**
   * These build properties are set once per tracker instance, before any event is logged through
   * it.
   */
  init {
    tracker.setUserProperty(TRACKER_BRANCH_NAME, "5.15.2")
    tracker.setUserProperty(TRACKER_FLAVOR, "productionNDC")
    tracker.setUserProperty(TRACKER_BUILD_TYPE, "release")
  }

  fun trackEvent(
    screenName: String, category: String, action: String, label: String, extras: Map<String, String> = mapOf()
  ) {
    Timber.d("Tracker Event $action ($label) in $screenName")
    val params = Bundle()
    params.putString(TRACKER_SCREEN_NAME, screenName)
    params.putString("category", category)
    label.let {
      params.putString("label", it)
    }
    // Extras are written after the fixed keys, so an extra named screen_name or category replaces
    // the value set above.
    extras.forEach {
      params.putString(it.key, it.value)
    }
    tracker.logEvent(action, params)
  }

  fun updateUserProperties(properties: Map<String, String?>) {
    properties.forEach {
      // Values may be null, and each entry is handed to Firebase unchanged.
      tracker.setUserProperty(it.key, it.value)
    }
  }

  fun trackScreen(screenName: String, extras: Map<String, String> = mapOf()) {
    Timber.d("Tracker Screen view: $screenName")
    val params = Bundle()
    params.putString(TRACKER_SCREEN_NAME, screenName)
    extras.forEach {
      params.putString(it.key, it.value)
    }
    tracker.logEvent(ACTION_SCREEN_VIEW, params)
  }
}
