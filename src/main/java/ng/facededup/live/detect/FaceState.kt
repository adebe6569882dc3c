package ng.facededup.live.detect

import kotlin.math.abs
import kotlin.math.max

/** Aggregated, live face observations from one detector result. */
data class FaceState(
    val present: Boolean = false,
    val multi: Boolean = false,
    val cx: Float = 0.5f, val cy: Float = 0.5f,   // normalized face-box center [0..1]
    val coverage: Float = 0f,                      // face-box area / frame area
    val yaw: Float = 0f, val pitch: Float = 0f, val roll: Float = 0f, // degrees (post-mirror)
    val smile: Float = 0f,                         // 0..1
    val leftEye: Float = 1f, val rightEye: Float = 1f, // open probability 0..1
    val trackingId: Int? = null
) {
    /**
     * This is the mean of both eyes, so a single closed eye only halves the value.
     */
    val eyeOpen get() = (leftEye + rightEye) / 2f
    /** true only while exactly one face is comfortably framed inside the guide oval. */
    fun inOval(): Boolean =
        present && !multi && coverage in 0.12f..0.60f &&
        abs(cx - 0.5f) < 0.18f && abs(cy - 0.5f) < 0.20f &&
        abs(yaw) < 14f && abs(pitch) < 16f

    /** progress for a prompted action, reaching 1 at the required amount */
    fun actionProgress(action: String): Float = when (action) {
        "turn_left" -> (max(0f, -yaw) / 18f)
        "turn_right" -> (max(0f, yaw) / 18f)
        "look_up" -> (max(0f, pitch) / 16f)
        "look_down" -> (max(0f, -pitch) / 16f)
        "blink" -> (max(0f, (0.55f - eyeOpen) / 0.30f)) // rises as the eyes close
        "smile" -> (smile / 0.55f)
        else -> 0f
    }
}
