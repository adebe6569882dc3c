package ng.facededup.live.flow

import android.content.Context
import ng.facededup.live.FrameProof
import ng.facededup.live.detect.FaceState
import kotlinx.coroutines.delay
import kotlin.math.abs

class LivenessController(
    private val appContext: Context,
    private val options: LivenessOptions,
) {

    // Latest face measurement; read by coach().
    @Volatile private var face: FaceState = FaceState()

    // Receives capture cues such as "error".
    private var onCue: (String) -> Unit = {}

    // True when the head is turned the opposite way to the requested turn.
    private fun isWrong(action: String, f: FaceState): Boolean = when (action) {
        "turn_left" -> f.yaw > 5f; "turn_right" -> f.yaw < -5f
        else -> false
    }

    // The face left the frame: tell the user and pause briefly before the flow starts over.
    private suspend fun restartForContinuity() {
        onCue("error")
        ui = ui.copy(prompt = "Keep your face in view", hint = "Let's start over", ready = false, error = true)
        delay(400L)
    }

    /**
     * A null result is skipped, so into can end up with fewer frames than calls.
     */
    private fun grab(into: ArrayList<FrameProof>, block: () -> FrameProof?) {
        block()?.let { into.add(it) }
    }

    // Picks the coaching prompt for the current face and lighting.
    private fun coach() {
        val f = face
        val ls = camera.lightingState
        // Checks run in priority order and only the first match is shown, so a face at 0.1
        // coverage gets "Move closer" even when it is also off-centre.
        val (big, hint) = when {
            !f.present -> "Look at the camera" to "We can't see your face yet"
            f.multi -> "One face only" to "Only one person in the oval"
            f.coverage < 0.12f -> "Move closer" to "Bring your phone a bit closer"
            f.coverage > 0.6f -> "Move back" to "Hold your phone a bit further"
            // Passes only while cx stays between 0.32 and 0.68.
            abs(f.cx - 0.5f) > 0.18f -> "Center your face" to "Line up with the oval"
            abs(f.yaw) > 14f || abs(f.pitch) > 16f -> "Face forward" to "Look straight at the camera"
            // Lighting is coached only after presence, size, position and pose all pass.
            !ls.ok -> (ls.title ?: "Adjust lighting") to (ls.hint ?: "Find better light")
            else -> "Hold still" to "Keep looking at the camera"
        }
        // Only the multiple-faces case sets error here; ready is left as it was.
        ui = ui.copy(prompt = big, hint = hint, error = f.multi)
    }

    /**
     * Unknown actions get a generic label; hintFor uses the same action names and fallback.
     */
    private fun label(action: String): String = when (action) {
        "smile" -> "Smile"
        "blink" -> "Blink"
        "turn_left" -> "Turn left"
        "turn_right" -> "Turn right"
        "look_up" -> "Look up"
        "look_down" -> "Look down"
        else -> "Follow the prompt"
    }

    private fun hintFor(action: String): String = when (action) {
        "smile" -> "Give a little smile"
        "blink" -> "Blink your eyes"
        "turn_left" -> "Phone still, turn your head left"
        "turn_right" -> "Phone still, turn your head right"
        "look_up" -> "Phone still, look up"
        "look_down" -> "Phone still, look down"
        else -> "Follow the prompt"
    }

    private fun now(): Long = System.currentTimeMillis()

    companion object

    private data class ResolvedChallenge(
        val actions: List<String>, val count: Int, val illumination: Boolean, val randomize: Boolean,
    )

}
