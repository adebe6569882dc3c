package ng.facededup.live.detect

import android.content.Context
import android.graphics.Bitmap

/**
 * Face-occlusion classifier. It is not enabled ([enabled] == false), so
 * [classify] always returns [Occlusion.UNKNOWN].
 */
class OcclusionDetector(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * Fixed at false, so classify never looks at the bitmap.
     */
    val enabled: Boolean = false

    fun classify(@Suppress("UNUSED_PARAMETER") bitmap: Bitmap): Occlusion = Occlusion.UNKNOWN

    /**
     * Holds nothing to release, so this does nothing.
     */
    fun close() {}
}
