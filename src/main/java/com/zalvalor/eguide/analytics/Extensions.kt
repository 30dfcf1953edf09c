/*
 * These extension functions let activities and fragments report analytics without building the
 * context themselves. Each call derives a readable screen name and an optional eGuide slug from
 * the activity. Screen views also add per-screen details read from the intent or from activity
 * fields, and everything is forwarded to the application's analytics object. Fragments go through
 * their host activity, so they report under that activity's screen name.
 */
package com.zalvalor.eguide.analytics

import androidx.fragment.app.Fragment

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.TableActivity
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.information.AboutEGuideActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.information.SimpleInformation
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.utils.isBase64

fun BaseActivity.getScreenName(): String {
  // Matching compares the exact runtime class, so a subclass of a listed activity falls to the
  // else branch and is reported by its own simple class name.
  return when (this::class) {
    HomeActivity::class -> "Home Screen"
    AboutAppActivity::class -> "About App Screen"
    AboutEGuideActivity::class -> "About eGuide Screen"
    InformationListActivity::class -> "Information List Screen"
    InformationDetailActivity::class -> "Information Screen"
    TableActivity::class -> "Table"
    EGuideListActivity::class -> "Switch eGuide"
    SearchActivity::class -> "Search Results"
    LoginActivity::class -> "Login Screen"
    BookmarksActivity::class -> "Bookmark List"
    SettingsActivity::class -> "Settings"
    else -> this.javaClass.simpleName
  }
}

fun BaseActivity.getEGuideSlugOrNull(): String? {
  // Reading eGuideSlug throws NoSelectedEGuide when no eGuide is selected. Turning that into null
  // lets such screens still be tracked, just without a slug.
  return try {
    this.eGuideSlug
  } catch (e: EGuideManager.NoSelectedEGuide) {
    null
  }
}

fun BaseActivity.trackScreen(extras: MutableMap<String, String> = mutableMapOf()) {
  // Only the listed activity classes add extras; any other activity passes the caller's extras on
  // unchanged.
  when (this::class) {
    ImageActivity::class -> {
      val url = intent.getStringExtra("img-src")
      url?.let {
        // Inline base64 image data is not tracked as a source
        if (!it.isBase64()) {
          extras["image-src"] = url
        }
      }
    }
    InformationDetailActivity::class -> {
      intent.getParcelableExtra<SimpleInformation>("information")?.let {
        extras["information-name"] = it.name
      }
      intent.getStringExtra("information-slug")?.let {
        extras["information-slug"] = it
      }
    }
    SearchActivity::class -> {
      (this as SearchActivity).let {
        // The search query is always added, while the section slug is added only when the search
        // has one.
        extras["query"] = this.searchQuery
        this.sectionSlug?.let {slug ->
          extras[AnalyticsTracker.TRACKER_SECTION_SLUG] = slug
        }
      }
    }
    SectionActivity::class -> {
      (this as SectionActivity).let {
        extras[AnalyticsTracker.TRACKER_SECTION_SLUG] = this.sectionSlug
      }
    }
    TableActivity::class -> {
      intent.getStringExtra(TableActivity.EXTRA_TABLE_NAME)?.let { name ->
        extras["table-name"] = name
      }
    }
  }
  megApplication.analytics.trackScreen(this.getEGuideSlugOrNull(), this.getScreenName(), extras)
}

fun BaseActivity.trackEvent(
  category: String, action: String, label: CharSequence, extras: MutableMap<String, String> = mutableMapOf()
) {
  megApplication.analytics.trackEvent(
    this.getEGuideSlugOrNull(), this.getScreenName(), category, action, label, extras
  )
}

/**
 * The fragment must be attached to a BaseActivity, otherwise the cast of its activity throws.
 */
fun Fragment.trackEvent(
  category: String, action: String, label: CharSequence, extras: MutableMap<String, String> = mutableMapOf()
) {
  (activity as BaseActivity).trackEvent(category, action, label, extras)
}
