package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.IconCompat

import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.RequestFuture
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.generateSimpleLauncherIcon
import com.zalvalor.eguide.utils.parseColor

import io.sentry.Sentry

import java.io.File
import java.util.concurrent.ExecutionException

import kotlin.math.min

/**
 * Returns the root directory eGuide data is stored in.
 */
fun getRootDir(context: Context): File = context.filesDir


/**
 * returns the eGuide's directory.
 */
fun getEGuideDir(context: Context, eGuideSlug: String) =
    File(getRootDir(context), eGuideSlug)

/** Directory name for downloaded images. */
const val IMAGE_DIR = "img"
/**
 * Downloaded images share one directory across all eGuides rather than living under each eGuide's
 * own directory.
 */
fun getImagesDir(context: Context) = File(getRootDir(context), IMAGE_DIR)

/**
 * The metadata for the e-guide.
 */
const val EGUIDE_META_FILENAME = "meta.json"
fun getEGuideMetaFile(context: Context, eGuideSlug: String) =
    File(getEGuideDir(context, eGuideSlug), EGUIDE_META_FILENAME)

/**
 * JSON file stored on disk for the contents of this eGuide.
 */
const val EGUIDE_CONTENT_FILENAME = "content.json"

fun getEGuideContentFile(context: Context, eGuideSlug: String) =
    File(getEGuideDir(context, eGuideSlug), EGUIDE_CONTENT_FILENAME)

/**
 * Returns the file in the images directory that the image at [url] is stored at.
 */
fun getDownloadedImageFile(context: Context, url: String): File {
    // Images hosted on the eGuide server are stored under their path relative to the server.
    val imagesDir = getImagesDir(context)
    // Only the server prefix is stripped, so a URL without it is kept whole as a path under the
    // images directory.
    val file = File(imagesDir, url.removePrefix(ApiConstants.BASE_URL))
    // Canonical paths resolve ".." segments, so a URL such as "/../content.json" is rejected
    // instead of escaping the images directory.
    val basePath = imagesDir.canonicalFile.path
    val filePath = file.canonicalFile.path
    // The separator is appended so a sibling such as ".../img2/a.png" fails, even though its path
    // string starts with ".../img".
    if (filePath != basePath && !filePath.startsWith(basePath + File.separator)) {
        throw IllegalArgumentException("Image path is outside the images directory: $url")
    }
    return file
}

/**
 * The metadata of all eGuides we know about is stored here.
 */
const val EGUIDE_LIST_FILENAME = "eguides-list.json"
fun getEGuideListFile(context: Context) = File(getRootDir(context), EGUIDE_LIST_FILENAME)

/**
 * The metadata of all InstitutionGroups that this eGuide knows about is stored in this file.
 */
const val INSTITUTION_GROUP_LIST_FILENAME = "institution-groups-list.json"
fun getInstitutionGroupListFile(context: Context) =
    File(getRootDir(context), INSTITUTION_GROUP_LIST_FILENAME)

/**
 * The extra key is the same string as EGuideManager.PREF_EGUIDE_SLUG.
 */
fun createEGuideLauncherIntent(context: Context, eGuide: BaseEGuide): Intent =
    Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .setClass(context, HomeActivity::class.java)
        .putExtra("eguide-slug", eGuide.slug)

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
@WorkerThread
fun createEGuideIcon(context: Context, eGuide: BaseEGuide): IconCompat {
    // If the eguide has an icon, create the icon from this
    val appIcon = eGuide.appIcon
    // The generated letter icon is used only when the eGuide has no icon or its URL comes back
    // null.
    if (appIcon != null) {
        val url = appIcon.prependBaseUrl()
        if (url != null) {
            try {
                return IconCompat.createWithBitmap(downloadEGuideIcon(context, url))
            } catch (e: ExecutionException) {
                e.printStackTrace()
                Sentry.capture(e)
            }
        }
    }

    // Otherwise, create an ugly icon.
    val primaryColor =
        eGuide.actionBarColorString?.parseColor()
            ?: ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme)
    // Requires a non-empty name: its first character, upper-cased, is the icon text.
    val text =
        eGuide.name[0].toString().toUpperCase()
    val simpleEguideIcon = generateSimpleLauncherIcon(context, text, primaryColor)
    return IconCompat.createWithAdaptiveBitmap(simpleEguideIcon)
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
@WorkerThread
private fun downloadEGuideIcon(context: Context, url: String): Bitmap {
    val iconSize = context.resources.getDimensionPixelSize(R.dimen.adaptive_icon_size)
    val future: RequestFuture<Bitmap> = RequestFuture.newFuture()
    // The image is decoded to at most iconSize pixels in each dimension; the future is both the
    // success and the error listener.
    val request = ImageRequest(url, future, iconSize, iconSize, null, null, future)
    VolleySingleton.getInstance(context).requestQueue.add(request)
    // Blocks without a timeout until Volley delivers a result, which is why callers must stay off
    // the main thread.
    return future.get()
}

/**
 * Adds a launcher shortcut for this eguide
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
fun addEGuideLauncherShortcut(context: Context, eGuide: EGuideContent, showLauncher: Boolean = true) {
    // The icon may need a network download, so it is built in the background and the pin request
    // is made in resultHandler.
    doAsync(
        { createEGuideIcon(context, eGuide) },
        resultHandler = {
            val shortcutInfo = ShortcutInfoCompat.Builder(context, eGuide.slug)
                .setShortLabel(eGuide.name)
                .setIntent(createEGuideLauncherIntent(context, eGuide))
                .setIcon(it)
                .build()
            if (ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, null)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && showLauncher
            ) {
                // On versions before O, launch the android launcher.
                val startMain = Intent(Intent.ACTION_MAIN)
                // NEW_TASK is required because context may not be an Activity. This shows the home
                // screen only when pinning was accepted, on versions before O.
                startMain.addCategory(Intent.CATEGORY_HOME)
                startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(startMain)
            }
        }
    )
}

/**
 * Updates the app-shortcuts for MegApplication.
 */
@RequiresApi(Build.VERSION_CODES.N_MR1)
fun updateEGuideAppShortcuts(context: Context, eGuides: List<BaseEGuide>) {
    doAsync(
        {
            // Only the first MAX_EGUIDE_SHORTCUTS eGuides are used. For example, 10 eGuides with a
            // cap of 4 give 4 shortcuts. An empty list replaces all dynamic shortcuts with none.
            eGuides
                .subList(0, min(MegApplication.MAX_EGUIDE_SHORTCUTS, eGuides.size))
                .map {
                    // The slug is the shortcut ID, so the same eGuide always maps to the same
                    // shortcut.
                    ShortcutInfo.Builder(context, it.slug)
                        .setShortLabel(it.name)
                        .setIntent(createEGuideLauncherIntent(context, it))
                        .setIcon(createEGuideIcon(context, it).toIcon())
                        .build()
                }
        },
        errorHandler = {
            it.printStackTrace()
            Sentry.capture(it)
        },
        resultHandler = {
            context.getSystemService(ShortcutManager::class.java).setDynamicShortcuts(it)
        }
    )
}
