package ng.facededup.live.flow

import androidx.fragment.app.FragmentActivity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ng.facededup.live.FacededupConfig
import ng.facededup.live.FacededupResult
import ng.facededup.live.FrameProof
import ng.facededup.live.LicenseCert
import ng.facededup.live.detect.ContinuityTracker
import ng.facededup.live.detect.FaceState
import ng.facededup.live.detect.Occlusion
import ng.facededup.live.toJsonArray
import org.json.JSONArray
import org.json.JSONObject

class LivenessController(private val act: FragmentActivity, val config: FacededupConfig, private val onResult: (FacededupResult) -> Unit) {
    private var v2Key: PublicKeyProvider.Key? = null
    internal var uxTimeouts: Int = 0
    internal var uxSwaps: Int = 0
    private var chConfig: ResolvedChallenge? = null
    internal var lastIllum: JSONObject? = null
    private var licenseClaims: LicenseCert.Claims? = null
    private var motionViolations: Int = 0
    @Volatile internal var geoFix: DoubleArray? = null
    @Volatile private var continuityBreak: String? = null
    internal val subjectId: String
    @Volatile private var face: FaceState
    private val holdMs: Long
    private val tickMs: Long
    private val PAD_REJECT: Float
    private val tracker: ContinuityTracker

    // Runs one liveness session: license and key setup, the challenge fetch,
    // the position and hold checks, the action prompts with their retries,
    // and the submission or echo of the captured result.
    internal suspend fun runFlow() {
        // coroutineScope does not return until the background task launched below has also
        // finished.
        coroutineScope {
            try {
                if (config.requireLicense && config.licenseCert == null) {
                    finishError("license_missing")
                    return@coroutineScope
                }

                val licenseCert = config.licenseCert
                if(licenseCert != null) {
                    LicenseCert.validate(licenseCert, appPackage).onSuccess {
                        licenseClaims = it
                    }.onFailure {
                        val code = (it as? LicenseCert.LicenseException)?.failure?.code ?: "license_invalid"
                        finishError(code)
                        return@coroutineScope
                    }
                }

                val security = config.security
                if (security != null && security.responseEncryption) {
                    v2Key = PublicKeyProvider.resolve(config)
                }

                // The challenge config is fetched once and reused if runFlow is called again.
                if (chConfig == null) chConfig = fetchChallengeConfig()

                // The fix is cleared before the background task starts, so a fix from an earlier
                // run is never sent.
                geoFix = null
                launch(Dispatchers.IO) { runBackground(this@LivenessController) }
                camera.resetPad()
                motionViolations = 0

                val ch = challenge()
                // The list is mutable because swapAction can replace an entry during the retry
                // loop.
                val actions = (0 until ch.getJSONArray("actions").length()).map { ch.getJSONArray("actions").getString(it) }.toMutableList()
                uxTimeouts = 0
                uxSwaps = 0
                // The token and prepare requests run on IO while the user goes through capture, so
                // both can be finished by the time results are submitted.
                val tokenJob = if (config.submitToServer) async(Dispatchers.IO) { fetchToken(this@LivenessController, ch) } else null
                val prep = if (config.submitToServer) async(Dispatchers.IO) { prepare(this@LivenessController) } else null
                val frames = mutableListOf<FrameProof>()
                var passedCount = 0
                var attempts = 0
                bigLoop@ while (true) {
                    frames.clear()
                    tracker.reset()
                    continuityBreak = null

                    ui = ui.copy(phase = Phase.POSITION, title = "Position your face", progressPct = 0f, deviceJiggled = false, direction = null)
                    var inRow = 0
                    // Positioning needs 6 consecutive good ticks; glasses, a mask, leaving the
                    // oval or poor light all reset the count to zero.
                    while (inRow < 6) {
                        when (camera.occlusionState) {
                            Occlusion.GLASSES -> { inRow = 0; ui = ui.copy(title = "Take off your glasses", subtitle = "We need a clear view of your eyes", ovalActive = false); delay(tickMs) }
                            Occlusion.MASK -> { inRow = 0; ui = ui.copy(title = "Remove your mask", subtitle = "Your whole face must be visible", ovalActive = false); delay(tickMs) }
                            else -> { coach(); val light = camera.lightingState.ok || camera.lightingState.faceLuma >= 55f; inRow = if (face.inOval() && light) inRow + 1 else 0; delay(tickMs) }
                        }
                    }

                    ui = ui.copy(phase = Phase.HOLD, title = "Hold still", subtitle = "Keep your face in the oval", deviceJiggled = false, direction = null)
                    camera.grabSelfie()?.let { frames.add(it) }
                    var lockedAt = 0L
                    while (true) {
                        if (!face.inOval()) { lockedAt = 0L; ui = ui.copy(ovalActive = false); delay(tickMs); continue }
                        val ms = motion
                        if (ms != null && ms.available && (ms.motionLevel > 0.45f || ms.accel > 0.28f)) {
                            lockedAt = 0L
                            ui = ui.copy(ovalActive = false, title = "Hold still", subtitle = "Keep your phone steady")
                            delay(tickMs); continue
                        }
                        // lockedAt == 0 means the hold is not running; leaving the oval or moving
                        // the phone resets it, so the dwell time restarts from zero.
                        if (lockedAt == 0L) lockedAt = now()
                        val dwell = now() - lockedAt
                        ui = ui.copy(progressPct = (dwell.toFloat() / holdMs).coerceIn(0f, 1f), ovalActive = true, ovalPct = 1f)
                        // Extra "look" frames are taken only after 40% of the hold, and only until
                        // the list holds 3 frames, counting the selfie.
                        if (dwell > holdMs * 0.4 && frames.size < 3) camera.grabFrame("look")?.let { frames.add(it) }
                        if (dwell < holdMs) { delay(tickMs); continue }
                        break
                    }
                    tracker.lock(face, now())

                    val illumPhases = if (illumOn) 1 else 0
                    // The step count includes the illumination phase when it is on, so action step
                    // numbers are offset by illumPhases.
                    ui = ui.copy(restartPulse = false, currentStep = 0, maxSteps = actions.size + illumPhases)

                    if (illumOn) {
                        illumination(frames)
                        // continuityBreak is volatile and written from outside this loop, so it is
                        // polled at these fixed points rather than observed continuously.
                        if (continuityBreak != null) { restartForContinuity(); continue }
                        ui = ui.copy(currentStep = 1)
                    }

                    passedCount = 0
                    attempts = 0
                    actionIdx@ while (passedCount < actions.size) {
                        ui = ui.copy(phase = Phase.ACTION, title = "Get ready…", subtitle = "", progressPct = passedCount.toFloat() / actions.size, deviceJiggled = false, direction = null)
                        // The wait is 450 to 1149 ms, since the upper bound is exclusive, so each
                        // prompt starts after a varying delay. continuityBreak is then rechecked
                        // because a background task can set it during the pause.
                        delay(Random.nextLong(450, 1150))
                        if (continuityBreak != null) { restartForContinuity(); continue@bigLoop }
                        attempts = 0
                        retry@ while (true) {
                            val a = actions[passedCount]
                            val hint = if (attempts == 0) hintFor(a) else "Try again — ${hintFor(a)}"
                            ui = ui.copy(phase = Phase.ACTION, title = label(a), subtitle = hint, progressPct = passedCount.toFloat() / actions.size, deviceJiggled = false, direction = dirOf(a))
                            when (awaitAction(a, attempts > 0)) {
                                ActionResult.PASSED -> {
                                    camera.grabFrame(a)?.let { frames.add(it) }
                                    ui = ui.copy(currentStep = passedCount + 1 + illumPhases)
                                    passedCount++
                                    break@retry
                                }
                                ActionResult.PRESENCE_LOST -> { ui = ui.copy(title = "Face left the oval", subtitle = "Starting over", restartPulse = true); delay(300); continue@bigLoop }
                                ActionResult.CONTINUITY_LOST -> { restartForContinuity(); continue@bigLoop }
                                ActionResult.TIMEOUT -> {
                                    onCue("error")
                                    attempts++
                                    uxTimeouts++
                                    ui = ui.copy(failTick = ui.failTick + 1)
                                    // Offer one alternative action per session after repeated timeouts.
                                    val replacement = if (attempts == 3 && uxSwaps == 0) swapAction(actions, passedCount) else null
                                    if (replacement != null) {
                                        uxSwaps++
                                        ui = ui.copy(title = "Let's try something else", subtitle = "", restartPulse = false)
                                        delay(600)
                                        actions[passedCount] = replacement
                                        attempts = 0
                                        continue@retry
                                    }
                                    // Six timeouts on one action without a swap restart the whole
                                    // capture, including positioning and the hold.
                                    if (attempts >= 6) { ui = ui.copy(title = "Let's start over", subtitle = "Hold still", restartPulse = true); delay(500); continue@bigLoop }
                                }
                                ActionResult.DEVICE_MOVED -> {
                                    motionViolations++
                                    onCue("error")
                                    ui = ui.copy(deviceJiggled = true, failTick = ui.failTick + 1)
                                    // motionViolations is reset only at the start of runFlow, so
                                    // it counts across restarts. The first violation shows a
                                    // warning and retries the same action, the second restarts,
                                    // and the third ends the session.
                                    if (motionViolations >= 3) { ui = ui.copy(title = "Verification failed", subtitle = "Too much device movement"); delay(600); finishError("device_motion"); return@coroutineScope }
                                    if (motionViolations == 2) { ui = ui.copy(title = "Restarting for security", subtitle = "Hold the phone still", restartPulse = true); delay(700); continue@bigLoop }
                                    ui = ui.copy(title = "Move your head, not the phone", subtitle = "Keep the phone steady")
                                    delay(900)
                                }
                            }
                        }
                    }
                    break
                }

                ui = ui.copy(phase = Phase.SUBMIT, title = "Verifying…", subtitle = "", progressPct = 1f, deviceJiggled = false, direction = null)
                val pad = camera.padSnapshot()
                val padJson = JSONObject().apply { put("screen_score", pad.screenScore); put("peak", pad.peak); put("frames", pad.frames); put("verdict", pad.verdict); put("local_gate", pad.screenScore >= PAD_REJECT) }
                // The floor of 1 keeps takeLast(maxImages - 1) below from getting a negative
                // count.
                val maxImages = config.maxFrames.coerceAtLeast(1)
                // Illumination frames are never included in what is returned or submitted.
                val sent = frames.filter { it.provesAction != "illum" }
                // Keeps the first frame plus the newest maxImages - 1. With 7 frames and a limit
                // of 4, that is frame 1 followed by frames 5 to 7. With a limit of 1, takeLast(0)
                // is empty and only the first frame is sent.
                val chosen = if (sent.size <= maxImages) sent else listOf(sent.first()) + sent.takeLast(maxImages - 1)
                // Prefers a frame that carries no action label and falls back to the first sent
                // frame.
                val representative = sent.firstOrNull { it.provesAction == null } ?: sent.firstOrNull()
                val imageB64 = representative?.imageB64
                // Prefers a frame proving a real action, then any labelled frame, then the last
                // one.
                val livenessFrame = sent.firstOrNull { it.provesAction.isAction() } ?: sent.firstOrNull { it.provesAction != null && it.provesAction != "illum" } ?: sent.lastOrNull()
                val outImages = if (!config.returnImagesOnly) chosen.map { it.imageB64 } else listOfNotNull(livenessFrame?.imageB64)

                ui = ui.copy(resultImage = imageB64)
                // A failure while stopping the camera is ignored so that the result is still
                // delivered.
                try { camera.stop() } catch (_: Throwable) {}

                if (!config.submitToServer) {
                    val json = JSONObject().apply {
                        put("outcome", "captured")
                        put("subject_id", subjectId)
                        put("session_id", ch.getString("session_id"))
                        put("nonce", ch.getString("nonce"))
                        put("client_actions", JSONArray(actions))
                        put("device_context", deviceContext())
                        put("pad", padJson)
                        lastIllum?.let { put("illumination", it) }
                        imageB64?.let { put("best_face_image", it) }
                        put("frames", toJsonArray(chosen))
                    }
                    onCue("done")
                    ui = ui.copy(phase = Phase.DONE, title = "Captured ✓", subtitle = "Not submitted (echo mode)", deviceJiggled = false, resultOutcome = "captured", resultScore = null, resultJson = json.toString(2), resultImage = imageB64)
                    delay(900)
                    finish(FacededupResult("captured", false, null, imageB64, outImages, null, json.toString(2)))
                    return@coroutineScope
                }

                // A failed prepare step falls back to a request id fetched on demand.
                val rid = prep!!.await().fold({ it }, { withContext(Dispatchers.IO) { requestIdOf(this@LivenessController) } })
                // The token gets at most 1500 ms; if it is not ready by then, submission goes
                // ahead with a null token.
                val tokenValue = withTimeoutOrNull(1500) { tokenJob?.await() }
                val fix = geo()
                val resp = withContext(Dispatchers.IO) { submitResult(this@LivenessController, fix, chosen, rid, actions, tokenValue, padJson, ch) }
                val serverOutcome = resp.optString("outcome", "error")
                // A strong local screen-replay signal overrides a server pass.
                val padBlock = pad.frames >= 8 && pad.screenScore >= PAD_REJECT
                // Only a server "live" is downgraded; every other server outcome passes through
                // unchanged.
                val outcome = if (padBlock && serverOutcome == "live") "not_live" else serverOutcome
                if (padBlock) resp.put("local_pad_override", "presentation_attack_suspected")
                resp.put("pad", padJson)
                // If the server returns no face image, the locally captured one is used instead.
                if (resp.optString("best_face_image").isEmpty() && imageB64 != null) resp.put("best_face_image", imageB64)
                onCue(if (config.returnImagesOnly || outcome == "live") "done" else "error")
                ui = ui.copy(
                    phase = Phase.DONE,
                    title = if (config.returnImagesOnly) "Captured ✓" else if (outcome == "live") "Verified ✓" else "Not verified",
                    subtitle = if (config.returnImagesOnly) "" else if (padBlock && serverOutcome == "live") "Presentation check failed" else "Outcome: $outcome",
                    deviceJiggled = false,
                    resultOutcome = if (config.returnImagesOnly) "captured" else outcome,
                    resultScore = (100 * resp.optDouble("score", 0.0)).toInt(),
                    resultJson = if (config.returnImagesOnly) null else resp.toString(2),
                    resultImage = resp.optString("best_face_image").ifEmpty { imageB64 }
                )
                if (config.returnImagesOnly || outcome == "live") delay(900)
                // The score is scaled to a whole percent, so 0.873 becomes 87; a missing score
                // gives 0.
                finish(FacededupResult(outcome, outcome == "live", (100 * resp.optDouble("score", 0.0)).toInt(), resp.optString("best_face_image").ifEmpty { imageB64 }, outImages, null, resp.toString(2), subjectId = subjectId, requestId = resp.optString("request_id").ifEmpty { null }))
            } catch (error: Throwable) {
                // Cancellation must propagate so the enclosing scope can finish tearing down;
                // catching it here would report a cancelled session as unknown_error.
                if (error is CancellationException) throw error
                // The socket and DNS exceptions are all IOException subclasses, so any IOException
                // maps to network_error and everything else to unknown_error.
                val code = if (error is UnknownHostException || error is ConnectException || error is SocketTimeoutException || error is IOException) "network_error" else "unknown_error"
                ui = ui.copy(phase = Phase.ERROR, title = "Something went wrong", subtitle = error.message ?: "Please try again", resultOutcome = "error")
                finishError(code)
            }
        }
    }

    /**
     * "look" and "illum" are capture labels rather than user actions.
     */
    private fun String?.isAction(): Boolean = this != null && this != "look" && this != "illum"
}
