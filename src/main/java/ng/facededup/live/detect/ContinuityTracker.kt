/*
 * Follows one face after lock and reports, for each later frame, whether it is still that face.
 * lock records the face's position, coverage, time and tracking id. update compares each new
 * FaceState with those values and overwrites them on every frame where a single face is present.
 * update returns OK until lock is called, and reset clears the lock.
 */
package ng.facededup.live.detect

import kotlin.math.abs
import kotlin.math.hypot

/** Stays locked to ONE face: detects drop, teleport-jump, or identity change. */
class ContinuityTracker {
    enum class Status { OK, LOST, TELEPORT, IDENTITY_CHANGED, MULTI }
    private var locked = false; private var lockedId: Int? = null; private var hasId = false
    private var lastCx = 0.5f; private var lastCy = 0.5f; private var lastCov = 0.2f; private var lastT = 0L
    private var lostFrames = 0

    fun isLocked() = locked
    fun reset() { locked = false; lockedId = null; hasId = false; lostFrames = 0 }
    fun lock(f: FaceState, nowMs: Long) {
        locked = true; lockedId = f.trackingId; hasId = f.trackingId != null
        lastCx = f.cx; lastCy = f.cy; lastCov = f.coverage; lastT = nowMs; lostFrames = 0
    }
    fun update(f: FaceState, nowMs: Long): Status {
        if (!locked) return Status.OK
        if (f.multi) return Status.MULTI
        // Five missing frames in a row still give OK; the sixth and any later ones give LOST.
        if (!f.present) { lostFrames++; return if (lostFrames > 5) Status.LOST else Status.OK }
        val gap = lostFrames; lostFrames = 0
        val dt = (nowMs - lastT).coerceAtLeast(1L)
        val jump = hypot(f.cx - lastCx, f.cy - lastCy)
        // The allowed jump grows with elapsed time, within limits: 100 ms allows 0.18, 10 ms is
        // raised to the 0.07 floor, and 500 ms is capped at 0.45.
        val maxJump = (dt * 0.0018f).coerceIn(0.07f, 0.45f)
        // This is the change in size relative to the last size. For example, 0.20 to 0.35 gives
        // 0.75. The 0.05 floor keeps a tiny face from dividing by almost zero.
        val covJump = abs(f.coverage - lastCov) / lastCov.coerceAtLeast(0.05f)
        val teleport = jump > maxJump || (covJump > 0.65f && dt < 400)
        val idChanged = hasId && f.trackingId != null && f.trackingId != lockedId
        lastCx = f.cx; lastCy = f.cy; lastCov = f.coverage; lastT = nowMs
        if (teleport) return Status.TELEPORT
        // A new id after two or more missing frames counts as a different person. After a shorter
        // gap, the new id is adopted instead.
        if (idChanged && gap >= 2) return Status.IDENTITY_CHANGED
        if (idChanged) lockedId = f.trackingId
        return Status.OK
    }
}
