/*
 * Draws a square placeholder icon, sized by R.dimen.adaptive_icon_size and filled with the
 * background colour, with the text centred in white when isDarkColor holds and black otherwise.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.zalvalor.eguide.R

fun generateSimpleLauncherIcon(context: Context, text: String, backgroundColor: Int): Bitmap {
    val desiredSize = context.resources.getDimensionPixelSize(R.dimen.adaptive_icon_size)

    val bitmap = Bitmap.createBitmap(desiredSize, desiredSize, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    with(canvas) {
        drawColor(backgroundColor)
        val paint = Paint().apply {
            color = if (backgroundColor.isDarkColor) Color.WHITE else Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = context.resources.getDimension(R.dimen.adaptive_icon_font_size)
            isAntiAlias = true
        }

        // ascent is negative, so with ascent -30 and descent 8 the baseline sits 11 px below the
        // centre, which centres the glyphs vertically.
        drawText(text, width / 2.0f, (height / 2.0f) -((paint.descent() + paint.ascent()) / 2), paint)
    }

    return bitmap
}
