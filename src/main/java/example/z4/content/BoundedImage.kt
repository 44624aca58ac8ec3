/*
 * Decoding runs as two BitmapFactory passes over the same bytes. The first pass sets
 * inJustDecodeBounds, and its outWidth and outHeight decide whether the second, full decode
 * happens and which power-of-two inSampleSize it uses.
 */
package example.z4.content

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes untrusted image bytes within fixed limits.
 *
 * The dimensions are read from the header first, without allocating pixels.
 * Images that exceed the side or total pixel ceiling are refused, the rest are
 * sampled down toward `maxSide`, and any decoder failure yields null.
 */
object BoundedImage {
    /** Largest accepted width or height, in pixels. */
    const val MAX_SIDE_PX = 8192
    /** Largest accepted total pixel count of the source image. */
    const val MAX_PIXELS = 24_000_000L

    fun decode(bytes: ByteArray, maxSide: Int = 1440): Bitmap? =
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // If the header cannot be read, these sizes are not positive, so the check below
            // returns null before any full decode is tried.
            val w = bounds.outWidth
            val h = bounds.outHeight
            // Both the per-side ceiling and the total pixel ceiling must hold.
            if (w <= 0 || h <= 0 || w > MAX_SIDE_PX || h > MAX_SIDE_PX ||
                w.toLong() * h > MAX_PIXELS
            ) {
                null
            } else {
                // Halve the sample size while the long side still reaches maxSide.
                var sample = 1
                // Example: for 4000x3000 with maxSide 1440, 4000/2 = 2000 reaches 1440, so sample
                // becomes 2. Then 4000/4 = 1000 does not, so the decode is about 2000x1500 and the
                // long side stays at least maxSide.
                while (maxOf(w, h) / (sample * 2) >= maxSide) sample *= 2
                BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                )
            }
        } catch (e: Throwable) {
            // Any decoder failure, including Errors, means no image.
            null
        }
}
