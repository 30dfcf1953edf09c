/*
 * Shows one image described by the launching intent, which the two createIntent overloads fill
 * with either a string source or raw bytes. onCreate checks the string extra first, decoding
 * base64 text straight into a bitmap or otherwise fetching the string over the network with the
 * application's Volley image loader while a progress indicator covers the view. The byte-array
 * extra is checked afterwards and decoded into the same ImageView.
 */
package com.zalvalor.eguide.images

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.asBitmap
import com.zalvalor.eguide.utils.decodeBase64
import com.zalvalor.eguide.utils.isBase64

/**
 * Displays a simple image
 */
class ImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        // Setup image for display
        val imageView = findViewById<ImageView>(R.id.img)
        // A missing string extra skips this whole block, and strings that pass isBase64 never
        // touch the network.
        intent.getStringExtra(EXTRA_IMG_SRC)?.let { imgSrc ->
            if (imgSrc.isBase64()) {

                // Display base64 image
                imageView.setImageBitmap(imgSrc.decodeBase64().asBitmap())

            } else {

                // Display network image
                val imageLoader = megApplication.volley.imageLoader
                setProgressVisible(true, R.id.img)
                addSimpleBreadcrumb("Loading image", mapOf("src" to imgSrc))
                // The trailing lambda hides the progress indicator that was shown just above.
                imageView.setNetworkImage(imageLoader, imgSrc, this) {
                    setProgressVisible(false, R.id.img)
                }
            }
        }

        intent.getByteArrayExtra(EXTRA_IMG_BYTES)?.let { imgBytes ->
            // Display image from raw bytes
            imageView.setImageBitmap(imgBytes.asBitmap())
        }
    }

    companion object {

        private const val EXTRA_IMG_SRC = "img-src"
        private const val EXTRA_IMG_BYTES = "img-bytes"

        fun createIntent(context: Context, imgSrc: String): Intent {
            return Intent(context, ImageActivity::class.java).putExtra(EXTRA_IMG_SRC, imgSrc)
        }

        fun createIntent(context: Context, imageData: ByteArray): Intent {
            return Intent(context, ImageActivity::class.java).putExtra(EXTRA_IMG_BYTES, imageData)
        }

    }
}
