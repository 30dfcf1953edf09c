/*
 * Builds a settings screen for one e-guide by adding two preference resources and wiring each
 * preference to the application's shared preferences, account manager, push manager, loader and
 * downloader. E-guide preferences are set up first, and several of them are changed again later by
 * asynchronous loader callbacks. The offline switch is kept in sync by a broadcast receiver that
 * is stored in registeredReceivers and unregistered in onDestroy. The app-wide preferences for
 * font size, deep links and logout are wired last.
 */
package com.zalvalor.eguide.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.eguide.EGuideDownloader
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.addEGuideLauncherShortcut
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.utils.addSimpleBreadcrumb

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Read on first access; throws a NullPointerException if the fragment has no arguments or the
     * "eguide-slug" key is missing.
     */
    val eGuideSlug by lazy {
        arguments?.getString("eguide-slug")!!
    }

    /**
     * Each receiver registered by setupOfflineDownloadListener is added here so that onDestroy can
     * unregister it.
     */
    val registeredReceivers: MutableList<BroadcastReceiver> = ArrayList(1)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Throws if the fragment is not attached to an activity.
        val app = activity!!.application as MegApplication

        // Each setup call runs after its resource is added because findPreference only finds
        // preferences already on the screen. The e-guide preferences are added first, so they
        // appear above the app preferences.
        addPreferencesFromResource(R.xml.settings_eguide)
        setupEGuidePreferences(app)

        addPreferencesFromResource(R.xml.settings)
        setupAppPreferences(app)
    }

    fun setupAppPreferences(megApplication: MegApplication) {
        findPreference<Preference>(PREF_FONT_SIZE)
            .setOnPreferenceChangeListener { _, newValue ->
                when (newValue) {
                    is String -> {
                        // The list value arrives as a String; an Int copy is stored under
                        // PREF_FONT_SIZE_INTEGER, so "16" is stored as 16. A non-numeric value
                        // makes parseInt throw NumberFormatException.
                        megApplication.sharedPreferences.edit()
                            .putInt(PREF_FONT_SIZE_INTEGER, Integer.parseInt(newValue))
                            .apply()
                    }
                }
                // Returning true accepts the change, so the preference keeps the new string value
                // as well.
                true
            }

        findPreference<Preference>(PREF_INTERCEPT_DEEP_LINKS)
            .setOnPreferenceChangeListener { _, newValue ->
                when (newValue) {
                    is Boolean -> {
                        // Writes the Boolean to the application's shared preferences under the
                        // same key the switch uses.
                        megApplication.sharedPreferences.edit()
                            .putBoolean(PREF_INTERCEPT_DEEP_LINKS, newValue)
                            .apply()
                    }
                }
                true
            }

        val logoutPreference = findPreference<Preference>(PREF_LOGOUT)
        // getUsername throws NotLoggedInException when no account exists, and the logout entry is
        // then hidden.
        try {
            logoutPreference.summary = megApplication.accountManager.getUsername()
        } catch (ignored: AccountManager.NotLoggedInException) {
            logoutPreference.isVisible = false
        }
        // Finishing the host activity after starting login means Back does not return to settings
        // for a logged-out account.
        logoutPreference.setOnPreferenceClickListener {
            megApplication.accountManager.logOut()
            startActivity(LoginActivity.createIntent(logoutPreference.context, eGuideSlug))
            activity?.finish()
            true
        }
    }

    fun setupEGuidePreferences(megApplication: MegApplication) {
        val homescreenShortcutPreference = findPreference<Preference>(PREF_HOMESCREEN_SHORTCUT)
        homescreenShortcutPreference.setOnPreferenceClickListener {
            trackEvent("ui_action", "add-homescreen-shortcut", eGuideSlug)
            // The shortcut is created only when the e-guide content has loaded; the callback's
            // second argument is ignored.
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuideContent, _ ->
                addEGuideLauncherShortcut(homescreenShortcutPreference.context, eGuideContent)
            }
            true
        }
        // Disabled on launchers that cannot pin shortcuts.
        homescreenShortcutPreference.isEnabled =
            ShortcutManagerCompat.isRequestPinShortcutSupported(homescreenShortcutPreference.context)

        val pushPreference = findPreference<Preference>(PREF_PUSH_NOTIFICATIONS) as SwitchPreferenceCompat
        val pushManager = megApplication.pushManager
        pushPreference.isChecked = pushManager.isPushEnabledForEGuide(eGuideSlug)
        pushPreference.setOnPreferenceChangeListener { _, newValue ->
            trackEvent("ui_action", "notifications-configured", eGuideSlug, mutableMapOf(
                "enabled" to newValue.toString()
            ))
            // The event is tracked before the type check. A non-Boolean value returns false, which
            // rejects the change and leaves the switch as it was.
            when (newValue) {
                is Boolean -> { pushManager.configurePush(eGuideSlug, newValue); true }
                else -> false
            }
        }
        // This can override the initial state set above: if the e-guide has push disabled, the
        // switch is disabled, unchecked and labelled unavailable.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eguide: EGuideContent, _ ->
            if (!eguide.isPushEnabled()) {
                pushPreference.isEnabled = false
                pushPreference.isChecked = false
                pushPreference.summaryOff = getString(R.string.feature_unavailable)
            }
        }

        val offlinePreference = findPreference<Preference>(PREF_OFFLINE_ACCESS) as SwitchPreferenceCompat
        // The initial state shows whether content is already stored; the download receiver
        // corrects it when a download ends.
        offlinePreference.isChecked = megApplication.eGuideLoader.isEGuideDownloaded(eGuideSlug)
        offlinePreference.setOnPreferenceChangeListener { _, newValue ->
            when (newValue) {
                // Shows the downloading summary until the receiver sets the final checked state
                // and the downloaded summary.
                true -> {
                    offlinePreference.summaryOn = getString(R.string.offline_access_description_downloading)
                    downloadEGuide()
                }
                false -> {
                    // Any running download is cancelled before the stored content is deleted. The
                    // toast appears when deleteEGuideContent calls back.
                    EGuideDownloaderService.cancelDownload(offlinePreference.context, eGuideSlug)
                    deleteEGuide {
                        Toast.makeText(offlinePreference.context, R.string.eguide_deleted, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            true
        }
        setupOfflineDownloadListener(offlinePreference.context, offlinePreference)

        val draftPreference = findPreference<Preference>(PREF_EGUIDE_DRAFT) as SwitchPreferenceCompat
        // Hidden until the metadata loads; shown only for a draft e-guide or when meta.userLevel
        // is 9.
        draftPreference.isVisible = false
        megApplication.eGuideLoader.loadEGuideMetaAsync(eGuideSlug, null) { meta ->
            val draftEGuide = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
            if (draftEGuide || meta.userLevel == 9) {
                // Offline access is disabled while the e-guide is in draft mode.
                offlinePreference.isEnabled = !draftEGuide
                draftPreference.isVisible = true
                draftPreference.isChecked = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
                draftPreference.setOnPreferenceChangeListener { _, newValue ->
                    addSimpleBreadcrumb("Draft mode toggled", mutableMapOf(
                        "eguide-slug" to eGuideSlug,
                        "draft" to newValue.toString()
                    ))
                    (newValue as Boolean).let { draft ->
                        megApplication.eGuideManager.setEGuideDraft(eGuideSlug, draft)
                        // Drops the cached e-guide after the draft flag changes, so later loads do
                        // not return the entry cached before the toggle.
                        megApplication.eGuideLoader.removeFromCache(eGuideSlug)
                        offlinePreference.isEnabled = !draft
                    }
                    true
                }
            }
        }
    }

    fun setupOfflineDownloadListener(context: Context, offlineDownloadPreference: SwitchPreferenceCompat) {
        val downloadFinishedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED) {
                    // A missing extra counts as failure, so the switch is unchecked.
                    val downloadSucceeded = intent.getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, false)
                    offlineDownloadPreference.isChecked = downloadSucceeded
                    // Set whatever the outcome, but summaryOn is only shown while the switch is
                    // checked.
                    offlineDownloadPreference.summaryOn = getString(R.string.offline_access_description_downloaded)
                }
            }
        }
        // Registered on the context passed in; the same object is tracked for unregistration in
        // onDestroy.
        context.registerReceiver(
                downloadFinishedReceiver,
                IntentFilter(EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED)
        )
        registeredReceivers.add(downloadFinishedReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.apply {
            // Unregisters each receiver that setupOfflineDownloadListener registered.
            registeredReceivers.forEach {
                unregisterReceiver(it)
            }
        }
    }

    fun downloadEGuide() {
        // Does nothing if the fragment is detached.
        activity?.apply {
            trackEvent("ui_action", "download-eguide", eGuideSlug)
            startService(EGuideDownloaderService.createIntent(this, eGuideSlug))
        }
    }

    fun deleteEGuide(onDeleted: () -> Unit) {
        activity?.apply {
            trackEvent("ui_action", "delete-eguide", eGuideSlug)
            // Cancels the notification with id 2 before deleting the content.
            NotificationManagerCompat.from(this)
                .cancel(2)
            val megApplication = application as MegApplication
            // A new downloader is built from the application's account manager, request queue and
            // downloaded-content DAO just for this deletion; onDeleted is passed through to it.
            EGuideDownloader(applicationContext, megApplication.accountManager, megApplication.volley.requestQueue, megApplication.database.downloadedContentDao)
                .deleteEGuideContent(eGuideSlug, onDeleted)
        }
    }

    companion object {
        /**
         * These keys are used with findPreference and must match the keys in the settings XML
         * resources.
         */
        const val PREF_HOMESCREEN_SHORTCUT = "homescreen-shortcut"
        const val PREF_PUSH_NOTIFICATIONS = "push-notifications"
        const val PREF_OFFLINE_ACCESS = "offline-access"
        const val PREF_EGUIDE_DRAFT = "preview-eguide"
        const val PREF_FONT_SIZE = "font-size"
        const val PREF_FONT_SIZE_INTEGER = "font-size-int"
        const val PREF_INTERCEPT_DEEP_LINKS = "intercept-deep-links"
        const val PREF_LOGOUT = "log-out"
    }

}
