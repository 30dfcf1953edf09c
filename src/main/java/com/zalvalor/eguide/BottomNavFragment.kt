/*
 * Shows a three-button bottom navigation bar in a BaseActivity, highlights the button for the
 * current screen, and starts the matching activity when another button is tapped. When the view is
 * created, it loads the activity's eGuide asynchronously and paints the bar with the eGuide's
 * action bar color. If that color's darkness differs from darkTheme, the fragment detaches and
 * reattaches itself, so onCreateView inflates again with the other nav bar style. Because
 * retainInstance is set, darkTheme survives activity recreation.
 */
package com.zalvalor.eguide

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.utils.isDarkColor
import com.zalvalor.eguide.utils.parseColor

class BottomNavFragment : Fragment(), View.OnClickListener {
	val selectedItemScale = 1.2f

	val selectedItemAlpha = 1.0f

	var darkTheme = true
	/**
	 * This is null when the host is not a BaseActivity, and then setupNavStyle leaves the bar
	 * unstyled.
	 */
	val eGuideSlug by lazy { (activity as? BaseActivity)?.getEGuideSlugOrNull() }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		retainInstance = true
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		// Inflate the navigation bar with a theme that is a light color or dark color depending on the theme
		return inflater.cloneInContext(ContextThemeWrapper(activity, if (darkTheme) R.style.AppTheme_NavBar else R.style.AppTheme_NavBar_Light)).inflate(R.layout.fragment_bottom_nav, container, false)
	}

	/**
	 * Maps the host activity's type to its button id, so both information screens highlight
	 * btnInfo; any other activity gives null and no button is selected.
	 */
	val currentItem: Int?
		@IdRes
		get() = when (activity) {
			is InformationListActivity, is InformationDetailActivity -> R.id.btnInfo
			is HomeActivity -> R.id.btnHome
			is BookmarksActivity -> R.id.btnBookmarks
			else -> null
		}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val navLayout = view.findViewById<ViewGroup>(R.id.bottom_navigation)
		setupNavStyle(navLayout)
		currentItem?.let { selectItem(it) }
		navLayout.findViewById<View>(R.id.btnInfo).setOnClickListener(this)
		navLayout.findViewById<View>(R.id.btnHome).setOnClickListener(this)
		navLayout.findViewById<View>(R.id.btnBookmarks).setOnClickListener(this)
	}

	/** Changes the appearance of the navigation bar depending on the color of the actionbar
	 *
	 * @param navLayout The bottom navigation bar
	 */
	fun setupNavStyle(navLayout: View) {
		eGuideSlug?.let { slug ->
			(activity?.application as? MegApplication)?.eGuideLoader?.loadEGuideAsync(slug, null) { content, meta ->
				content.actionBarColorString?.parseColor()?.let { color ->
					navLayout.background = ColorDrawable(color)
					val darkColor = color.isDarkColor

					// After a reattach, onViewCreated loads the color again, but darkTheme now
					// matches, so this check stops another detach and attach.
					if (darkColor != darkTheme) {
						darkTheme = darkColor

						// Redraw the fragment if the theme changes
						fragmentManager?.beginTransaction()?.detach(this)?.attach(this)?.commitAllowingStateLoss()
					}
				}
			}
		}
	}

	// Select the appropriate navigation item
	fun selectItem(@IdRes id: Int) {
		// View is null before onCreateView or after the view is destroyed, and then nothing is
		// highlighted.
		view?.let { root ->
			root.findViewById<ImageView?>(id)?.apply {
				isActivated = true
				scaleX = selectedItemScale
				scaleY = selectedItemScale
				alpha = selectedItemAlpha
			}
		}
	}

	override fun onClick(v: View?) {
		activity?.let { activity ->

			val slug = (activity as BaseActivity).eGuideSlug

			val intent: Intent? = when (v?.id) {
				// Tapping the current screen's own button yields null, so no new copy of that
				// activity starts.
				R.id.btnInfo -> if (currentItem != R.id.btnInfo) InformationListActivity.createIntent(activity, slug) else null
				R.id.btnHome -> if (currentItem != R.id.btnHome) HomeActivity.createIntent(activity, slug) else null
				R.id.btnBookmarks -> if (currentItem != R.id.btnBookmarks) BookmarksActivity.createIntent(activity, slug) else null
				else -> null
			}

			if (intent != null) {
				// Start the new activity with reveal animation, and ensure only one of each activity
				// is in the back stack
				intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
				// An intent exists only when v's id matched a button, so v is non-null here; the
				// reveal grows from v's top-left corner to its full width and height.
				startActivity(intent, ActivityOptionsCompat.makeClipRevealAnimation(v!!, 0, 0, v.width, v.height).toBundle())
			}
		}
	}
}
