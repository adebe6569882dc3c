package ng.facededup.live.flow

import kotlinx.coroutines.delay
import ng.facededup.live.detect.FaceState
import ng.facededup.live.detect.MotionMonitor
import kotlin.math.abs

// ── Controller ────────────────────────────────────────────────────────────

class LivenessController(
    private val motionHoldMs: Long,
    private val faceShakeMax: Float,
    private val lookPitchDeg: Float,
    private val pitchBaselineN: Int,
    private val tickMs: Long,
) {
    private var motion: MotionMonitor? = null
    @Volatile private var face: FaceState = FaceState()
    private var onCue: (String) -> Unit = {}

    // Continuity-check trip. Read at the top of each awaitAction tick so a
    // flagged break ends the current action with CONTINUITY_LOST.
    @Volatile private var continuityBreak: String? = null

    // ── Per-action wait loop ──

    // Waits until the requested action is performed, the deadline passes, or the
    // face, the device's steadiness or the stream's continuity is lost.
    private suspend fun awaitAction(action: String, relaxed: Boolean): ActionResult {
        val mon = motion
        // Blink and smile pass on one qualifying tick; head moves need two consecutive ticks at
        // full progress.
        val need = if (action == "blink" || action == "smile") 1 else 2
        // Device orientation is captured once at the start, and stability is always judged against
        // this baseline.
        val devY = mon?.yaw ?: 0f
        val devP = mon?.pitch ?: 0f
        val devR = mon?.roll ?: 0f
        val pitchNeed = if (relaxed) 10f else lookPitchDeg
        val pitchSamples = mutableListOf<Float>()
        var hits = 0
        var openMax = 0f
        var smileMin = 1f
        var pitchBase = Float.NaN
        var lastFaceYaw = Float.NaN
        var lastFacePitch = Float.NaN
        var unstableSince = 0L
        var lowSeen = false
        var cueSent = false
        var absent = 0
        ui = ui.copy(ring = 0f, mismatch = false)
        val deadline = now() + if (relaxed) 11000L else 7000L
        while (now() < deadline) {
            val f = face
            if (continuityBreak != null) return ActionResult.CONTINUITY_LOST
            if (f.multi) return ActionResult.PRESENCE_LOST
            if (!inOvalLoose(f)) {
                delay(tickMs)
                // Short absence grace: give a vanished face a few quick
                // re-checks before the action counts as lost.
                if (!face.present) {
                    // After the normal tick, a missing face gets up to three extra 60 ms checks.
                    absent = 0
                    while (absent < 3 && !face.present) {
                        delay(60L)
                        absent++
                    }
                    if (!face.present) return ActionResult.PRESENCE_LOST
                }
                continue
            }
            if (mon != null && mon.available) {
                when (mon.stability(devY, devP, devR)) {
                    MotionMonitor.Stability.HARD -> return ActionResult.DEVICE_MOVED
                    MotionMonitor.Stability.SOFT -> {
                        // Soft motion fails only after it lasts longer than motionHoldMs without a
                        // stable tick; meanwhile hits reset.
                        if (unstableSince == 0L) unstableSince = now()
                        else if (now() - unstableSince > motionHoldMs) return ActionResult.DEVICE_MOVED
                        hits = 0
                        ui = ui.copy(
                            instruction = "Keep your phone steady",
                            reason = "Move your head, not the phone",
                            ring = (ui.ring - 0.15f).coerceAtLeast(0f),
                            mismatch = true,
                        )
                        delay(tickMs)
                        continue
                    }
                    MotionMonitor.Stability.STABLE -> {
                        if (unstableSince != 0L) {
                            unstableSince = 0L
                            // Restores the prompt only on the change back to stable.
                            ui = ui.copy(instruction = label(action), reason = hintFor(action))
                        }
                    }
                }
            }
            val progress: Float
            when (action) {
                "blink" -> {
                    if (f.eyeOpen > openMax) openMax = f.eyeOpen
                    val moved = !lastFaceYaw.isNaN() &&
                        abs(f.yaw - lastFaceYaw) + abs(f.pitch - lastFacePitch) > faceShakeMax
                    lastFaceYaw = f.yaw; lastFacePitch = f.pitch
                    // Needs an eye seen at least 0.45 open and no head jump between ticks; e.g.
                    // openMax 0.8, eyeOpen 0.35 gives (0.8-0.35)/0.45 = 1.0.
                    progress = if (!moved && openMax >= 0.45f)
                        ((openMax - f.eyeOpen) / 0.45f).coerceIn(0f, 1.2f) else 0f
                }
                "smile" -> {
                    // Only readings below 0.3 lower the floor; until one is seen smileMin stays 1
                    // and progress stays 0. E.g. floor 0.1, smile 0.5 gives 1.0.
                    if (f.smile < 0.3f) smileMin = minOf(smileMin, f.smile)
                    progress = ((f.smile - smileMin) / 0.4f).coerceIn(0f, 1.2f)
                }
                "look_up", "look_down" -> {
                    // The first pitchBaselineN samples build the resting pitch and report no
                    // progress.
                    if (pitchSamples.size < pitchBaselineN) {
                        pitchSamples.add(f.pitch)
                        if (pitchSamples.size == pitchBaselineN) pitchBase = pitchSamples.average().toFloat()
                        progress = 0f
                    } else {
                        val delta = if (action == "look_up") f.pitch - pitchBase else pitchBase - f.pitch
                        progress = (delta / pitchNeed).coerceIn(0f, 1.2f)
                    }
                }
                else -> progress = f.actionProgress(action)
            }
            // A pass counts only after progress has dipped below 0.3, so a pose already held when
            // the action starts never passes.
            if (progress < 0.3f) lowSeen = true
            val wrong = progress < 0.6f && isWrong(action, f)
            // The error cue fires once per run of wrong ticks and re-arms when a tick is not
            // wrong.
            if (wrong && !cueSent) { onCue("error"); cueSent = true } else if (!wrong) cueSent = false
            ui = ui.copy(
                ring = if (wrong) 0f else progress.coerceIn(0f, 1f),
                reason = hintFor(action),
                mismatch = wrong,
            )
            if (progress >= 1f && lowSeen) {
                hits++
                if (hits >= need) {
                    onCue("ok")
                    ui = ui.copy(ring = 1f, mismatch = false, passTick = ui.passTick + 1)
                    return ActionResult.PASSED
                }
            } else if (progress < 1f) hits = 0
            delay(tickMs)
        }
        return ActionResult.TIMEOUT
    }
}
