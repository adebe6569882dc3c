/*
 * Summarises a list of Base64 frames as JSON showing how many are distinct and whether identical
 * frames follow each other. analyze hashes each frame with dhash, drops frames that fail to
 * decode, then compares adjacent hashes by Hamming distance.
 */
package ng.facededup.live

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import org.json.JSONObject

/**
 * Frame freshness check: each decodable frame → 9x8 grayscale → 64-bit dHash;
 * consecutive hashes are compared to count duplicates and detect looped input.
 */
internal object FrameFreshness {

    fun analyze(framesB64: List<String>): JSONObject {
        val hashes = framesB64.mapNotNull { dhash(it) }
        // With fewer than two hashes there are no pairs to compare, so this shorter object lacks
        // the duplicate counts and analyzer tag.
        if (hashes.size < 2) {
            return JSONObject().apply {
                put("frames", hashes.size)
                put("unique", hashes.size)
                put("looped", false)
            }
        }
        var exactDup = 0
        var nearDup = 0
        var streak = 1
        var maxStreak = 1
        for (i in 1 until hashes.size) {
            // Hamming distance between adjacent hashes; for example, hashes differing in three
            // bits give d = 3, a near duplicate but not an exact one.
            val d = java.lang.Long.bitCount(hashes[i - 1] xor hashes[i])
            if (d == 0) { exactDup++; streak++; if (streak > maxStreak) maxStreak = streak }
            else streak = 1
            // Exact matches also count here, so nearDup is never below exactDup.
            if (d <= 4) nearDup++
        }
        val unique = hashes.toSet().size
        // Looped when hashes repeat and at least two consecutive frames are identical.
        val looped = unique < hashes.size && maxStreak >= 2
        return JSONObject().apply {
            put("frames", hashes.size)
            put("unique", unique)
            put("exact_duplicate_pairs", exactDup)
            put("near_duplicate_pairs", nearDup)
            put("max_identical_run", maxStreak)
            put("looped", looped)
            put("analyzer", "android.frame_freshness.v1")
        }
    }

    // Returns null when the frame cannot be decoded.
    private fun dhash(b64: String): Long? = try {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bmp == null) null else {
            val small = Bitmap.createScaledBitmap(bmp, 9, 8, true)
            var bits = 0L
            var i = 0
            // Bit i = y*8+x is set when a pixel is darker than its right neighbour, giving 8
            // comparisons per row from 9 columns.
            for (y in 0 until 8) for (x in 0 until 8) {
                if (luma(small.getPixel(x, y)) < luma(small.getPixel(x + 1, y))) {
                    bits = bits or (1L shl i)
                }
                i++
            }
            bits
        }
    } catch (_: Throwable) { null }

    private fun luma(p: Int): Int {
        val r = (p shr 16) and 0xFF
        val g = (p shr 8) and 0xFF
        val b = p and 0xFF
        // Integer weighted sum of the colour channels, from 0 to 255; alpha is ignored.
        return (r * 299 + g * 587 + b * 114) / 1000
    }
}
