/*
 * Drives a face-liveness check on top of a host activity. It adds a Compose screen with a camera
 * preview and runs one coroutine that walks the user through positioning, a still hold, an
 * optional colored-flash step and a set of head and face gestures. Camera callbacks write the
 * latest FaceState and a continuity-break flag through onFace. The polling loops in runFlow and
 * awaitAction read both on every tick and drive the ui state the screen renders. Captured frames
 * are then either echoed locally or submitted to the backend. finish shapes the one result (plain,
 * images-only or encrypted) handed to the host callback.
 */
package ng.facededup.live.flow

import android.Manifest
import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.camera.view.PreviewView
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineStart
import ng.facededup.live.FacededupError
import ng.facededup.live.detect.NetworkSignals
import ng.facededup.live.ui.LivenessScreen
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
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
import ng.facededup.live.IntegrityScanner
import ng.facededup.live.LicenseCert
import ng.facededup.live.LivenessClient
import ng.facededup.live.LivenessPayload
import ng.facededup.live.ResultCrypto
import ng.facededup.live.camera.CameraController
import ng.facededup.live.detect.ContinuityTracker
import ng.facededup.live.detect.FaceState
import ng.facededup.live.detect.MotionMonitor
import ng.facededup.live.detect.Occlusion
import ng.facededup.live.toJsonArray
import org.json.JSONArray
import org.json.JSONObject


/**
 * Version tag passed into the v2 encrypted result built in finish.
 */
internal const val SDK_VERSION = "android-2.0.0-beta.55"

/** Strip the image bytes from the payload JSON; returns the input unchanged if it cannot be parsed. */
private fun stripImageBytes(json: String): String =
    runCatching {
        val o = JSONObject(json)
        o.remove("best_face_image")
        // Only the image bytes go; the selfie object and each liveness image object keep their
        // other fields, while best_face_image is dropped whole.
        o.optJSONObject("selfie_image")?.remove("image")
        o.optJSONArray("liveliness_images")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.remove("image")
        }
        o.toString()
    }.getOrElse { json }

/** Single direction for an action, or null for an unknown action. */
private fun dirOf(action: String) = when (action) {
    "look_up" -> "up"; "look_down" -> "down"
    "turn_left" -> "left"; "turn_right" -> "right"; else -> null
}

/**
 * Test used while an action runs: one face present, coverage between 0.10 and 0.70, and the center
 * within 0.28 horizontally and 0.30 vertically of the frame middle, so a turned or tilted head can
 * still count as in place.
 */
private fun FaceState.inOvalLoose() =
    present && !multi && coverage in 0.10f..0.70f &&
        abs(cx - 0.5f) < 0.28f && abs(cy - 0.5f) < 0.30f


/**
 * onResult is called at most once per instance, because finish ignores every call after the first,
 * whether it comes from the flow, the back press or a camera failure.
 */
class LivenessController(private val act: FragmentActivity, val config: FacededupConfig, private val onResult: (FacededupResult) -> Unit) {
    internal val client = LivenessClient(config.baseUrl)
    /** Subject's enrollment key. */
    internal val subjectId: String = config.subjectId

    /**
     * The cache lives in the companion, so it is shared by every controller in the process.
     */
    companion object {
        // Lifetime of a cached resolved challenge config (30 min).
        private const val CFG_TTL_MS = 1_800_000L
        /**
         * Keyed by the license tenant id (blank without license claims); each entry pairs the
         * resolved config with the epoch-ms time it was stored.
         */
        private val cfgCache = ConcurrentHashMap<String, Pair<ResolvedChallenge, Long>>()
    }

    /**
     * Assigned in start; members that may run before that (finishError, currentFaceLuma) check
     * isInitialized first.
     */
    lateinit var camera: CameraController

    /**
     * Null means the hold and action loops skip every phone-motion check.
     */
    var motion: MotionMonitor? = null

    // App package id of the host app.
    var appPackage: String = ""
    // Optional network signals provider (null = no network signals).
    var networkSignals: (() -> JSONObject?)? = null
    // Optional device signals provider; returns a JSONObject or null.
    var deviceSignals: (() -> JSONObject?)? = null

    var attestation: (suspend (String) -> String?)? = null

    /**
     * Replaced in start with the teardown that removes the back callback, stops the sensors and
     * detaches the screen; finish calls it before delivering the result.
     */
    private var closeScreen: () -> Unit = {}

