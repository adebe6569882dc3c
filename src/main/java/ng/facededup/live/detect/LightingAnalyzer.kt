/*
 * Shrinks a frame to 48×48 and computes the brightness of each pixel with the BT.601 weights. It
 * splits the pixels into those inside an ellipse around the given normalized centre (the face) and
 * those outside it (the background). The two averages, plus the share of near-white background
 * pixels, select a verdict. LightingState stores the verdict and these numbers, and gives user
 * text for it; title and hint are null only for OK.
 */
package ng.facededup.live.detect

import android.graphics.Bitmap

/**
 * Per-frame lighting analysis (downscaled luma): compares the face ellipse with the
 * background and yields a verdict with a title and hint for the user.
 */
class LightingAnalyzer {
    enum class Verdict { OK, DARK, BACKLIT, GLARE, DIM_FACE, OVEREXPOSED }

    data class LightingState(
        val verdict: Verdict = Verdict.OK,
        val faceLuma: Float = -1f,
        val bgLuma: Float = -1f,
        val glareFrac: Float = 0f
    ) {
        val ok get() = verdict == Verdict.OK
        val title: String? get() = when (verdict) {
            Verdict.OK -> null
            Verdict.DARK -> "Find better light"
            Verdict.DIM_FACE -> "Face a light"
            Verdict.BACKLIT -> "Too much backlight"
            Verdict.GLARE -> "Reduce the glare"
            Verdict.OVEREXPOSED -> "Move to softer lighting"
        }
        val hint: String? get() = when (verdict) {
            Verdict.OK -> null
            Verdict.DARK -> "It's a bit too dark here"
            Verdict.DIM_FACE -> "Turn to face a light source"
            Verdict.BACKLIT -> "Move away from the bright light behind you"
            Verdict.GLARE -> "Turn away from the harsh light"
            Verdict.OVEREXPOSED -> "Avoid direct sunlight on your face"
        }
    }

    fun analyze(src: Bitmap, cxN: Float = 0.5f, cyN: Float = 0.46f): LightingState {
        val s = 48
        // The frame is scaled to a square without keeping its aspect ratio, so the ellipse works
        // in stretched frame coordinates.
        val small = Bitmap.createScaledBitmap(src, s, s, true)
        val px = IntArray(s * s); small.getPixels(px, 0, s, 0, 0, s, s)
        // The radii are 14.4 and 19.2 pixels. With the default centre, the ellipse sits at (24,
        // 22.08).
        val cx = s * cxN; val cy = s * cyN; val rx = s * 0.30f; val ry = s * 0.40f
        var fSum = 0f; var fN = 0; var bSum = 0f; var bN = 0; var glare = 0
        for (y in 0 until s) for (x in 0 until s) {
            val p = px[y * s + x]
            // Only the red, green and blue bytes are used; alpha is ignored.
            val l = 0.299f * ((p shr 16) and 255) + 0.587f * ((p shr 8) and 255) + 0.114f * (p and 255)
            val ex = (x - cx) / rx; val ey = (y - cy) / ry
            // Only background pixels above 245 count as glare.
            if (ex * ex + ey * ey <= 1f) { fSum += l; fN++ } else { bSum += l; bN++; if (l > 245f) glare++ }
        }
        // A region with no pixels gives -1. The checks of the form "in 0f.." reject that value.
        val faceL = if (fN > 0) fSum / fN else -1f
        val bgL = if (bN > 0) bSum / bN else -1f
        val glareFrac = if (bN > 0) glare.toFloat() / bN else 0f
        // The first matching case wins. For example, face 40 with background 60 gives DARK. Face
        // 40 with background 130 gives BACKLIT, because the difference is 90. Face 55 with
        // background 100, and no glare, gives DIM_FACE.
        val verdict = when {
            faceL >= 238f -> Verdict.OVEREXPOSED
            faceL in 0f..52f && bgL in 0f..72f -> Verdict.DARK
            faceL in 0f..120f && (bgL - faceL) > 72f -> Verdict.BACKLIT
            glareFrac > 0.32f -> Verdict.GLARE
            faceL in 0f..62f -> Verdict.DIM_FACE
            else -> Verdict.OK
        }
        return LightingState(verdict, faceL, bgL, glareFrac)
    }
}
