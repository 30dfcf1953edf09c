/*
 * Helpers for packed ARGB colour ints that read channels, parse and format hex strings, test
 * brightness and adjust alpha or brightness.
 */
package com.zalvalor.eguide.utils

import android.graphics.Color

import kotlin.Triple
import kotlin.math.max
import kotlin.math.min

fun Int.toColorRGB(): Triple<Int, Int, Int> =
        Triple(
            Color.red(this),
            Color.green(this),
            Color.blue(this)
        )

/**
 * Returns null instead of throwing when Color.parseColor rejects the string.
 */
fun String.parseColor(): Int? =
        try {
            Color.parseColor(this)
        } catch (e: RuntimeException) {
            null
        }

/**
 * With transparency, alpha is kept and eight digits are written, so 0xFF112233 gives #ff112233;
 * without it, alpha is masked off to give #112233.
 */
fun Int.toColorString(transparency: Boolean = true): String =
        "#${Integer.toHexString(if (transparency) this else this and MASK_COLOR).padStart(if (transparency) 8 else 6, '0')}"

/**
 * The weighted channel sum is divided by 255, giving 0 to 1; pure red gives 0.299 and so counts as
 * dark.
 */
val Int.colorLuminance: Float
    get() = (Color.red(this) * RED_LUMINANCE +
            Color.green(this) * GREEN_LUMINANCE +
            Color.blue(this) * BLUE_LUMINANCE) / 0xFF

val Int.isDarkColor: Boolean
    get() = colorLuminance < 0.5

val Int.isLightColor: Boolean
    get() = !isDarkColor

fun Int.changeColorLuminance(delta: Float): Int {
    val hsv = FloatArray(3)
    Color.RGBToHSV(Color.red(this), Color.green(this), Color.blue(this), hsv)
    // Shifts the HSV value and clamps it to 0..1; the rebuilt colour is fully opaque.
    hsv[2] = min(max(hsv[2] + delta, 0F), 1f)
    return Color.HSVToColor(hsv)
}

const val MASK_ALPHA = 0xFF.shl(24)
const val MASK_COLOR = MASK_ALPHA.inv()

fun Int.setColorOpacity(opacity: Int): Int =
        this.and(MASK_COLOR).or(opacity.shl(24))

@Suppress("SpellCheckingInspection")
const val RED_LUMINANCE = 0.299f

@Suppress("SpellCheckingInspection")
const val GREEN_LUMINANCE = 0.587f

@Suppress("SpellCheckingInspection")
const val BLUE_LUMINANCE = 0.114f
