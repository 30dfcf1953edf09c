package com.zalvalor.eguide

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.trackScreen
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkLogo
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.utils.DeepLink
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.asDeepLink
import com.zalvalor.eguide.utils.changeColorLuminance
import com.zalvalor.eguide.utils.isLightColor
import com.zalvalor.eguide.utils.parseColor
import com.zalvalor.eguide.utils.parseNetworkError
import timber.log.Timber

/** Most activities should derive from this.
 */
abstract class BaseActivity : AppCompatActivity(), Response.ErrorListener {

	private val STATE_THEME_ID = "theme-id"
	val megApplication by lazy { application as MegApplication }
	var themeId: Int? = null

	/** The eGuide for this activity, returns null if there is none.
	 * This can come from an extra passed to the Intent, from a deep link, or from the
	 * user's last selected eGuide from EGuideManager
	 * */
	open val eGuideSlug by lazy {
		// Order of precedence: intent extra, then the deep link's slug, then the last selected
		// eGuide, which falls back to the default eGuide.
		intent.getStringExtra(EXTRA_EGUIDE_SLUG)
				?: eGuideDeepLink?.eGuideSlug
				?: megApplication.eGuideManager.getSelectedEGuideSlug()
	}

	val eGuideDeepLink: DeepLink? get() =
		intent.data?.asDeepLink(this)

	override fun onCreate(savedInstanceState: Bundle?) {
		savedInstanceState?.let {
			if (it.containsKey(STATE_THEME_ID)) {
				themeId = it.getInt(STATE_THEME_ID)
				// Reapplies a theme chosen through setThemeAndRecreate; it must be set before
				// super.onCreate so the restored theme is the one the views are built with.
				setTheme(themeId!!)
			}
		}

		// If savedInstanceState is present, this is not the first creation after a rotation, so
		// we should not log an analytics event because nothing changed.
		if (savedInstanceState == null) {
			trackScreen()
		}

		// Called last so the theme restored above is already in place.
		super.onCreate(savedInstanceState)
	}

	@CallSuper
	override fun onErrorResponse(error: VolleyError) {
		AlertDialog.Builder(this)
				.setTitle(R.string.network_error)
				.setMessage(error.parseNetworkError(this))
				.setPositiveButton(android.R.string.ok, null)
				.show()

		// The dialog is shown for every error; an auth failure also logs out and refreshes the
		// options menu so it matches the new login state.
		if (error is AuthFailureError) {
			megApplication.accountManager.logOut()
			invalidateOptionsMenu()
		}
	}

	/** Sends request and sets this activity as the tag, so that it is cancelled when the activity finishes.
	 */
	fun <T> sendRequest(request: Request<T>) {
		// The tag is what cancelAll(this) in onDestroy matches on.
		request.tag = this
		megApplication.volley.requestQueue.add(request)
		Timber.d("Sending request: %s", request)
	}

	override fun onDestroy() {
		super.onDestroy()

		megApplication.volley.requestQueue.cancelAll(this)
		addSimpleBreadcrumb("Cancelled requests", mapOf("activity" to javaClass.simpleName))
	}

	fun setProgressVisible(progressVisible: Boolean, @IdRes contentView: Int = R.id.content, @IdRes progressView: Int = R.id.progress) {
		if (progressVisible) {
			findViewById<View>(progressView).visibility = View.VISIBLE
			// INVISIBLE keeps the content's layout space while loading; the hidden progress view
			// is GONE and takes none.
			findViewById<View>(contentView).visibility = View.INVISIBLE
		} else {
			findViewById<View>(progressView).visibility = View.GONE
			findViewById<View>(contentView).visibility = View.VISIBLE
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		if (themeId != null) {
			outState.putInt(STATE_THEME_ID, themeId!!)
		}
	}

	fun setThemeAndRecreate(themeId: Int): Boolean {
		val currentThemeId = this.themeId
		// A null themeId means no theme was chosen yet, so the first call always recreates. The
		// new id survives recreate through onSaveInstanceState.
		if (currentThemeId == null || themeId != currentThemeId) {
			this.themeId = themeId
			recreate()
			return true
		}

		return false
	}

	fun applyActionbarStyle(eGuide: BaseEGuide, errorListener: Response.ErrorListener? = null, setLogo: Boolean = true): Boolean {
		supportActionBar?.let { actionBar ->
			actionBar.title = eGuide.name

			if (setLogo) {
				eGuide.actionBarLogo?.let { url ->
					actionBar.setNetworkLogo(megApplication.volley.imageLoader, url.prependBaseUrl(), errorListener)
				}
			}

			// True only when a colour parsed and applying it caused a recreate; false with no
			// action bar, no colour string or an unparseable one.
			return eGuide.actionBarColorString?.let { color ->
				color.parseColor()?.let { setActionBarColor(it) }
			} ?: false
		}

		return false
	}

	fun setActionBarColor(color: Int): Boolean {
		return supportActionBar?.let { actionBar ->
			actionBar.setBackgroundDrawable(ColorDrawable(color))
			window.statusBarColor = color.changeColorLuminance(-0.1f)

			// Only light colours switch theme; a dark colour leaves the theme as it is and returns
			// false.
			if (color.isLightColor) {
				setThemeAndRecreate(R.style.AppTheme_LightActionBar)
			} else {
				false
			}
		} ?: false
	}

	companion object {
		/** Intent extra that must be supplied when creating most activities, so that each activity
		 * knows which eGuide is being displayed.*/
		const val EXTRA_EGUIDE_SLUG = "eguide-slug"
	}
}
