package com.zalvalor.eguide

/** Build settings of this app flavour. */
object BuildConfig {
    /** The institution groups this app shows; null shows every group. */
    @JvmField
    var INSTITUTION_GROUP_SLUGS: Array<String>? = null
}
