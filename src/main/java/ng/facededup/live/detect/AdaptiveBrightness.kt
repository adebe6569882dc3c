package ng.facededup.live.detect

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Screen-brightness fill-light controller.
 * Raises the target brightness in steps while the face is too dark, steps it back down
 * toward the baseline if over-exposed, and never goes below the baseline.
 * Stops raising once the face is in the good range (guard band).
 */
class AdaptiveBrightness(private val baseline: Float) {
    private val dark = 100f
    private val good = 135f
    private val over = 238f
    private val step = 0.15f
    private val smooth = 0.18f

    private var target = baseline
    private var current = baseline
    private var raising = false
    private var faceAtLastRaise = -1f

    fun decide(face: Float) {
        // A negative value means no face luma was measured, so the frame is ignored and brightness
        // is left unchanged.
        if (face < 0) return
        when {
            face >= over -> { target = max(baseline, target - step); raising = false }
            face < dark -> {
                // The target is already at or near full brightness, so another raise would have no
                // effect.
                if (target >= 0.99f) return
                // wait until the last raise has visibly brightened the face
                if (raising && face <= faceAtLastRaise + 3f) return
                target = min(1f, target + step); faceAtLastRaise = face; raising = true
            }
            // Only reaching the good range clears the raising state. Between dark and good, the
            // target is held where it is.
            face >= good -> raising = false
        }
    }

    fun ramp(): Float {
        // This is exponential easing. For example, with target 1.0 and current 0.5, one call gives
        // 0.5 + 0.5 × 0.18 = 0.59.
        current += (target - current) * smooth
        // This snaps to the target so the value does not keep approaching it in ever-smaller
        // steps.
        if (abs(target - current) < 0.004f) current = target
        return current.coerceIn(0f, 1f)
    }
}
