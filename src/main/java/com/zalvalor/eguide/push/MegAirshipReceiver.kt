/*
 * Turns an opened Airship push notification into in-app navigation, using keys read from the
 * message's push bundle. A notification that carries an eguide slug and a non-blank section slug
 * opens that section. If the section slug is blank or absent, a non-blank web link is opened in
 * the browser instead. Every other case is passed to the default Airship handling.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.Intent
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.utils.openInBrowser
import com.urbanairship.AirshipReceiver

/**
 * Airship push notification receiver.
 */
class MegAirshipReceiver : AirshipReceiver() {

    val BUNDLE_WEB_LINK = "web_link"
    val BUNDLE_EGUIDE_SLUG = "eguide_slug"
    val BUNDLE_SECTION_SLUG = "sectionid"

    /**
     * Returns true only when this method started a screen itself. Note that a web link is never
     * used unless an eguide slug is also present.
     */
    override fun onNotificationOpened(context: Context, notificationInfo: AirshipReceiver.NotificationInfo): Boolean {
        return notificationInfo.message.pushBundle.run {
            val eguideSlug = getString(BUNDLE_EGUIDE_SLUG)
            val sectionSlug = getString(BUNDLE_SECTION_SLUG)
            val webLink = getString(BUNDLE_WEB_LINK)
            if (eguideSlug != null) {
                if (sectionSlug != null && !sectionSlug.isBlank()) {
                    // The receiver's context is not an Activity, so Android needs
                    // FLAG_ACTIVITY_NEW_TASK to start one from it.
                    val intent = SectionActivity.createIntent(context, eguideSlug, sectionSlug).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                    context.startActivity(intent)
                    true
                } else if (webLink != null && !webLink.isBlank()) {
                    openInBrowser(context, webLink)
                    true
                } else {
                    super.onNotificationOpened(context, notificationInfo)
                }
            } else {
                super.onNotificationOpened(context, notificationInfo)
            }
        }
    }

}
