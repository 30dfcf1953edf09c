/*
 * Shows a one-time setup dialog for an eGuide, which cannot be cancelled and is identified by a
 * slug passed in its arguments. Callers get an instance from createIfNeededForEGuide, which
 * returns null once the eGuide is marked configured, and then call show. After the view is
 * inflated, the eGuide content is loaded asynchronously, and setupView fills in the name and wires
 * up the option checkboxes. Continue applies the chosen options, marks the eGuide configured,
 * records an analytics event and dismisses the dialog. onDismiss then notifies the hosting
 * activity through IntroDialogListener.
 */
package com.zalvalor.eguide.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide.addEGuideLauncherShortcut

class IntroDialogFragment : DialogFragment() {

    /**
     * The host activity implements this, and onDismiss finds it by casting the activity, so a host
     * that does not implement it gets no callback.
     */
    interface IntroDialogListener {
        fun onIntroDialogClosed()
    }

    companion object {
        const val ARG_EGUIDE_SLUG = "eguide-slug"

        fun newInstance(eGuideSlug: String): IntroDialogFragment {
            return IntroDialogFragment().apply {
                arguments = Bundle().apply { putString(ARG_EGUIDE_SLUG, eGuideSlug) }
            }
        }

        const val TAG = "eguide-intro-dialog"

        /**
         * Returns null when the slug is already configured, so the dialog appears only until
         * Continue calls setEGuideConfigured for that slug.
         */
        fun createIfNeededForEGuide(
                eGuideSlug: String,
                eGuideManager: EGuideManager
        ): IntroDialogFragment? {
            return if (eGuideManager.isEGuideConfigured(eGuideSlug)) {
                null
            } else {
                newInstance(eGuideSlug)
            }
        }
    }

    /**
     * Read lazily from the arguments set by newInstance; if the fragment was created without them,
     * the first access throws a NullPointerException.
     */
    val eGuideSlug: String by lazy { arguments?.getString(ARG_EGUIDE_SLUG)!! }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_eguide_intro, container, false)
    }

    /**
     * Uses the fixed TAG so the fragment can be found again in the manager under that tag.
     */
    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val eGuideLoader = (activity!!.application as MegApplication).eGuideLoader
        // setupView runs only after the loader hands back the content, so the Continue button has
        // no click handler until then; the second callback argument is ignored.
        eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
            setupView(view, eGuide)
        }
    }

    fun setupView(view: View, eGuide: EGuideContent) {
        val app = activity!!.application as MegApplication

        view.findViewById<TextView>(R.id.tvInstitutionName).text = eGuide.name

        // The homescreen shortcut option is hidden, and disabled on devices that don't support pinned shortcuts
        val checkHomescreenShortcut = view.findViewById<CheckBox>(R.id.checkHomescreenShortcut)
        checkHomescreenShortcut.visibility = View.GONE
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(view.context)) {
            checkHomescreenShortcut.isChecked = false
            checkHomescreenShortcut.isEnabled = false
        }

        val checkPushNotifications = view.findViewById<CheckBox>(R.id.checkPushNotifications)
        // The push option is shown only when the system allows notifications and the eGuide has
        // push enabled; otherwise it is unchecked, so configurePush below receives false.
        if (!app.pushManager.areNotificationAllowed() || !eGuide.isPushEnabled()) {
            checkPushNotifications.isChecked = false
            checkPushNotifications.visibility = View.GONE
        }

        val checkDownloadContent = view.findViewById<CheckBox>(R.id.checkDownloadContent)

        view.findViewById<View>(R.id.btnContinue).apply {
            isEnabled = true
            setOnClickListener {
                // Both conditions must hold, so a box that is checked while hidden adds no
                // shortcut.
                if (checkHomescreenShortcut.isChecked &&
                                checkHomescreenShortcut.visibility == View.VISIBLE
                ) {
                    addEGuideLauncherShortcut(view.context, eGuide, false)
                }

                // Called on every Continue with either true or false, so push is configured for
                // this slug whether the user enabled it or not.
                app.pushManager.configurePush(eGuideSlug, checkPushNotifications.isChecked)

                if (checkDownloadContent.isChecked) {
                    val intent =
                            EGuideDownloaderService.createIntent(view.context, eGuideSlug)
                    // Starts the download service through the activity; if the fragment is no
                    // longer attached, activity is null and no download starts.
                    activity?.startService(intent)
                }

                // Marking the slug configured makes later createIfNeededForEGuide calls return
                // null.
                app.eGuideManager.setEGuideConfigured(eGuideSlug)

                // The event records each checkbox state as the string true or false.
                trackEvent(
                        "ui_action",
                        "introduction-continue",
                        eGuideSlug,
                        mutableMapOf(
                                "Add homescreen shortcut" to
                                        checkHomescreenShortcut.isChecked.toString(),
                                "Download content" to checkDownloadContent.isChecked.toString(),
                                "Enable push notifications" to
                                        checkPushNotifications.isChecked.toString()
                        )
                )

                // dismiss() notifies the listener through onDismiss.
                dismiss()
            }
        }
    }

    /**
     * This notifies the listener on every dismissal, including the dismiss() after Continue.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? IntroDialogListener)?.onIntroDialogClosed()
    }

    /**
     * Disabling both the back key and taps outside means the dialog is closed through Continue
     * rather than cancelled.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
