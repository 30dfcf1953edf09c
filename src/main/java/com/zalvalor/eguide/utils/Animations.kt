package com.zalvalor.eguide.utils

import android.view.View
import android.view.animation.AnimationUtils

/**
 * Loads the animation resource by id and starts it on this view.
 */
fun View.playAnimation(animationId: Int) {
    AnimationUtils.loadAnimation(context, animationId).let { animation ->
        startAnimation(animation)
    }
}
