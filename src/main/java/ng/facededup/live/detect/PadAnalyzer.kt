package ng.facededup.live.detect

import android.graphics.Bitmap
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * On-device presentation-attack (PAD) analyzer for screen replay. Each frame is
 * reduced to a small luminance grid and yields four cues that are fused into a
 * screen-likelihood score; a smoothed EMA and the peak are kept across frames,
 * with a coarse advisory verdict.
 *
 * Signals (from luminance):
 *   1. Moiré / aliasing — periodic interference from a screen's pixel grid.
 *   2. Specular banding — large, uniformly bright saturated patches.
 *   3. Display flatness — lack of natural skin micro-texture.
 *   4. Temporal flicker — screen refresh / PWM luminance oscillation.
 *
 * The fusion weights and thresholds are seed values.
 */
class PadAnalyzer {

    /**
     * The weights sum to 1, so all four cues at 1 give a score of 1; moire 0.5 with flatness 1
     * gives 0.4.
     */
    data class FrameSignal(
        val moire: Float,
        val reflection: Float,
        val flatness: Float,
        val flicker: Float,
    ) {
        /** Weighted screen-likelihood of this frame, in [0,1]. */
        val screen: Float
            get() = (0.4f * moire + 0.25f * reflection + 0.20f * flatness + 0.15f * flicker)
                .coerceIn(0f, 1f)
    }

    // Smoothed and peak screen-likelihood over the frames analyzed so far.
    private var ema = 0f
    private var peak = 0f
    private var n = 0

    /**
     * Also clears the flicker history, so a new session does not inherit old frame means.
     */
    fun reset() { ema = 0f; peak = 0f; n = 0; lumaHist.clear() }

    /** Analyze one frame and update the running scores. */
    fun analyze(frame: Bitmap): FrameSignal {
        // Work on a small fixed-size luminance grid — cheap, scale-independent.
        val s = 64
        // Scaled to 64x64 regardless of aspect ratio; cue thresholds assume this grid size.
        val small = Bitmap.createScaledBitmap(frame, s, s, true)
        val px = IntArray(s * s)
        small.getPixels(px, 0, s, 0, 0, s, s)
        val luma = FloatArray(s * s)
        var mean = 0f
        for (i in px.indices) {
            val c = px[i]
            // Alpha is ignored; the BT.601 weights keep luma in 0..255.
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val y = 0.299f * r + 0.587f * g + 0.114f * b
            luma[i] = y
            mean += y
        }
        mean /= luma.size

        val sig = FrameSignal(
            moire = moire(luma, s),
            reflection = reflection(luma),
            flatness = flatness(luma, s),
            flicker = flicker(mean),
        )
        val sc = sig.screen
        // The first frame seeds the average so it does not start from 0; later frames weigh 0.15.
        ema = if (n == 0) sc else 0.85f * ema + 0.15f * sc
        if (sc > peak) peak = sc
        n++
        return sig
    }

    /** Summary of the running scores with a coarse verdict. */
    data class Snapshot(val screenScore: Float, val peak: Float, val frames: Int) {
        val verdict: String
            get() = when {
                // Under 6 frames, the score is not judged at all.
                frames < 6 -> "insufficient"
                screenScore >= 0.65f -> "attack_suspected"
                screenScore >= 0.40f -> "uncertain"
                else -> "genuine"
            }
    }

    /**
     * The verdict uses the smoothed score, not the peak.
     */
    fun snapshot(): Snapshot = Snapshot(ema.coerceIn(0f, 1f), peak.coerceIn(0f, 1f), n)

    // -- Signal 1: moiré via a checkerboard (Nyquist) response on the grid,
    //    plus Laplacian high-frequency energy.
    private fun moire(l: FloatArray, s: Int): Float {
        var alt = 0f
        var hp = 0f
        // Border cells are skipped so the four-neighbour reads stay inside the grid.
        for (y in 1 until s - 1) for (x in 1 until s - 1) {
            val i = y * s + x
            // Per-pixel alternation adds up while smooth regions cancel; a uniform frame gives
            // moire 0.
            val sign = if (((x + y) and 1) == 0) 1f else -1f
            alt += l[i] * sign
            // Laplacian (high-pass) energy.
            val lap = 4 * l[i] - l[i - 1] - l[i + 1] - l[i - s] - l[i + s]
            hp += lap * lap
        }
        // Weighted sum of both energies, normalised to the 8-bit range.
        val altE = (alt * alt) / (s * s) / (255f * 255f)
        val hpE = hp / (s * s) / (255f * 255f)
        return (altE * 6f + hpE * 1.2f).coerceIn(0f, 1f)
    }

    // -- Signal 2: specular banding.
    private fun reflection(l: FloatArray): Float {
        var bright = 0
        var bsum = 0f
        var b2 = 0f
        for (v in l) if (v > 220f) { bright++; bsum += v; b2 += v * v }
        // At least 10% of cells (410 of 4096) must be above 220, else no reflection cue.
        if (bright < l.size * 0.10f) return 0f
        val bm = bsum / bright
        val varr = b2 / bright - bm * bm
        val frac = bright.toFloat() / l.size
        // Standard deviation of bright cells: 0 gives 1, 30 or more gives 0; the clamp absorbs
        // tiny negative variances from rounding.
        val flatBright = (1f - sqrt(varr.coerceAtLeast(0f)) / 30f).coerceIn(0f, 1f)
        // For example, 40% bright cells with deviation 15 give 1.5 × 0.4 × 0.5 = 0.3.
        return (1.5f * frac * flatBright).coerceIn(0f, 1f)
    }

    // -- Signal 3: display flatness (lack of micro-texture).
    private fun flatness(l: FloatArray, s: Int): Float {
        var sum = 0f
        var c = 0
        for (y in 1 until s - 1) for (x in 1 until s - 1) {
            val i = y * s + x
            val loc = (l[i - 1] + l[i + 1] + l[i - s] + l[i + s]) / 4f
            sum += abs(l[i] - loc)
            c++
        }
        val mad = sum / c
        // Mean deviation 0 gives 1 and 8 or more gives 0; a deviation of 2 gives 0.75.
        return (1f - mad / 8f).coerceIn(0f, 1f)
    }

    // -- Signal 4: temporal flicker via luminance-history high-frequency energy.
    private val lumaHist = ArrayDeque<Float>()
    private fun flicker(mean: Float): Float {
        lumaHist.addLast(mean)
        // Keeps the last 24 frame means; under 8 the cue stays 0.
        while (lumaHist.size > 24) lumaHist.removeFirst()
        if (lumaHist.size < 8) return 0f
        // High-pass: RMS of the second difference x[t] - 2*x[t-1] + x[t-2] over
        // the last 24 frame means — large for non-smooth ripple (screen PWM / refresh).
        val arr = lumaHist.toFloatArray()
        var hf = 0f
        for (i in 2 until arr.size) {
            // Constant or steadily ramping brightness gives 0 here, so slow exposure drift is not
            // counted.
            val d = arr[i] - 2 * arr[i - 1] + arr[i - 2]
            hf += d * d
        }
        val rms = sqrt(hf / (arr.size - 2))
        // Means alternating by 1.5 give a second difference of ±3, RMS 3, cue 0.5.
        return (rms / 6f).coerceIn(0f, 1f)
    }
}