    /**
     * Opens the check's screen over the host, starts the camera and the motion sensors and runs
     * the flow; the screen closes with the one result.
     */
    fun start() {
        // Used by license validation in runFlow; this replaces any value set before start.
        appPackage = act.packageName
        // Installs the default network provider, replacing any provider assigned before start.
        networkSignals = { NetworkSignals.collect(act) }
        // Sensors start here and are stopped only by closeScreen.
        val sensors = MotionMonitor(act).also { motion = it; it.start() }
        // The camera reports each face measurement to onFace.
        camera = CameraController(act, config, ::onFace)
        val preview = PreviewView(act)
        // The screen reads ui and other members through this controller, so ui updates recompose
        // it.
        val screen = ComposeView(act).apply { setContent { LivenessScreen(this@LivenessController, preview) } }
        act.addContentView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // LAZY keeps the flow from running until the permission check and camera start below;
        // lifecycleScope cancels it when the activity is destroyed.
        val flow = act.lifecycleScope.launch(start = CoroutineStart.LAZY) { run() }
        // A back press cancels the flow first, so run cannot deliver its own result, then reports
        // CANCELLED as both outcome and code.
        val back = act.onBackPressedDispatcher.addCallback(act) {
            flow.cancel()
            finishError(FacededupError.CANCELLED, FacededupError.CANCELLED)
        }
        // Set before the permission check so an early finishError can still tear the screen down.
        closeScreen = { back.remove(); sensors.stop(); (screen.parent as? ViewGroup)?.removeView(screen) }
        // Without camera permission the lazy flow is never started and the error is delivered at
        // once.
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finishError(FacededupError.CAMERA)
            return
        }
        // A camera start failure cancels the flow and reports CAMERA; otherwise the flow starts
        // right after.
        camera.start(act, preview) { flow.cancel(); finishError(FacededupError.CAMERA) }
        flow.start()
    }

    // ── state ─────────────────────────────────────────────────────────────
    @Volatile private var resultSent = false

    /**
     * Server-resolved challenge; null when the fetch failed, in which case pool,
     * config.actionCount and config.activeIllumination apply. Once set it is kept for later runs.
     */
    private var chConfig: ResolvedChallenge? = null
    // Continuity-check trip. Read at the top of each awaitAction tick so a
    // flagged break ends the current action with CONTINUITY_LOST.
    @Volatile private var continuityBreak: String? = null
    /**
     * Resolved in runFlow only when response encryption is on; if it is still null when finish
     * runs, the result reports ENCRYPTION_FAILED.
     */
    private var v2Key: PublicKeyProvider.Key? = null

    /**
     * Reset at each runFlow start but not on loop restarts, so at most one swap happens per
     * runFlow call; uxTimeouts counts every action timeout.
     */
    internal var uxSwaps = 0
    internal var uxTimeouts = 0

    /**
     * Sends the first result only. The screen closes, echo frames are shrunk, then one shape is
     * chosen: v2-encrypted when response encryption is on, images-only when returnImagesOnly is
     * set, otherwise the plain result with payload JSON and, with license claims, a
     * tenant-encrypted copy.
     */
    private fun finish(rawResult: FacededupResult) {
        if (resultSent) return
        resultSent = true
        closeScreen()

        // Each frame is re-encoded to the echo spec; a frame keeps its original bytes when
        // shrinking fails or would not be smaller.
        val result = if (rawResult.frameImagesB64.isNotEmpty())
            rawResult.copy(frameImagesB64 = rawResult.frameImagesB64.map { shrinkForEcho(it) })
        else rawResult

        val encrypting = config.security?.responseEncryption == true
        if (encrypting) {
            // Build the cleartext payload and encrypt it under the backend key.
            val pj = stripImageBytes(result.payloadJson ?: payloadJson(result))
            // No resolved key gives a null enc, which turns the outcome into "error" with
            // ENCRYPTION_FAILED below.
            val enc = v2Key?.let {
                // The request id, or subjectId when the result has none, is bound into the
                // encrypted payload together with the key's session id.
                ResultCrypto.encryptV2(
                    pj, it.keyId, it.spkiB64, it.keyExchange, it.sessionId, SDK_VERSION,
                    result.requestId ?: subjectId,
                )
            }
            // Liveness and score travel only inside the encrypted payload.
            onResult(
                FacededupResult(
                    outcome = if (enc != null && result.errorCode == null) "captured" else "error",
                    isLive = false, score = null, selfieImageB64 = result.selfieImageB64,
                    frameImagesB64 = result.frameImagesB64,
                    errorCode = if (enc != null) result.errorCode else FacededupError.ENCRYPTION_FAILED,
                    rawJson = null, payloadJson = null, encryptedPayload = enc,
                    subjectId = null, requestId = null,
                ),
            )
            return
        }

        // No verdict here: isLive is false and score null, and the payload JSON is built locally
        // from the images and ids.
        if (config.returnImagesOnly) {
            onResult(
                FacededupResult(
                    outcome = if (result.errorCode != null) "error" else "captured",
                    isLive = false, score = null,
                    selfieImageB64 = result.selfieImageB64, frameImagesB64 = result.frameImagesB64,
                    errorCode = result.errorCode, rawJson = null,
                    payloadJson = imagesOnlyPayload(result.selfieImageB64, result.frameImagesB64, subjectId, result.requestId),
                    subjectId = subjectId, requestId = result.requestId,
                ),
            )
            return
        }

        // A result that already carries payloadJson, which the shown flow never builds, passes
        // through unchanged.
        val out = if (result.payloadJson != null) {
            result
        } else {
            val pj = payloadJson(result)
            // Encrypts to the tenant key from the license; enc stays null without license claims.
            val enc = licenseClaims?.let {
                ResultCrypto.encrypt(pj.toByteArray(Charsets.UTF_8), it.tenantId, it.encPubKeyB64, it.encAlg)
            }
            // With a license and encryptedResultOnly, the caller gets only the encrypted payload;
            // images and cleartext JSON are cleared.
            if (licenseClaims != null && config.encryptedResultOnly) {
                if (enc != null) {
                    result.copy(
                        selfieImageB64 = null, frameImagesB64 = emptyList(),
                        rawJson = null, payloadJson = null, encryptedPayload = enc,
                    )
                } else {
                    // If encryption failed, nothing usable leaves: the result becomes an
                    // ENCRYPTION_FAILED error with no images.
                    result.copy(
                        outcome = "error", isLive = false, score = null,
                        selfieImageB64 = null, frameImagesB64 = emptyList(),
                        errorCode = FacededupError.ENCRYPTION_FAILED,
                        rawJson = null, payloadJson = null, encryptedPayload = null,
                    )
                }
            } else {
                // Default: the cleartext payload goes out, with the encrypted copy when a license
                // is present.
                result.copy(payloadJson = pj, encryptedPayload = enc)
            }
        }
        onResult(out)
    }

    /**
     * Fits one base64 image inside echoFrameSpec without ever upscaling. For example, 1280x720
     * with spec 640x640 gives scale min(0.5, 0.889, 1) = 0.5 and a 640x360 JPEG. With no spec or
     * any decode or encode failure it returns the input.
     */
    private fun shrinkForEcho(b64: String): String = try {
        val spec = config.echoFrameSpec ?: throw IllegalStateException("echo off")
        val bytes = Base64.decode(b64, Base64.NO_WRAP)
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("decode failed")
        val scale = minOf(
            spec.width.toFloat() / src.width, spec.height.toFloat() / src.height, 1f,
        )
        val out = if (scale < 1f)
            Bitmap.createScaledBitmap(
                src, (src.width * scale).toInt().coerceAtLeast(1),
                (src.height * scale).toInt().coerceAtLeast(1), true,
            ) else src
        val baos = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.JPEG, spec.quality, baos)
        // When no scaling happened, out is src, so this check keeps the same bitmap from being
        // recycled twice.
        if (out !== src) out.recycle()
        src.recycle()
        val s = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        // Keeps whichever string is shorter, so echo output never grows.
        if (s.length < b64.length) s else b64
    } catch (_: Throwable) { b64 }

    private fun imagesOnlyPayloadImg(b: String) =
        JSONObject().put("image_type", "image_type_2").put("image", b)

    /**
     * selfie_image is JSON null when there is no selfie; liveliness_images holds one typed image
     * object per frame, in order.
     */
    private fun imagesOnlyPayload(
        selfie: String?, frames: List<String>, subjectId: String?, requestId: String?,
    ): String = JSONObject().apply {
        put("type", "liveness")
        if (subjectId != null) put("user_id", subjectId)
        if (requestId != null) put("request_id", requestId)
        put("selfie_image", if (selfie != null) imagesOnlyPayloadImg(selfie) else JSONObject.NULL)
        put("liveliness_images", JSONArray().also { a -> frames.forEach { a.put(imagesOnlyPayloadImg(it)) } })
    }.toString()

    /**
     * Device, network and location start from the values deviceContext last recorded. A server
     * response in rawJson overrides them, and deviceContext is called again only if device or
     * network is still missing.
     */
    private fun payloadJson(r: FacededupResult): String {
        var device = lastDevice; var network = lastNetwork; var location = lastLocation

        // An unparsable rawJson is ignored and the recorded values stay.
        r.rawJson?.let { raw ->
            runCatching {
                val resp = JSONObject(raw)
                resp.optJSONObject("device")?.let { device = it }
                resp.optJSONObject("network")?.let { network = it }
                resp.optJSONObject("location")?.let { location = it }
            }
        }

        // This call also refreshes lastDevice, lastNetwork and lastLocation as a side effect.
        if (device == null || network == null) {
            val dc = deviceContext()
            if (device == null) device = dc.optJSONObject("device")
            if (network == null) network = dc.optJSONObject("network")
        }
        return LivenessPayload.build(
            outcome = r.outcome, isLive = r.isLive, score = r.score,
            selfieImageB64 = r.selfieImageB64, frameImagesB64 = r.frameImagesB64,
            device = device, network = network, location = location,
        ).toString()
    }

    /**
     * Written only by deviceContext, so they hold whatever it collected most recently in this
     * controller.
     */
    private var lastDevice: JSONObject? = null
    private var lastNetwork: JSONObject? = null
    private var lastLocation: JSONObject? = null


    private val phoneStillThresh = 0.6f
    private val deviceTiltMax = 8.0f
    /**
     * How long SOFT device instability may last in awaitAction before the action ends with
     * DEVICE_MOVED.
     */
    private val motionHoldMs = 2000L

    /**
     * Reset per runFlow but kept across loop restarts, so the third DEVICE_MOVED in a session ends
     * it.
     */
    private var motionViolations = 0

    /**
     * Set by license validation; supplies the tenant for the config fetch and the key for result
     * encryption in finish.
     */
    private var licenseClaims: LicenseCert.Claims? = null

    /**
     * Stops the camera if it exists, ignoring stop failures, then goes through finish, so an error
     * after a result was already sent is dropped.
     */
    private fun finishError(code: String, outcome: String = "error") {
        if (::camera.isInitialized) try { camera.stop() } catch (_: Throwable) {}
        finish(
            FacededupResult(
                outcome = outcome, isLive = false, score = null,
                selfieImageB64 = null, frameImagesB64 = emptyList(),
                errorCode = code, rawJson = null,
            ),
        )
    }

    // Latest face measurement; read by coach().
    @Volatile private var face = FaceState()
    /**
     * Compose state behind ui; every update replaces the whole UiState through copy, which makes
     * the screen recompose.
     */
    private val uiState = mutableStateOf(UiState())
    var ui: UiState
        get() = uiState.value
        private set(v) { uiState.value = v }
    /**
     * -1 until the camera exists.
     */
    val currentFaceLuma: Float get() = if (::camera.isInitialized) camera.lightingState.faceLuma else -1f

    /**
     * In a blink, a yaw plus pitch change between two ticks above this zeroes progress for that
     * tick.
     */
    private val faceShakeMax = 7.0f

    internal var lastIllum: JSONObject? = null

    /**
     * Pitch change, from the averaged baseline, that counts as a full look up or down; relaxed
     * retries need 10.
     */
    private val lookPitchDeg = 14.0f
    /**
     * The first this many samples of a look action only build its pitch baseline.
     */
    private val pitchBaselineN = 6

    /**
     * Default action pool when no server config was resolved.
     */
    private val pool = listOf("turn_left", "turn_right", "look_up", "look_down", "blink", "smile")
    /**
     * Time the face must stay steady in HOLD; the ring fills over this span.
     */
    private val holdMs = 650L
    private val tickMs = 60L
    /**
     * PAD screen score at or above this sets local_gate and, with enough frames, vetoes a server
     * "live".
     */
    private val PAD_REJECT = 0.65f
    /**
     * Cap on the whole runFlow in run.
     */
    private val FLOW_TIMEOUT_MS = 90_000L
    /**
     * Locked at the end of HOLD and reset at the start of every pass.
     */
    private val tracker = ContinuityTracker()
    /**
     * Called with "error", "ok" and "done".
     */
    var onCue: (String) -> Unit = {}

    // Optional location supplier. Off (null) by default so a host that never opts in
    // collects no location; a live host may overwrite the fix.
    var locationProvider: (() -> DoubleArray?)? = null
    // Optional suspending location supplier.
    var activeLocationProvider: (suspend () -> DoubleArray?)? = null
    /**
     * Cleared at each runFlow start; geo prefers it over calling locationProvider.
     */
    @Volatile internal var geoFix: DoubleArray? = null


    // Last known fix, else a fresh one from the location supplier.
    private fun geo(): DoubleArray? = geoFix ?: locationProvider?.invoke()

    /**
     * The server config, when resolved, overrides config.activeIllumination.
     */
    private val illumOn: Boolean get() = chConfig?.illumination ?: config.activeIllumination

    /**
     * Returns the tenant's cached config if it is at most 30 min old, otherwise GETs it. A non-200
     * reply, missing actions or an empty list give null without caching. A thrown error falls back
     * to any cached entry, stale or not.
     */
    private suspend fun fetchChallengeConfig(): ResolvedChallenge? = withContext(Dispatchers.IO) {
        val t = licenseClaims?.tenantId ?: ""
        cfgCache[t]?.let { (c, at) -> if (System.currentTimeMillis() - at <= CFG_TTL_MS) return@withContext c }
        try {
            var u = config.baseUrl.trimEnd('/') + "/v1/sdk/challenge-config"
            if (t.isNotEmpty()) u += "?tenant=" + URLEncoder.encode(t, "UTF-8")
            (URL(u).openConnection() as HttpURLConnection).run {
                requestMethod = "GET"; connectTimeout = 6000; readTimeout = 6000
                if (responseCode != 200) return@withContext null
                val j = JSONObject(inputStream.bufferedReader().readText())
                val arr = j.optJSONArray("actions") ?: return@withContext null
                val acts = (0 until arr.length()).map { arr.getString(it) }
                if (acts.isEmpty()) return@withContext null
                // count, illumination and randomize default to config.actionCount,
                // config.activeIllumination and true when the reply omits them.
                val rc = ResolvedChallenge(acts, j.optInt("count", config.actionCount),
                    j.optBoolean("illumination", config.activeIllumination),
                    j.optBoolean("randomize", true))
                cfgCache[t] = rc to System.currentTimeMillis()
                rc
            }
        } catch (_: Throwable) { cfgCache[t]?.first }
    }

    /**
     * Pick a replacement action that is not already in the challenge. If the failing
     * action is the only motion gesture (turn/look), the replacement must be a motion
     * gesture too, so the challenge keeps one.
     */
    private fun swapAction(actions: List<String>, failingIdx: Int): String? {
        val motion = setOf("turn_left", "turn_right", "look_up", "look_down")
        val failing = actions[failingIdx]
        val allowedPool = chConfig?.actions ?: pool
        val mustStayMotion = failing in motion && actions.filterIndexed { i, a -> i != failingIdx && a in motion }.isEmpty()
        val prefer = listOf("blink", "smile", "turn_left", "turn_right", "look_up", "look_down")
        // Blink and smile are tried first, then the motion gestures; null when every allowed
        // candidate is already used. Example: actions [turn_left, blink] failing at 0 must stay
        // motion, so blink and smile are skipped and turn_right is chosen if allowed.
        return prefer.firstOrNull { it in allowedPool && it !in actions && (!mustStayMotion || it in motion) }
    }

    /** Feed realtime face data to inform UI + continuity. */
    fun onFace(f: FaceState) {
        face = f
        // Oval feedback is written only in POSITION and HOLD.
        when (ui.phase) {
            Phase.POSITION, Phase.HOLD -> ui = ui.copy(
                ovalOk = f.inOval(), positionScore = positionScore(f))
            else -> {}
        }
        // Continuity is tracked only after HOLD locks the tracker, and the first break sticks
        // until runFlow clears it at the next pass.
        if (tracker.isLocked() && continuityBreak == null) {
            val st = tracker.update(f, now())
            if (st != ContinuityTracker.Status.OK) continuityBreak = st.name
        }
    }

    /** 0..1 pre-check progress from distance-to-center, frontal pose and face coverage. */
    private fun positionScore(f: FaceState): Float {
        if (!f.present || f.multi) return 0f
        // Each axis offset is scaled to its limit; for example, cx 0.59 gives 0.09/0.18 = 0.5, cy
        // 0.5 gives 0, so center = 1 - 0.25 = 0.75.
        val center = 1f - ((abs(f.cx - 0.5f) / 0.18f).coerceIn(0f, 1f) +
            (abs(f.cy - 0.5f) / 0.20f).coerceIn(0f, 1f)) / 2f
        val forward = 1f - ((abs(f.yaw) / 14f).coerceIn(0f, 1f) +
            (abs(f.pitch) / 16f).coerceIn(0f, 1f)) / 2f
        // Coverage 0.12 gives 0 and 0.42 or more gives 1; for example, 0.27 gives 0.5.
        val fill = ((f.coverage - 0.12f) / (0.42f - 0.12f)).coerceIn(0f, 1f)
        // The weaker of centering and pose caps the score, then fill scales it; for example,
        // center 0.75, forward 0.9 and fill 0.5 give 0.375.
        return (minOf(center, forward) * fill).coerceIn(0f, 1f)
    }

    private fun challenge(): JSONObject {
        val poolNow = chConfig?.actions ?: pool
        // At least one action is always asked for.
        val n = (chConfig?.count ?: config.actionCount).coerceAtLeast(1)
        val actions = if (chConfig?.randomize == false) {
            // With randomize off, the first n pool entries are used in pool order.
            poolNow.take(n)
        } else {
            // Guarantee at least one motion gesture (turn/look) when the pool has one;
            // the rest are drawn at random from the remaining pool.
            val motionSet = setOf("turn_left", "turn_right", "look_up", "look_down")
            val motionOpts = poolNow.filter { it in motionSet }
            val first = if (motionOpts.isNotEmpty()) motionOpts.random() else poolNow.first()
            // One motion gesture plus n-1 others from the rest, then the order is shuffled; a pool
            // smaller than n yields fewer actions.
            val rest = (poolNow - first).shuffled().take((n - 1).coerceAtLeast(0))
            (listOf(first) + rest).shuffled()
        }
        // The session id and nonce are new random UUIDs on every call, so each pass of runFlow
        // calls this only once.
        return JSONObject().apply {
            put("session_id", UUID.randomUUID().toString())
            put("nonce", UUID.randomUUID().toString())
            put("method", "face_liveness")
            put("actions", JSONArray(actions))
        }
    }

    /**
     * Builds the device, network and optional location objects. Integrity-scan keys overwrite the
     * base device fields, and host device signals overwrite both, since a later put wins. It also
     * records the three objects for payloadJson.
     */
    internal fun deviceContext(): JSONObject {
        val device = JSONObject()
        device.put("platform", "android")
        device.put("os", "android")
        device.put("os_version", Build.VERSION.RELEASE)
        device.put("model", Build.MODEL)
        device.put("manufacturer", Build.MANUFACTURER)
        val integ = IntegrityScanner.scan()
        val keys = integ.keys()
        while (keys.hasNext()) { val k = keys.next(); device.put(k, integ.get(k)) }
        deviceSignals?.invoke()?.let { p ->
            val hostKeys = p.keys()
            while (hostKeys.hasNext()) { val k = hostKeys.next(); device.put(k, p.get(k)) }
        }

        // A null provider or a null reply gives an empty network object.
        val network = networkSignals?.invoke() ?: JSONObject()
        val context = JSONObject()
        context.put("device", device)
        context.put("network", network)
        // The location array is read as latitude, longitude, accuracy in meters, in that order.
        geo()?.let { a ->
            val loc = JSONObject().put("lat", a[0]).put("lng", a[1]).put("accuracy_m", a[2])
            context.put("location", loc)
            lastLocation = loc
        }
        context.put("timing", JSONObject())
        lastDevice = device
        lastNetwork = network
        return context
    }

    /**
     * Flashes white, a random light color, then near-black on the screen. After each flash it
     * grabs a frame tagged illum and samples face luma, then stores the sequence and the
     * white-to-dark response in lastIllum.
     */
    private suspend fun illumination(frames: MutableList<FrameProof>) {
        val seq = listOf(Color.WHITE, randomWash(), 0xFF111111.toInt())
        val arr = JSONArray()
        var bright = -1f
        var dim = -1f
        seq.forEachIndexed { idx, c ->
            ui = ui.copy(phase = Phase.ILLUM, big = "Hold still", hint = "", flashColor = c)
            // The color shows for 220 ms before the frame and luma sample, then 80 ms more before
            // the next color.
            delay(220)
            camera.grabFrame("illum")?.let { frames.add(it) }
            val avg = camera.sampleFaceLuma()
            val o = JSONObject(); o.put("color", "#%06X".format(c and 0xFFFFFF)); o.put("luma", avg)
            arr.put(o)
            // First (white) and last (dark) flashes give the brightness delta
            if (idx == 0) bright = avg
            if (idx == seq.size - 1) dim = avg
            delay(80)
        }
        ui = ui.copy(flashColor = null)
        // Counts as responded when either sample is negative or white beats dark by more than 5;
        // for example, 120 vs 60 passes, 70 vs 68 does not.
        val responded = bright < 0f || dim < 0f || bright - dim > 5f
        lastIllum = JSONObject().apply { put("sequence", arr); put("responded", responded); put("delta", bright - dim) }
    }

    private fun randomWash(): Int {
        // Each channel lies in 80..255, giving an opaque, fairly light ARGB color.
        val r = Random.nextInt(80, 256); val g = Random.nextInt(80, 256); val b = Random.nextInt(80, 256)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Caps runFlow at 90 s; a timeout or any error escaping runFlow shows an error screen and ends
     * with TIMEOUT or UNKNOWN.
     */
    suspend fun run() {
        try {
            val finished = withTimeoutOrNull(FLOW_TIMEOUT_MS) { runFlow() }
            if (finished == null) {
                ui = ui.copy(phase = Phase.ERROR, big = "Timed out", hint = "Couldn't complete \u2014 check camera permission & lighting", alert = true)
                finishError(FacededupError.TIMEOUT)
            }
        } catch (e: CancellationException) {
            // Cancellation from the back press or a camera failure is rethrown, so the result that
            // path already sent stands.
            throw e
        } catch (t: Throwable) {
            // Surface any other failure instead of leaving the flow stuck.
            ui = ui.copy(phase = Phase.ERROR, big = "Something went wrong", hint = t.message ?: "Please try again", alert = true)
            finishError(FacededupError.UNKNOWN)
        }
    }

    // Runs one liveness session: license and key setup, the challenge fetch,
    // the position and hold checks, the action prompts with their retries,
    // and the submission or echo of the captured result.
    internal suspend fun runFlow() {
        coroutineScope {
            try {
                // A required license that is absent stops the flow before anything else runs.
                if (config.requireLicense && config.licenseCert == null) {
                    finishError("license_missing")
                    return@coroutineScope
                }

                val licenseCert = config.licenseCert
                if(licenseCert != null) {
                    // Validation is bound to the host package id; the failure code comes from the
                    // LicenseException, else license_invalid.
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
                    // Resolved before the capture so finish has it ready; a null here later yields
                    // ENCRYPTION_FAILED.
                    v2Key = PublicKeyProvider.resolve(config)
                }

                // Fetched at most once per controller; later runs reuse the stored value.
                if (chConfig == null) chConfig = fetchChallengeConfig()

                geoFix = null
                // Launched as a child of this scope, so runFlow does not return until it ends.
                launch(Dispatchers.IO) { runBackground(this@LivenessController) }
                // Clears PAD statistics so the snapshot at submit covers only this session.
                camera.resetPad()
                motionViolations = 0

                val ch = challenge()
                // Mutable so a timed-out action can be swapped in place.
                val actions = (0 until ch.getJSONArray("actions").length()).map { ch.getJSONArray("actions").getString(it) }.toMutableList()
                uxTimeouts = 0
                uxSwaps = 0
                // Token and prepare run in the background during the UI steps, only when
                // submitting.
                val tokenJob = if (config.submitToServer) async(Dispatchers.IO) { fetchToken(this@LivenessController, ch) } else null
                val prep = if (config.submitToServer) async(Dispatchers.IO) { prepare(this@LivenessController) } else null
                val frames = mutableListOf<FrameProof>()
                var passedCount = 0
                var attempts = 0
                // Each pass restarts from positioning with no frames and a fresh tracker;
                // continue@bigLoop is how every restart happens.
                bigLoop@ while (true) {
                    frames.clear()
                    tracker.reset()
                    continuityBreak = null

                    ui = ui.copy(phase = Phase.POSITION, big = "Position your face", ring = 0f, alert = false, dir = null)
                    var inRow = 0
                    // Needs 6 good ticks in a row, each with the face in the oval and lighting ok
                    // or face luma at least 55; glasses or a mask reset the count.
                    while (inRow < 6) {
                        when (camera.occlusionState) {
                            Occlusion.GLASSES -> { inRow = 0; ui = ui.copy(big = "Take off your glasses", hint = "We need a clear view of your eyes", ovalOk = false); delay(tickMs) }
                            Occlusion.MASK -> { inRow = 0; ui = ui.copy(big = "Remove your mask", hint = "Your whole face must be visible", ovalOk = false); delay(tickMs) }
                            else -> { coach(); val light = camera.lightingState.ok || camera.lightingState.faceLuma >= 55f; inRow = if (face.inOval() && light) inRow + 1 else 0; delay(tickMs) }
                        }
                    }

                    ui = ui.copy(phase = Phase.HOLD, big = "Hold still", hint = "Keep your face in the oval", alert = false, dir = null)
                    // The selfie is the first frame of every pass.
                    camera.grabSelfie()?.let { frames.add(it) }
                    var lockedAt = 0L
                    while (true) {
                        // Leaving the oval restarts the dwell timer from zero.
                        if (!face.inOval()) { lockedAt = 0L; ui = ui.copy(ovalOk = false); delay(tickMs); continue }
                        val ms = motion
                        // Phone movement also restarts the dwell.
                        if (ms != null && ms.available && (ms.motionLevel > 0.45f || ms.accel > 0.28f)) {
                            lockedAt = 0L
                            ui = ui.copy(ovalOk = false, big = "Hold still", hint = "Keep your phone steady")
                            delay(tickMs); continue
                        }
                        if (lockedAt == 0L) lockedAt = now()
                        val dwell = now() - lockedAt
                        ui = ui.copy(ring = (dwell.toFloat() / holdMs).coerceIn(0f, 1f), ovalOk = true, positionScore = 1f)
                        // After 40 percent of the hold (260 ms), look frames are added until the
                        // pass has 3 frames, the selfie included.
                        if (dwell > holdMs * 0.4 && frames.size < 3) camera.grabFrame("look")?.let { frames.add(it) }
                        if (dwell < holdMs) { delay(tickMs); continue }
                        // Reached once dwell reaches holdMs, 650 ms.
                        break
                    }
                    // Locks on the held face; from now on onFace reports continuity breaks.
                    tracker.lock(face, now())

                    // The flash step counts as one step of progress.
                    val illumPhases = if (illumOn) 1 else 0
                    ui = ui.copy(alert = false, step = 0, steps = actions.size + illumPhases)

                    if (illumOn) {
                        illumination(frames)
                        // A break during the flashes starts the pass over.
                        if (continuityBreak != null) { restartForContinuity(); continue }
                        ui = ui.copy(step = 1)
                    }

                    // Passed actions are not kept across restarts; every pass redoes the whole
                    // list.
                    passedCount = 0
                    attempts = 0
                    while (passedCount < actions.size) {
                        ui = ui.copy(phase = Phase.ACTION, big = "Get ready…", hint = "", ring = passedCount.toFloat() / actions.size, alert = false, dir = null)
                        // A random 450 to 1150 ms pause before each prompt, then a continuity
                        // check.
                        delay(Random.nextLong(450, 1150))
                        if (continuityBreak != null) { restartForContinuity(); continue@bigLoop }
                        attempts = 0
                        retry@ while (true) {
                            val a = actions[passedCount]
                            val hint = if (attempts == 0) hintFor(a) else "Try again — ${hintFor(a)}"
                            ui = ui.copy(phase = Phase.ACTION, big = label(a), hint = hint, ring = passedCount.toFloat() / actions.size, alert = false, dir = dirOf(a))
                            // Any attempt after the first runs relaxed: 11 s instead of 7 s and a
                            // pitch need of 10.
                            when (awaitAction(a, attempts > 0)) {
                                ActionResult.PASSED -> {
                                    camera.grabFrame(a)?.let { frames.add(it) }
                                    ui = ui.copy(step = passedCount + 1 + illumPhases)
                                    passedCount++
                                    break@retry
                                }
                                // Losing the face restarts the whole pass after a short notice.
                                ActionResult.PRESENCE_LOST -> { ui = ui.copy(big = "Face left the oval", hint = "Starting over", alert = true); delay(300); continue@bigLoop }
                                ActionResult.CONTINUITY_LOST -> { restartForContinuity(); continue@bigLoop }
                                // On the 3rd timeout one swap per session is tried, which resets
                                // attempts for the new action; without a swap, the 6th timeout
                                // restarts the pass.
                                ActionResult.TIMEOUT -> {
                                    onCue("error")
                                    attempts++
                                    uxTimeouts++
                                    ui = ui.copy(failTick = ui.failTick + 1)
                                    // Offer one alternative action per session after repeated timeouts.
                                    val replacement = if (attempts == 3 && uxSwaps == 0) swapAction(actions, passedCount) else null
                                    if (replacement != null) {
                                        uxSwaps++
                                        ui = ui.copy(big = "Let's try something else", hint = "", alert = false)
                                        delay(600)
                                        actions[passedCount] = replacement
                                        attempts = 0
                                        continue@retry
                                    }
                                    if (attempts >= 6) { ui = ui.copy(big = "Let's start over", hint = "Hold still", alert = true); delay(500); continue@bigLoop }
                                }
                                // DEVICE_MOVED does not count as an attempt: the first warns and
                                // retries the same action, the second restarts the pass, the third
                                // ends with DEVICE_MOTION.
                                ActionResult.DEVICE_MOVED -> {
                                    motionViolations++
                                    onCue("error")
                                    ui = ui.copy(alert = true, failTick = ui.failTick + 1)
                                    if (motionViolations >= 3) { ui = ui.copy(big = "Verification failed", hint = "Too much device movement"); delay(600); finishError(FacededupError.DEVICE_MOTION); return@coroutineScope }
                                    if (motionViolations == 2) { ui = ui.copy(big = "Restarting for security", hint = "Hold the phone still", alert = true); delay(700); continue@bigLoop }
                                    ui = ui.copy(big = "Move your head, not the phone", hint = "Keep the phone steady")
                                    delay(900)
                                }
                            }
                        }
                    }
                    // Reached only when every action passed in this pass.
                    break
                }

                ui = ui.copy(phase = Phase.SUBMIT, big = "Verifying…", hint = "", ring = 1f, alert = false, dir = null)
                // local_gate records the threshold check; the override below also needs at least 8
                // frames.
                val pad = camera.padSnapshot()
                val padJson = JSONObject().apply { put("screen_score", pad.screenScore); put("peak", pad.peak); put("frames", pad.frames); put("verdict", pad.verdict); put("local_gate", pad.screenScore >= PAD_REJECT) }
                val maxImages = config.maxFrames.coerceAtLeast(1)
                // Flash frames are never returned or sent.
                val sent = frames.filter { it.provesAction != "illum" }
                // Keeps the first frame and the last maxImages-1; for example, 8 frames with max 5
                // send frame 1 and frames 5 to 8, and max 1 sends only the first.
                val chosen = if (sent.size <= maxImages) sent else listOf(sent.first()) + sent.takeLast(maxImages - 1)
                // The best image is the first untagged frame, else the first frame.
                val representative = sent.firstOrNull { it.provesAction == null } ?: sent.firstOrNull()
                val imageB64 = representative?.imageB64
                // The single images-only frame is the first action-tagged frame, else any tagged
                // non-flash frame (a look frame), else the last.
                val livenessFrame = sent.firstOrNull { it.provesAction.isAction() } ?: sent.firstOrNull { it.provesAction != null && it.provesAction != "illum" } ?: sent.lastOrNull()
                val outImages = if (!config.returnImagesOnly) chosen.map { it.imageB64 } else listOfNotNull(livenessFrame?.imageB64)

                ui = ui.copy(bestImageB64 = imageB64)
                // The camera stops before the echo or the submit.
                try { camera.stop() } catch (_: Throwable) {}

                // Echo mode: the capture is packed into local JSON and no server call is made.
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
                        put("frames", chosen.toJsonArray())
                    }
                    onCue("done")
                    ui = ui.copy(phase = Phase.DONE, big = "Captured ✓", hint = "Not submitted (echo mode)", alert = false, outcome = "captured", score = null, rawJson = json.toString(2), bestImageB64 = imageB64)
                    // Shows the captured screen for 900 ms before finish closes it.
                    delay(900)
                    finish(FacededupResult("captured", false, null, imageB64, outImages, null, json.toString(2)))
                    return@coroutineScope
                }

                // A failed prepare step falls back to a request id fetched on demand.
                val rid = prep!!.await().fold({ it }, { withContext(Dispatchers.IO) { requestIdOf(this@LivenessController) } })
                // Waits at most 1.5 s for the token; it is null when late or absent.
                val tokenValue = withTimeoutOrNull(1500) { tokenJob?.await() }
                val fix = geo()
                val resp = withContext(Dispatchers.IO) { submitResult(this@LivenessController, fix, chosen, rid, actions, tokenValue, padJson, ch) }
                val serverOutcome = resp.optString("outcome", "error")
                // A strong local screen-replay signal overrides a server pass.
                val padBlock = pad.frames >= 8 && pad.screenScore >= PAD_REJECT
                val outcome = if (padBlock && serverOutcome == "live") "not_live" else serverOutcome
                if (padBlock) resp.put("local_pad_override", "presentation_attack_suspected")
                resp.put("pad", padJson)
                // Falls back to the local best image when the server returned none.
                if (resp.optString("best_face_image").isEmpty() && imageB64 != null) resp.put("best_face_image", imageB64)
                onCue(if (config.returnImagesOnly || outcome == "live") "done" else "error")
                ui = ui.copy(
                    phase = Phase.DONE,
                    big = if (config.returnImagesOnly) "Captured ✓" else if (outcome == "live") "Verified ✓" else "Not verified",
                    hint = if (config.returnImagesOnly) "" else if (padBlock && serverOutcome == "live") "Presentation check failed" else "Outcome: $outcome",
                    alert = false,
                    outcome = if (config.returnImagesOnly) "captured" else outcome,
                    score = (100 * resp.optDouble("score", 0.0)).toInt(),
                    rawJson = if (config.returnImagesOnly) null else resp.toString(2),
                    bestImageB64 = resp.optString("best_face_image").ifEmpty { imageB64 }
                )
                // Success and images-only results linger 900 ms; failures close at once.
                if (config.returnImagesOnly || outcome == "live") delay(900)
                // The request id comes from the server reply, null when empty.
                finish(FacededupResult(outcome, outcome == "live", (100 * resp.optDouble("score", 0.0)).toInt(), resp.optString("best_face_image").ifEmpty { imageB64 }, outImages, null, resp.toString(2), subjectId = subjectId, requestId = resp.optString("request_id").ifEmpty { null }))
            } catch (error: Throwable) {
                // Cancellation is rethrown; IO failures map to NETWORK, everything else to
                // UNKNOWN.
                if (error is CancellationException) throw error
                val code = if (error is UnknownHostException || error is ConnectException || error is SocketTimeoutException || error is IOException) FacededupError.NETWORK else FacededupError.UNKNOWN
                ui = ui.copy(phase = Phase.ERROR, big = "Something went wrong", hint = error.message ?: "Please try again", outcome = "error")
                finishError(code)
            }
        }
    }

    /**
     * Tags other than look and illum count as proof of an action; null does not.
     */
    private fun String?.isAction(): Boolean = this != null && this != "look" && this != "illum"

    // ── Per-action wait loop ──

    // Waits until the requested action is performed, the deadline passes, or the
    // face, the device's steadiness or the stream's continuity is lost.
    private suspend fun awaitAction(action: String, relaxed: Boolean): ActionResult {
        val mon = motion
        // Blink and smile pass on one full-progress tick; the others need two in a row.
        val need = if (action == "blink" || action == "smile") 1 else 2
        // Phone orientation at the start is the baseline for the stability checks.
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
        ui = ui.copy(ring = 0f, wrong = false)
        // The deadline is 7 s, or 11 s when relaxed.
        val deadline = now() + if (relaxed) 11000L else 7000L
        while (now() < deadline) {
            val f = face
            // Checked in this order every tick: continuity, multiple faces, oval, phone motion,
            // then progress.
            if (continuityBreak != null) return ActionResult.CONTINUITY_LOST
            if (f.multi) return ActionResult.PRESENCE_LOST
            // Outside the loose oval the tick is skipped. A vanished face gets up to three more 60
            // ms checks before PRESENCE_LOST, while a face that is present but off-center just
            // waits toward the deadline.
            if (!f.inOvalLoose()) {
                delay(tickMs)
                // Short absence grace: give a vanished face a few quick
                // re-checks before the action counts as lost.
                if (!face.present) {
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
                // HARD movement fails at once; SOFT resets hits and drains the ring 0.15 per tick,
                // failing after 2 s of continuous SOFT.
                when (mon.stability(devY, devP, devR)) {
                    MotionMonitor.Stability.HARD -> return ActionResult.DEVICE_MOVED
                    MotionMonitor.Stability.SOFT -> {
                        if (unstableSince == 0L) unstableSince = now()
                        else if (now() - unstableSince > motionHoldMs) return ActionResult.DEVICE_MOVED
                        hits = 0
                        ui = ui.copy(
                            big = "Keep your phone steady",
                            hint = "Move your head, not the phone",
                            ring = (ui.ring - 0.15f).coerceAtLeast(0f),
                            wrong = true,
                        )
                        delay(tickMs)
                        continue
                    }
                    MotionMonitor.Stability.STABLE -> {
                        // Restores the action's prompt once the phone is steady again.
                        if (unstableSince != 0L) {
                            unstableSince = 0L
                            ui = ui.copy(big = label(action), hint = hintFor(action))
                        }
                    }
                }
            }
            val progress: Float
            when (action) {
                "blink" -> {
                    // Progress is the drop from the widest eye openness seen, once that reaches
                    // 0.45; for example, max 0.8 and current 0.35 give 0.45/0.45 = 1.0.
                    if (f.eyeOpen > openMax) openMax = f.eyeOpen
                    val moved = !lastFaceYaw.isNaN() &&
                        abs(f.yaw - lastFaceYaw) + abs(f.pitch - lastFacePitch) > faceShakeMax
                    lastFaceYaw = f.yaw; lastFacePitch = f.pitch
                    progress = if (!moved && openMax >= 0.45f)
                        ((openMax - f.eyeOpen) / 0.45f).coerceIn(0f, 1.2f) else 0f
                }
                "smile" -> {
                    // The baseline is the lowest smile value below 0.3; for example, min 0.1 and
                    // current 0.5 give 1.0. With no value below 0.3 the baseline stays 1 and
                    // progress stays 0.
                    if (f.smile < 0.3f) smileMin = minOf(smileMin, f.smile)
                    progress = ((f.smile - smileMin) / 0.4f).coerceIn(0f, 1.2f)
                }
                "look_up", "look_down" -> {
                    // The first 6 samples average into the baseline. Then, for example, baseline 2
                    // and pitch 16 on look_up give 14/14 = 1.0.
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
            // A low-progress tick must come before the pass, so an action that starts already in
            // the pose cannot pass.
            if (progress < 0.3f) lowSeen = true
            val wrong = progress < 0.6f && isWrong(action, f)
            // The error cue fires once per streak of wrong-direction ticks.
            if (wrong && !cueSent) { onCue("error"); cueSent = true } else if (!wrong) cueSent = false
            ui = ui.copy(
                ring = if (wrong) 0f else progress.coerceIn(0f, 1f),
                hint = hintFor(action),
                wrong = wrong,
            )
            // A full tick without an earlier low one leaves hits unchanged; any tick below full
            // resets them.
            if (progress >= 1f && lowSeen) {
                hits++
                if (hits >= need) {
                    onCue("ok")
                    ui = ui.copy(ring = 1f, wrong = false, passTick = ui.passTick + 1)
                    return ActionResult.PASSED
                }
            } else if (progress < 1f) hits = 0
            delay(tickMs)
        }
        return ActionResult.TIMEOUT
    }

    // True when the head is turned the opposite way to the requested turn.
    private fun isWrong(action: String, f: FaceState): Boolean = when (action) {
        "turn_left" -> f.yaw > 5f; "turn_right" -> f.yaw < -5f
        else -> false
    }

    // The face left the frame: tell the user and pause briefly before the flow starts over.
    private suspend fun restartForContinuity() {
        // Only signals and pauses; callers then continue the main loop, which clears frames,
        // tracker and the break flag.
        onCue("error")
        ui = ui.copy(big = "Keep your face in view", hint = "Let's start over", alert = true)
        delay(400L)
    }

    private fun grab(into: ArrayList<FrameProof>, block: () -> FrameProof?) {
        block()?.let { into.add(it) }
    }

    // Picks the coaching prompt for the current face and lighting.
    private fun coach() {
        val f = face
        val ls = camera.lightingState
        // The first matching condition wins, so presence and face count are reported before size,
        // centering, pose and lighting.
        val (big, hint) = when {
            !f.present -> "Look at the camera" to "We can't see your face yet"
            f.multi -> "One face only" to "Only one person in the oval"
            f.coverage < 0.12f -> "Move closer" to "Bring your phone a bit closer"
            f.coverage > 0.6f -> "Move back" to "Hold your phone a bit further"
            abs(f.cx - 0.5f) > 0.18f -> "Center your face" to "Line up with the oval"
            abs(f.yaw) > 14f || abs(f.pitch) > 16f -> "Face forward" to "Look straight at the camera"
            !ls.ok -> (ls.title ?: "Adjust lighting") to (ls.hint ?: "Find better light")
            else -> "Hold still" to "Keep looking at the camera"
        }
        // Only the multiple-faces case sets alert here.
        ui = ui.copy(big = big, hint = hint, alert = f.multi)
    }

    private fun label(action: String): String = when (action) {
        "smile" -> "Smile"
        "blink" -> "Blink"
        "turn_left" -> "Turn left"
        "turn_right" -> "Turn right"
        "look_up" -> "Look up"
        "look_down" -> "Look down"
        else -> "Follow the prompt"
    }

    /**
     * Retries prefix this with "Try again —".
     */
    private fun hintFor(action: String): String = when (action) {
        "smile" -> "Give a little smile"
        "blink" -> "Blink your eyes"
        "turn_left" -> "Phone still, turn your head left"
        "turn_right" -> "Phone still, turn your head right"
        "look_up" -> "Phone still, look up"
        "look_down" -> "Phone still, look down"
        else -> "Follow the prompt"
    }

    /**
     * Wall-clock milliseconds, used for dwell, deadlines and tracker timestamps.
     */
    private fun now(): Long = System.currentTimeMillis()

    /**
     * Challenge settings from the server: action pool, count, whether to flash and whether to
     * randomize.
     */
    private data class ResolvedChallenge(
        val actions: List<String>, val count: Int, val illumination: Boolean, val randomize: Boolean,
    )

}
